/*
 * Implements the contact query on the older Contacts.People provider. The getters return the
 * People URI and its column names, type labels come from the app's own strings, and photos load
 * through People.loadContactPhoto. Unlike CManagedContactQueryNew, it reports non-unique contact
 * ids, offers no full-size photo and registers its observer without a permission check.
 * loadContactPhoto and registerContentObserver need setDependency to have run first.
 */
package solredor.MobileVoip.NonWidgets;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;
import android.telephony.PhoneNumberUtils;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;

public class CManagedContactQueryOld extends CManagedContactQuery
{
    @Override
    public Uri getUri() { return Contacts.People.CONTENT_URI; }

    @Override
    public String getName() { return Contacts.People.NAME; }

    @Override
    public String getT9Name()
    {
        // As in CManagedContactQueryNew, the conversion runs on the NAME column-name constant, not
        // on a contact's name.
        String sT9Name = PhoneNumberUtils.convertKeypadLettersToDigits( Contacts.People.NAME );
        if ( sT9Name != null && !sT9Name.isEmpty() )
            sT9Name = sT9Name.replaceAll("[^0-9]", "");

        return sT9Name;
    }

    @Override
    public String getNumber() { return Contacts.People.NUMBER; }

    @Override
    public String getId() { return Contacts.People._ID; }

    @Override
    public String getFavorite() { return Contacts.People.STARRED; }

    @Override
    public boolean UniqueContactIds() { return false; }

    @Override
    public String getType() { return Contacts.People.Phones.TYPE; }

    @Override
    public String getTypeLbl() { return Contacts.People.Phones.LABEL; }

    @Override
    public String getTypeLabel(int type,Context context)
    {
        mContext = context;

        // Seven known types map to their own strings; TYPE_CUSTOM and any other value get the
        // unspecified string.
        switch (type) {
            case Contacts.People.Phones.TYPE_HOME:
                return context.getResources().getString(R.string.CManagedContactQueryOld_TYPE_HOME);
            case Contacts.People.Phones.TYPE_MOBILE:
                return context.getResources().getString(R.string.CManagedContactQueryOld_TYPE_MOBILE);
            case Contacts.People.Phones.TYPE_WORK:
                return context.getResources().getString(R.string.CManagedContactQueryOld_TYPE_WORK);
            case Contacts.People.Phones.TYPE_FAX_WORK:
                return context.getResources().getString(R.string.CManagedContactQueryOld_TYPE_FAX_WORK);
            case Contacts.People.Phones.TYPE_FAX_HOME:
                return context.getResources().getString(R.string.CManagedContactQueryOld_TYPE_FAX_HOME);
            case Contacts.People.Phones.TYPE_PAGER:
                return context.getResources().getString(R.string.CManagedContactQueryOld_TYPE_PAGER);
            case Contacts.People.Phones.TYPE_OTHER:
                return context.getResources().getString(R.string.CManagedContactQueryOld_TYPE_OTHER);
            default:
                return context.getResources().getString(R.string.CManagedContactQueryOld_UNSPECIFIED);
        }
    }

    @Override
    public boolean isCustomPhoneType(int type) { return ( type == Contacts.People.Phones.TYPE_CUSTOM ); }

    private Context context;
    private static Context mContext = null;

    public void setDependency(Context context)
    {
        this.context = context;
    }

    public Bitmap loadContactPhoto(String sContactId) {

        Bitmap contactPicture = null;

        try {

            // There is no empty check here: a null, empty or non-numeric id makes parseLong throw,
            // and the catch logs it and returns null.
            long id = Long.parseLong(sContactId);
            contactPicture = loadContactPhoto( id );
        } catch (Throwable t) {
            Log.e("mobilevoip","",t);
        }

        return contactPicture;
    }

    /**
     * Always null for this provider.
     */
    public Bitmap loadLargeContactPhoto(String sContactId) { return null; }

    private Bitmap loadContactPhoto(long id)
    {
        Uri uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, id);
        // People.loadContactPhoto falls back to the given placeholder drawable when the contact
        // has no photo, so a valid id normally yields a bitmap.
        Bitmap picture = Contacts.People.loadContactPhoto(context, uri, R.drawable.ic_contact_acount_white_96dp, null);

        return picture;
    }

    public void registerContentObserver(ContentObserver observer)
    {
        // Descendant notifications are on, so changes under any People URI reach the observer.
        context.getContentResolver().registerContentObserver( Contacts.People.CONTENT_URI, true, observer );
    }

    public CManagedContactQueryOld() { }
}
