/*
 * Pairs a phone number with its label and orders phones by label, then by number.
 */
package solredor.MobileVoip.NonWidgets;

public class ContactPhone implements Comparable<ContactPhone> {
    public String mPhoneNumber;
    public String mPhoneLabel;

    public ContactPhone(String mPhoneNumber, String mPhoneLabel) {
        this.mPhoneNumber = mPhoneNumber;
        this.mPhoneLabel = mPhoneLabel;
    }

    @Override
    public int compareTo(ContactPhone another) {

        // When the labels are equal ignoring case, the number decides, also ignoring case, and a
        // null number on the other phone puts this one after it. For example, home 123 sorts
        // before HOME 456.
        if ( mPhoneLabel != null && another.mPhoneLabel != null && mPhoneLabel.toLowerCase().compareTo(another.mPhoneLabel.toLowerCase()) == 0) {

            if ( another == null || another.mPhoneNumber == null ) {
                return 1;
            }

            if ( mPhoneNumber == null )
                return -1;

            return mPhoneNumber.toLowerCase().compareTo(another.mPhoneNumber.toLowerCase());
        }

        // Otherwise a null label sorts after any non-null label, two null labels compare equal,
        // and other labels compare ignoring case.
        if ( mPhoneLabel == null ) {
            return ( another.mPhoneLabel == null ) ? 0 : 1;
        } else if ( another.mPhoneLabel == null ) {
            return -1;
        } else if ( another.mPhoneLabel != null ){
            return mPhoneLabel.toLowerCase().compareTo(another.mPhoneLabel.toLowerCase());
        }

        return 1;
    }
}
