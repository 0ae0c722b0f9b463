/*
 * Names target views by numeric code; the codes are grouped by tens, with gaps between the groups.
 */
package solredor.MobileVoip.enums;

public enum PushNotificationViewType {
	Unknown(0),
	Login(1),
	Register(2),
	Feedback(3),
	Diagnose(4),
	CallerId(5),
	Notibox(6),
	
	Contacts(10),
	Dialpad(11),
	History(12),
	
	Rates(20),
	BuyCredit(21),
	TopUp(22),
	
	Url(40),
	VtpProxies(50),
	DynamicTest(51);
	
	private int type;

    PushNotificationViewType(int numericType) {
       type = numericType;
    }

    public int getNumericType() {
        return type;
    }
    
    /**
     * Scans every constant in turn; an unmatched code such as 7 returns Unknown, never null.
     */
    public static PushNotificationViewType fromInt(int numericType){
    	for (PushNotificationViewType vtype : PushNotificationViewType.values()) {
			if (vtype.getNumericType() == numericType)
				return vtype;
		}
    	
    	return PushNotificationViewType.Unknown;
    }
}
