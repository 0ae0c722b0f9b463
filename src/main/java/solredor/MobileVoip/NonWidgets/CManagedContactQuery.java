/*
 * Declares what callers need from the contacts provider: the URI and column names to query, phone
 * type labels, photo loading and change observation. Every caller shares the static instance,
 * which is always a CManagedContactQueryNew. Both CManagedContactQueryNew and
 * CManagedContactQueryOld need setDependency to supply a context before their photo or observer
 * methods can work.
 */
package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;

public abstract class CManagedContactQuery {

    private static CManagedContactQuery cInstance = new CManagedContactQueryNew();

    public static CManagedContactQuery getInstance() { return cInstance; }

    public abstract Uri getUri();
    public abstract String getName();
    public abstract String getT9Name();
    public abstract String getNumber();
    public abstract String getId();
    public abstract String getFavorite();

    /**
     * True unless overridden; CManagedContactQueryOld returns false.
     */
    public boolean  UniqueContactIds() { return true; }

    public abstract String getType();
    public abstract String getTypeLbl();
    public abstract String getTypeLabel(int type,Context context);
    public abstract boolean isCustomPhoneType(int type);

    public abstract void setDependency(Context context);

    public abstract Bitmap loadContactPhoto(String sContactId);
    public abstract Bitmap loadLargeContactPhoto(String sContactId);

    public abstract void registerContentObserver(ContentObserver observer);

}
