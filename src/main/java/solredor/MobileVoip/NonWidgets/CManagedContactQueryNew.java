/*
 * Implements the contact query on ContactsContract phone data. The getters return the Phone
 * content URI and its column names, while the photo and observer methods reach the provider
 * through a context. Two contexts are kept. The instance field from setDependency serves
 * loadContactPhoto and registerContentObserver. The static one, filled by getTypeLabel, serves the
 * full-size photo path, so loadLargeContactPhoto returns null until getTypeLabel has run once.
 */
package solredor.MobileVoip.NonWidgets;

import GarleLin.CLock;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import androidx.core.app.ActivityCompat;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;

import java.io.IOException;
import java.io.InputStream;

public class CManagedContactQueryNew extends CManagedContactQuery
{
    @Override
    public Uri getUri() {return ContactsContract.CommonDataKinds.Phone.CONTENT_URI; }

    @Override
    public String getName() { return ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME; }

    @Override
    public String getT9Name()
    {
        // Works on the DISPLAY_NAME column-name constant itself, not on a contact's name: keypad
        // letters become digits, then every non-digit is dropped.
        String sT9Name = PhoneNumberUtils.convertKeypadLettersToDigits( ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME );
        if ( sT9Name != null && !sT9Name.isEmpty() )
            sT9Name = sT9Name.replaceAll("[^0-9]", "");

        return sT9Name;
    }

    @Override
    public String getNumber() { return ContactsContract.CommonDataKinds.Phone.NUMBER; }

    @Override
    public String getId() { return ContactsContract.CommonDataKinds.Phone.CONTACT_ID; }

    @Override
    public String getFavorite() { return ContactsContract.CommonDataKinds.Phone.STARRED; }

    @Override
    public String getType() { return ContactsContract.CommonDataKinds.Phone.TYPE; }

    @Override
    public String getTypeLbl() { return ContactsContract.CommonDataKinds.Phone.LABEL; }

    @Override
    public String getTypeLabel(int type,Context context)
    {
        // Fills the static context that openDisplayPhoto reads. Until this method has run once,
        // it sees null.
        mContext = context;
        try {
            // The platform supplies the localized label for the type; any Throwable here is
            // traced, logged and answered with the app's unspecified string.
            CharSequence sLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel( context.getResources(), type, "");
            return sLabel.toString();
        } catch (Throwable ex)
        {
            // The trace runs under the global CLock, and the finally releases it even if tracing
            // throws.
            CLock.getInstance().myLock();
            try {
                Debug.Trace(this,"%s",ex);
            }
            finally {
                CLock.getInstance().myUnlock();
            }
            Log.e("MobileVoip","",ex);
            // mContext was set to the same context at the top of this method.
            return mContext.getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED);
        }
    }

    @Override
    public boolean isCustomPhoneType(int type) { return ( type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM ); }


    /**
     * Set by setDependency; loadContactPhoto and registerContentObserver read it.
     */
    private Context context;
    /**
     * Static, so one value is shared by all instances; getTypeLabel writes it and openDisplayPhoto
     * reads it.
     */
    private static Context mContext = null;

    public void setDependency(Context context)
    {
        this.context = context;
    }

    public Bitmap loadContactPhoto(String sContactId) {

        Bitmap contactPicture = null;

        try {
            // A null or empty id returns null without a lookup; a non-numeric id throws
            // NumberFormatException, which the catch logs before returning null.
            if ( sContactId != null && (!sContactId.isEmpty()) ) {
                long id = Long.parseLong(sContactId);
                contactPicture = loadContactPhoto(context.getContentResolver(), id);
            }
        } catch (Throwable t) {
            Log.e("mobilevoip","",t);
        }

        return contactPicture;
    }

    private Bitmap loadContactPhoto(ContentResolver cr, long id)
    {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        // Opens the photo stream for the contact URI; a contact without a photo gives a null
        // stream and so a null bitmap.
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
        if (input == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(input);
        } finally {
            // Closing happens after decoding in every path, and a failing close is ignored, so an
            // already decoded bitmap is still returned.
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns the full-size display photo scaled to exactly 256x256, so the aspect ratio is not
     * kept. A non-numeric id, a contact without a photo or a decode failure gives null.
     */
    public Bitmap loadLargeContactPhoto(String sContactId) {

        Bitmap resp = null;
        try {
            InputStream inputstream = openDisplayPhoto(Long.valueOf(sContactId));
            if (inputstream != null) {
                try {
                    Bitmap bmp = BitmapFactory.decodeStream(inputstream);
                    resp = Bitmap.createScaledBitmap(bmp, 256, 256, false);
                } catch (Throwable t) {
                    // On a decode or scale failure the stream is closed before the throwable goes
                    // on to the outer catch; an Error other than AssertionError, such as
                    // OutOfMemoryError, reaches the caller.
                    inputstream.close();
                    throw t;
                }
            }
            if (inputstream == null) {
                // A missing photo throws an AssertionError that the catch below swallows at once,
                // leaving resp null.
                throw new AssertionError();
            } else {
                inputstream.close();
            }
        } catch (Exception | AssertionError ignored) {

        }

        return resp;
    }

    private InputStream openDisplayPhoto(long id)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {

            Uri uri = ContactsContract.Contacts.CONTENT_URI;
            Uri secondUri = ContentUris.withAppendedId(uri, id);
            // Appending display_photo to the contact URI addresses the full-size photo rather than
            // the thumbnail that loadContactPhoto reads.
            Uri photoUri = Uri.withAppendedPath(secondUri, "display_photo");
            AssetFileDescriptor input = null;
            try {
                if ( mContext != null ) {
                    input = mContext.getContentResolver().openAssetFileDescriptor(photoUri, "r");
                    if (input != null) {
                        // The stream is handed to loadLargeContactPhoto, which closes it.
                        return input.createInputStream();
                    }
                }
                return null;
            }  catch (IOException ex) {
                // An IOException, for example when the contact has no display photo, also gives
                // null.
                return null;
            }
        }

        return null;
    }

    public void registerContentObserver(ContentObserver observer)
    {
        boolean bAllowed = true;

        // From API 23 on, registration needs READ_CONTACTS granted. Otherwise only an error is
        // logged and the observer is not registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check for read contacts permission
            if ( context != null &&
                 ActivityCompat.checkSelfPermission( context, Manifest.permission.READ_CONTACTS ) == PackageManager.PERMISSION_GRANTED ) {
                bAllowed = true;
            } else {
                Log.e("PERMISSION","["+this.getClass().getName()+"] registerContentObserver() -> We've not been granted the READ_CONTACTS permission");
                bAllowed = false;
            }
        }

        // Descendant notifications are on, so a change at any URI under RawContacts reaches the
        // observer.
        if ( bAllowed )
            context.getContentResolver().registerContentObserver( ContactsContract.RawContacts.CONTENT_URI, true, observer );
    }

    public CManagedContactQueryNew() { }
}
