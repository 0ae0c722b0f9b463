/*
 * Serves only the contacts and call-log URIs matched here, from two in-memory SQLite databases, so
 * other URIs the phone's providers answer give null or an exception instead.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stand-in for the phone's contacts and call-log providers (ContactsContract, CallLog), which
 * Robolectric has none of (not the phone's code): each keeps its rows in an in-memory SQLite
 * database and answers the URIs, columns and selections the app uses. Contacts: raw contacts and
 * their data rows (a raw contact is its own contact until an aggregation exception keeps two
 * together; a contact's name is its first StructuredName row, it is starred when one of its raw
 * contacts is), the phone rows and their number filter, the sync settings. Call log: the calls
 * table. The launcher registers both.
 */
public final class PhoneProviders
{
   private PhoneProviders()
   {
   }

   /** Registers the two providers for their authorities, unless they are already there. */
   public static void register()
   {
      if (ShadowContentResolver.getProvider(ContactsContract.AUTHORITY_URI) == null)
      {
         Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
         Robolectric.setupContentProvider(Calls.class, CallLog.AUTHORITY);
      }
   }

   /** The contacts provider (authority com.android.contacts). */
   public static class Contacts extends ContentProvider
   {
      private static final int RAW_CONTACTS = 1;
      private static final int DATA = 2;
      private static final int PHONES = 3;
      private static final int PHONES_FILTER = 4;
      private static final int SETTINGS = 5;
      private static final int AGGREGATION_EXCEPTIONS = 6;
      private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

      static
      {
         MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
         MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
         MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
         MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
         MATCHER.addURI(ContactsContract.AUTHORITY, "settings", SETTINGS);
         MATCHER.addURI(ContactsContract.AUTHORITY, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
      }

      private SQLiteDatabase db;

      @Override
      public boolean onCreate()
      {
         db = SQLiteDatabase.create(null);
         db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT,"
               + " account_type TEXT, starred INTEGER NOT NULL DEFAULT 0)");
         StringBuilder columns = new StringBuilder();
         for (int i = 1; i < 15; i++)
         {
            columns.append(", data").append(i).append(" TEXT");
         }
         db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
               + " is_primary INTEGER NOT NULL DEFAULT 0" + columns + ", data15 BLOB)");
         db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, ungrouped_visible INTEGER)");
         // A data row with its contact's columns.
         db.execSQL("CREATE VIEW view_data AS SELECT data.*, r.contact_id AS contact_id, r.account_name AS account_name,"
               + " r.account_type AS account_type,"
               + " (SELECT max(s.starred) FROM raw_contacts s WHERE s.contact_id = r.contact_id) AS starred,"
               + " (SELECT n.data1 FROM data n JOIN raw_contacts s ON n.raw_contact_id = s._id WHERE s.contact_id = r.contact_id"
               + " AND n.mimetype = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' ORDER BY s._id LIMIT 1)"
               + " AS display_name, NULL AS photo_id FROM data JOIN raw_contacts r ON data.raw_contact_id = r._id");
         return true;
      }

      @Override
      public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
      {
         SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
         builder.setTables("view_data");
         // the parameters of the URI's conditions come first, before those of the selection
         List<String> args = new ArrayList<>();
         switch (MATCHER.match(uri))
         {
            case DATA:
               break;
            case PHONES_FILTER:
               builder.appendWhere("replace(replace(replace(replace(data1, ' ', ''), '-', ''), '(', ''), ')', '') = ? AND ");
               args.add(PhoneNumberUtils.normalizeNumber(uri.getLastPathSegment()));
               // the phone rows of those
            case PHONES:
               builder.appendWhere("mimetype = ?");
               args.add(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
               break;
            default:
               // A query on raw_contacts, settings or any unmatched URI gives null here, while the
               // phone's provider returns a cursor for those.
               return null;
         }
         if (selectionArgs != null)
         {
            args.addAll(Arrays.asList(selectionArgs));
         }
         return builder.query(db, projection, selection, args.toArray(new String[0]), null, null, sortOrder);
      }

      @Override
      public Uri insert(Uri uri, ContentValues values)
      {
         Uri row;
         switch (MATCHER.match(uri))
         {
            case RAW_CONTACTS:
               long id = db.insertOrThrow("raw_contacts", null, values);
               db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] {id});
               row = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
               break;
            case DATA:
               row = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insertOrThrow("data", null, values));
               break;
            case SETTINGS:
               db.insertOrThrow("settings", null, values);
               row = ContactsContract.Settings.CONTENT_URI;
               break;
            default:
               throw new IllegalArgumentException("Unknown URI " + uri);
         }
         changed();
         return row;
      }

      /** Aggregation exceptions: KEEP_TOGETHER puts the second raw contact into the first one's contact. */
      @Override
      public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
      {
         if (MATCHER.match(uri) != AGGREGATION_EXCEPTIONS)
         {
            throw new IllegalArgumentException("Unknown URI " + uri);
         }
         // Other exception types, such as KEEP_SEPARATE, are accepted but change nothing here,
         // while the phone's provider splits the raw contacts apart.
         if (values.getAsInteger(ContactsContract.AggregationExceptions.TYPE) == ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
         {
            db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) WHERE _id = ?",
                  new Object[] {values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1),
                        values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2)});
         }
         changed();
         return 1;
      }

      @Override
      public int delete(Uri uri, String selection, String[] selectionArgs)
      {
         String where = selection != null ? selection : "1";
         int deleted;
         switch (MATCHER.match(uri))
         {
            // Rows are removed at once, while the phone's provider only marks a raw contact
            // deleted unless a sync adapter asks.
            case RAW_CONTACTS:
               db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + where + ")", selectionArgs);
               deleted = db.delete("raw_contacts", where, selectionArgs);
               break;
            case DATA:
               deleted = db.delete("data", "_id IN (SELECT _id FROM view_data WHERE " + where + ")", selectionArgs);
               break;
            default:
               throw new IllegalArgumentException("Unknown URI " + uri);
         }
         changed();
         return deleted;
      }

      @Override
      public String getType(Uri uri)
      {
         // Always null in this stub, while the phone's provider returns each URI's MIME type.
         return null;
      }

      /** Tells the observers of the contacts' URIs (the phone notifies the whole authority). */
      private void changed()
      {
         getContext().getContentResolver().notifyChange(ContactsContract.RawContacts.CONTENT_URI, null);
         getContext().getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
      }
   }

   /** The call-log provider (authority call_log): the calls table. */
   public static class Calls extends ContentProvider
   {
      private SQLiteDatabase db;

      @Override
      public boolean onCreate()
      {
         db = SQLiteDatabase.create(null);
         db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, duration INTEGER, type INTEGER,"
               + " name TEXT, numberlabel TEXT, photo_id INTEGER)");
         return true;
      }

      @Override
      public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
      {
         return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
      }

      /** Rejects columns the call log doesn't have. */
      @Override
      public Uri insert(Uri uri, ContentValues values)
      {
         Uri row = ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, db.insertOrThrow("calls", null, values));
         getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
         return row;
      }

      @Override
      public int delete(Uri uri, String selection, String[] selectionArgs)
      {
         int deleted = db.delete("calls", selection, selectionArgs);
         getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
         return deleted;
      }

      @Override
      public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
      {
         // Always throws in this stub, while the phone's call-log provider updates rows.
         throw new UnsupportedOperationException();
      }

      @Override
      public String getType(Uri uri)
      {
         return null;
      }
   }
}
