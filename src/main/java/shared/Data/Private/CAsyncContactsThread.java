/*
 * Reads phone-number rows from the Android contacts provider on a background Runnable. Consecutive
 * rows that share a contact id are merged into one contact with several numbers. The result is
 * handed to the IAsyncContacts callback unless Cancel cleared it first. The query and the callback
 * both run on the thread that calls run.
 */
package shared.Data.Private;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import shared.Data.CAsyncContactsQueryResult;
import shared.Data.IAsyncContacts;

public class CAsyncContactsThread implements Runnable {
    /**
     * Volatile so that a Cancel call from another thread is seen by run, which reads this field
     * once into a local before calling back.
     */
    private volatile IAsyncContacts m_itfAsyncContacts;
    private CAsyncContactsQueryResult m_cACQR = new CAsyncContactsQueryResult();
    Context m_cContext;

    public CAsyncContactsThread(IAsyncContacts itfAsyncContacts, Context cContext)
    {
        this.m_itfAsyncContacts = itfAsyncContacts;
        this.m_cContext = cContext;
    }

    public void Cancel() {
        this.m_itfAsyncContacts = null;
    }

    public void run() {

        LoadContacts();

        // the callback is dropped when the thread was cancelled meanwhile
        IAsyncContacts itfAsyncContacts = this.m_itfAsyncContacts;
        if (itfAsyncContacts != null)
            itfAsyncContacts.IAsyncContactsSucces(m_cACQR);
    }

    void LoadContacts()
    {
        // The result object is reused, so it is cleared first; otherwise a second run would append
        // to the previous contact list.
        m_cACQR.Clear();
        ContentResolver cr = m_cContext.getContentResolver();
        // Rows are ordered by display name, and grouping below only merges adjacent rows; a
        // contact whose rows are not adjacent becomes more than one entry.
        Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        String sPreviousId = null;
        CAsyncContactsQueryResult.Contact myContact = null;
        if (phoneCursor != null) {
            while (phoneCursor.moveToNext())
            {
                String sNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String sId = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                // Rows with a null or empty number are skipped, so a contact with no usable
                // numbers never creates an entry.
                if (sNumber == null || sNumber.compareTo("") == 0 )
                    continue;

                // A change of contact id starts a new entry and stores the one being built; for
                // example, rows A/1, A/2, B/3 give A with two numbers and B with one.
                if (sPreviousId == null || sId.compareTo(sPreviousId) != 0 )
                {
                    // new record
                    if ( myContact != null )
                    {
                        m_cACQR.contactList.add(myContact);
                    }

                    sPreviousId = sId;
                    myContact = m_cACQR.getContact();
                    myContact.sId = sId;
                    myContact.sContactName =  phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    myContact.sStarred = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED));
                }

                myContact.asPhoneNumberArray.add(sNumber);
            }//while
        }

        // Add last one into the list
        if ( myContact != null )
        {
            m_cACQR.contactList.add(myContact);
        }

        if ( phoneCursor != null )
            phoneCursor.close();
     }
}
