/*
 * Creates and versions the private SQLite table used when the system call log cannot be written or
 * read; its columns use the CallLog.Calls names plus raw_contact_id.
 */
package shared.MobileVoip;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.CallLog;

/**
 * SQLite DB operations.
 *
 */
public class CallLogSQLiteDBHelper extends SQLiteOpenHelper
{
    // Database parameters
    private static final int 		DATABASE_VERSION = 2;
    public static final String 		DATABASE_NAME = "calllog_database";
    public static final String 		CALLLOG_TABLE_NAME = "calllog_table";
    public static final String 		CALLLOG_COLUMN_ID = "_id";

    public CallLogSQLiteDBHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Column names come from CallLog.Calls, so rows built for the provider insert here
        // unchanged and read back through the same projections.
        db.execSQL("CREATE TABLE " + CALLLOG_TABLE_NAME +
        " (" +
                CALLLOG_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CallLog.Calls.CACHED_NAME + " TEXT, " +
                CallLog.Calls.NUMBER + " TEXT, " +
                CallLog.Calls.CACHED_NUMBER_LABEL + " TEXT, " +
                CallLog.Calls.DURATION + " LONG, " +
                CallLog.Calls.CACHED_PHOTO_ID + " INTEGER, " +
                CallLog.Calls.TYPE + " INTEGER, " +
                CallLog.Calls.DATE + " LONG, " +
                "raw_contact_id" + " TEXT)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // An upgrade drops and recreates the table, so every stored call is lost when the version
        // changes.
        db.execSQL("DROP TABLE IF EXISTS " + CALLLOG_TABLE_NAME);
        onCreate(db);
    }
}
