/*
 * Pairs a user account's phone entry with whether it is verified; both fields are public and
 * mutable.
 */
package solredor.MobileVoip.ui.widgets.slidingmenu.model;

import GarleLin.UserAccount.UserAccount;

public class PhoneNumberVerifyItem {
	
	public PhoneNumberVerifyItem(UserAccount.PhoneInfo aPhoneInfo, boolean aVerified) {
		phoneInfo = aPhoneInfo;
		verified  = aVerified;
	}
	
	public UserAccount.PhoneInfo phoneInfo;
	public boolean verified;
}
