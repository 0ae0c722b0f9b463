package shared.Data.Private;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotiboxSQLiteDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "notibox_database";
    public static final String NOTIBOX_TABLE_NAME = "notibox_table";

    public static final String NOTIBOX_COLUMN_ID = "_id";
    public static final String NOTIBOX_COLUMN_MSG_STATUS_ID = "massagestatusid";
    public static final String NOTIBOX_COLUMN_CREATED = "created";
    public static final String NOTIBOX_COLUMN_RECEIVED = "received";
    public static final String NOTIBOX_COLUMN_CONTENT = "content";
    public static final String NOTIBOX_COLUMN_STATUS = "status";
    public static final String NOTIBOX_COLUMN_LC_USERNAME = "lc_username";

    /**
     * Raising this runs onUpgrade on existing databases; every schema change needs a matching step
     * there.
     */
    private static final int DATABASE_VERSION = 2;

    private static NotiboxSQLiteDBHelper sInstance;

    /**
     * Synchronized so only one helper exists; the application context keeps the singleton from
     * holding an activity.
     */
    public static synchronized NotiboxSQLiteDBHelper getInstance(Context context) {

        if (sInstance == null) {
            sInstance = new NotiboxSQLiteDBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Constructor should be private to prevent direct instantiation. make call
     * to static method "getInstance()" instead.
     */
    private NotiboxSQLiteDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Method is called during creation of the database
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Fresh databases get the latest schema, including lc_username, directly; onUpgrade does
        // not run for them.
        database.execSQL("CREATE TABLE " + NOTIBOX_TABLE_NAME + " (" + //
                NOTIBOX_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + //
                NOTIBOX_COLUMN_MSG_STATUS_ID + " INTEGER DEFAULT 0, " + //  1
                NOTIBOX_COLUMN_CREATED + " LONG NOT NULL, " + //
                NOTIBOX_COLUMN_RECEIVED + " LONG NOT NULL, " + //
                NOTIBOX_COLUMN_CONTENT + " TEXT, " + //
                NOTIBOX_COLUMN_STATUS + " INTEGER DEFAULT 0," + NOTIBOX_COLUMN_LC_USERNAME + " TEXT " + ")");
    }

    // Method is called during an upgrade of the database,
    // e.g. if you increase the database version
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Databases created at version 1 lack lc_username, so it is added here; existing rows get
        // null usernames.
        if (oldVersion < 2) {
            database.execSQL(DATABASE_VVERSION_2);
        }
    }

    // History of database version & notes:

    // 2 -> adds the lc_username column
    private static final String DATABASE_VVERSION_2 = "ALTER TABLE " + NOTIBOX_TABLE_NAME + " ADD COLUMN " + NOTIBOX_COLUMN_LC_USERNAME + " TEXT;";


}
