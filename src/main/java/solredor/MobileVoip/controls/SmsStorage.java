/*
 * Stores SMS messages in a local SQLite table and serves insert, update, delete and query requests
 * on background threads. Each public method wraps its arguments in a Runnable task, starts a new
 * Thread for it and returns at once. The task opens its own DbsActions, runs one operation and
 * reports the outcome to an ISmsStorage callback together with the caller's reference object,
 * which is passed back unchanged so the caller can match a result to its request. Callbacks
 * therefore arrive on the worker thread, and results of several calls can come back in any order.
 * DbsOpenHelper owns the schema and its migration, while Sms and its Result and Direction enums
 * carry rows to and from the table as integer codes.
 */
package solredor.MobileVoip.controls;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import solredor.MobileVoip.logging.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import shared.MobileVoip.ISmsStorage;
import shared.MobileVoip.PhoneAddress;

public class SmsStorage {

	private Context mContext;
	/**
	 * Callback shared by every task started from this object except getAllSmsMessages, which
	 * reports to the interface passed to it.
	 */
	private ISmsStorage mSmsStorageItf;

	public SmsStorage(Context context, ISmsStorage iSmsStorage) {
		mContext = context;
		mSmsStorageItf = iSmsStorage;
	}

	// Only insert, no update
	public void insertSms(Object reference, Sms sms) {
		Log.d("SMSSTORAGE", "[" + this.getClass().getName()
				+ "] insertSms()");
		// The task may answer through the update callback instead of the insert callback; see
		// InsertSms.run.
		InsertSms insertSms = new InsertSms(mContext, reference,
				mSmsStorageItf, sms);
		Thread insertThread = new Thread(insertSms);
		insertThread.start();
	}

	// Update the stored SMS with the given id; fails when the id is unknown
	public void updateSms(Object reference, Sms sms, UpdateFields[] fields) {
		Log.d("SMSSTORAGE", "[" + this.getClass().getName()
				+ "] updateSms()");
		// fields selects which columns are written; columns not listed keep their stored values.
		UpdateSms updateSms = new UpdateSms(mContext, reference,
				mSmsStorageItf, sms, fields);
		Thread cThread = new Thread(updateSms);
		cThread.start();
	}

	// Get all sms messages with the other party
	public void getSmsHistory(Object reference, PhoneAddress bnr) {
		Log.d("SMSSTORAGE", "[" + this.getClass().getName()
				+ "] create GetSmsHistory() thread");
		// Only the original number is handed to the task, so the lookup matches rows whose bnr
		// column equals that string exactly.
		GetSmsHistory getSmsHistory = new GetSmsHistory(mContext, reference,
				mSmsStorageItf, bnr.GetOriginalNumber());
		Thread cThread = new Thread(getSmsHistory);
		cThread.start();
	}

	// Get all sms messages with the other parties
	public void getSmsHistory(Object reference) {
		Log.d("SMSSTORAGE", "[" + this.getClass().getName()
				+ "] create GetSmsHistory() thread");
		// A null number makes the task build the per-party overview instead of loading one
		// conversation.
		GetSmsHistory getSmsHistory = new GetSmsHistory(mContext, reference,
				mSmsStorageItf, null);
		Thread cThread = new Thread(getSmsHistory);
		cThread.start();
	}

	// Get all stored sms messages, reported to the given interface
	public void getAllSmsMessages(Object reference, ISmsStorage smsStorageItf) {
		Log.d("SMSSTORAGE", "[" + this.getClass().getName()
				+ "] create GetAllSmsMessages() thread");
		// Results go to the interface passed here, not to the one given to the constructor.
		GetAllSmsMessages getAllSmsMessages = new GetAllSmsMessages(mContext,
				reference, smsStorageItf);
		Thread cThread = new Thread(getAllSmsMessages);
		cThread.start();
	}

	// Delete a whole conversation
	public void deleteSms(Object reference, PhoneAddress bnr) {
		Log.d("SMSSTORAGE", "[" + this.getClass().getName()
				+ "] run() -> create DeleteSms()");
		// Removes every row whose bnr equals the original number and reports how many were
		// removed.
		DeleteSms deleteSms = new DeleteSms(mContext, reference, mSmsStorageItf,
				bnr.GetOriginalNumber());
		Thread cThread = new Thread(deleteSms);
		cThread.start();
	}

	// Delete one SMS
	public void deleteSms(Object reference, long id) {
		// The long is boxed to Long, which selects the id constructor of DeleteSms rather than the
		// String one.
		DeleteSms deleteSms = new DeleteSms(mContext, reference, mSmsStorageItf,
				id);
		Thread cThread = new Thread(deleteSms);
		cThread.start();
	}

	// Insert SMS in seperate thread
	private class InsertSms implements Runnable {
		private Context mContext;
		Object mReference;
		ISmsStorage mSmsStorageItf;
		Sms mSms;

		public InsertSms(Context context, Object reference,
				ISmsStorage smsStorageItf, Sms sms) {
			mContext = context;
			mReference = reference;
			mSmsStorageItf = smsStorageItf;
			mSms = sms;
		}

		public void run() {
			Log.d("SMSSTORAGE", "[" + this.getClass().getName()
					+ "] InsertSms() -> call dbsActions.Open()");
			try {
				// A message that already has an id, or any incoming message, is not stored: the
				// task reports true through the update callback and stops, so only new outgoing
				// messages without an id reach the table.
				if(mSms.mId != Sms.UNKNOWN_ID || mSms.mDirection == Sms.Direction.incomming){
					mSmsStorageItf.ISmsStorageUpdateSmsResult(mReference, true);
					return;
				}
				DbsActions dbsActions = new DbsActions(mContext);
				if (dbsActions.Open()) {
					// id is the new row id, or -1 when SQLite rejects the row, which is reported
					// as false.
					long id = dbsActions.insertSms(mSms);
					mSmsStorageItf.ISmsStorageInsertSmsResult(mReference,
							(id == -1 ? false : true), id);
				}
				dbsActions.Close();
			}
			catch(Throwable t){
				// Any Throwable from the block is logged here and not rethrown, so it ends the
				// worker thread quietly.
				Log.e("mobilevoip", "insertsms", t);
			}
		}
	}

	// Update SMS in separate thread
	private class UpdateSms implements Runnable {
		private Context mContext;
		Object mReference;
		ISmsStorage mSmsStorageItf;
		Sms mSms;
		UpdateFields[] mFields;

		public UpdateSms(Context context, Object reference,
				ISmsStorage smsStorageItf, Sms sms, UpdateFields[] fields) {
			mContext = context;
			mReference = reference;
			mSmsStorageItf = smsStorageItf;
			mSms = sms;
			mFields = fields;
		}

		public void run() {
			// Negative ids, including UNKNOWN_ID, cannot match a row, so the update is refused
			// before the database is opened.
			if (mSms.mId < 0) {
				Log.d("SMSSTORAGE", "[" + this.getClass().getName()
						+ "] run() -> call mSmsStorageItf.ISmsStorageUpdateSmsResult");
				mSmsStorageItf.ISmsStorageUpdateSmsResult(mReference, false);
				return;
			}
			Log.d("SMSSTORAGE", "[" + this.getClass().getName()
					+ "] run() -> call dbsActions.Open()");
			DbsActions dbsActions = new DbsActions(mContext);
			if (dbsActions.Open()) {
				try {
					boolean bResult = dbsActions.updateSms(mSms, mFields);
					mSmsStorageItf.ISmsStorageUpdateSmsResult(mReference,
							bResult);
				}
				catch(Throwable t){
					Log.e("mobilevoip", "updatesms", t);
					mSmsStorageItf.ISmsStorageUpdateSmsResult(mReference, false);
				}
				finally{
					// Close runs in finally so the helper is released whether the update succeeds
					// or throws.
					dbsActions.Close();
				}
				return;
			}
			// Reached only when the database cannot be opened.
			mSmsStorageItf.ISmsStorageUpdateSmsResult(mReference, false);
			return;
		}
	}

	// Load sms history with the other party in separate thread
	private class GetSmsHistory implements Runnable {
		private Context mContext;
		Object mReference;
		ISmsStorage mSmsStorageItf;
		String mBnr;

		public GetSmsHistory(Context context, Object reference,
				ISmsStorage smsStorageItf, String bnr) {
			mContext = context;
			mReference = reference;
			mSmsStorageItf = smsStorageItf;
			mBnr = bnr;
		}

		public void run() {
			Log.d("SMSSTORAGE", "[" + this.getClass().getName()
					+ "] run() -> dbsActions.Open()");
			DbsActions dbsActions = new DbsActions(mContext);
			if (dbsActions.Open()) {
				// The null check picks both the query and the callback: the overview goes to
				// ISmsStorageFetchSmsResult, one conversation to ISmsStorageFetchBnrSmsResult.
				if (mBnr == null) {
					ArrayList<Sms> arraySms = dbsActions.getSmsOverview();
					mSmsStorageItf.ISmsStorageFetchSmsResult(mReference,
							arraySms);
				} else {
					ArrayList<Sms> arraySms = dbsActions.getSms(mBnr);
					mSmsStorageItf.ISmsStorageFetchBnrSmsResult(mReference,
							arraySms);
				}
				dbsActions.Close();
				return;
			}
			// When opening fails, the same callback that a successful query would use receives
			// null instead of a list.
			if (mBnr == null)
				mSmsStorageItf.ISmsStorageFetchSmsResult(mReference, null);
			else
				mSmsStorageItf.ISmsStorageFetchBnrSmsResult(mReference, null);
			return;
		}
	}

	// Load all sms messages in separate thread
	private class GetAllSmsMessages implements Runnable {
		private Context mContext;
		Object mReference;
		ISmsStorage mSmsStorageItf;

		public GetAllSmsMessages(Context context, Object reference,
				ISmsStorage smsStorageItf) {
			mContext = context;
			mReference = reference;
			mSmsStorageItf = smsStorageItf;
		}

		public void run() {
			Log.d("SMSSTORAGE", "[" + this.getClass().getName()
					+ "] run() -> dbsActions.Open()");
			DbsActions dbsActions = new DbsActions(mContext);
			if (dbsActions.Open()) {
				ArrayList<Sms> arraySms = dbsActions.getAllSmsMessages();
				mSmsStorageItf.ISmsStorageFetchSmsResult(mReference, arraySms);
				dbsActions.Close();
				return;
			}
			mSmsStorageItf.ISmsStorageFetchSmsResult(mReference, null);
			return;
		}
	}

	// Delete SMS in separate thread
	private class DeleteSms implements Runnable {
		private Context mContext;
		Object mReference;
		ISmsStorage mSmsStorageItf;
		/**
		 * Each constructor sets exactly one of mBnr and mId; run tests mBnr first and uses mId
		 * only when mBnr is null.
		 */
		String mBnr;
		Long mId;

		public DeleteSms(Context context, Object reference,
				ISmsStorage smsStorageItf, String bnr) {
			mContext = context;
			mReference = reference;
			mSmsStorageItf = smsStorageItf;
			mBnr = bnr;
			mId = null;
		}

		public DeleteSms(Context context, Object reference,
				ISmsStorage smsStorageItf, Long id) {
			mContext = context;
			mReference = reference;
			mSmsStorageItf = smsStorageItf;
			mBnr = null;
			mId = id;
		}

		public void run() {
			Log.d("SMSSTORAGE", "[" + this.getClass().getName()
					+ "] run() -> dbsActions.Open()");
			DbsActions dbsActions = new DbsActions(mContext);
			if (dbsActions.Open()) {
				int result = 0;
				if (mBnr != null) {
					result = dbsActions.deleteSms(mBnr);
				} else {
					result = dbsActions.deleteSms(mId.longValue());
				}
				mSmsStorageItf.ISmsStorageDeleteSmsResult(mReference, result);
				dbsActions.Close();
				return;
			}
			// 0 reports that nothing was deleted when the database cannot be opened.
			mSmsStorageItf.ISmsStorageDeleteSmsResult(mReference, 0);
			return;

		}
	}

	/**
	 * Row values exchanged with the table; messages built with the second constructor hold
	 * UNKNOWN_ID, while rows read from the table carry their _id.
	 */
	public static class Sms {
		public static final int UNKNOWN_ID = -1;
		public int mId;
		public PhoneAddress mBnr;
		public Date mDate;
		public String mSms;
		public Result mResult;
		public Direction mDirection;
		/**
		 * getId values are the integers stored in the result column; parse maps them back, with 4
		 * and any unlisted value, such as 9, giving unknown.
		 */
		public enum Result {
			sendRequestSuccess(0),
			sendRequestFailed(1),
			sendResponseSuccess(2),
			sendResponseFailed(3),
			unknown(4),
			receiveSuccess(5);
			
			private final int id;
			Result(int id) { this.id = id; }
			public int getId() { return id; }
			public static Result parse(int id) {
				switch (id) {
				case 0: return sendRequestSuccess;
				case 1: return sendRequestFailed;
				case 2: return sendResponseSuccess;
				case 3: return sendResponseFailed;
				case 5: return receiveSuccess;
				default: return unknown;
				}
			}
		};
		/**
		 * parse returns incomming only for 0; any other stored value, for example 7, reads as
		 * outgoing, as does the 1 written for migrated rows.
		 */
		public enum Direction { 
			incomming(0),
			outgoing(1);
			
			private final int id;
			Direction(int id) { this.id = id; }
		    public int getId() { return id; }
			public static Direction parse(int id) {
				switch (id) {
				case 0: return incomming;
				case 1: return outgoing;
				}
				return outgoing;
			}
		};

		public Sms(int id, PhoneAddress bnr, Date date, String sms,
				Result result, Direction direction) {
			mId = id;
			// A null bnr is replaced by PhoneAddress.Null so later code can call methods on mBnr,
			// as insertSms does with GetOriginalNumber.
			if (bnr != null)
				mBnr = bnr;
			else
				mBnr = PhoneAddress.Null;
			mDate = date;
			mSms = sms;
			mResult = result;
			mDirection = direction;
		}

		public Sms(PhoneAddress bnr, Date date, String sms, Result result, Direction direction) {
			mId = UNKNOWN_ID;
			mDate = date;
			mSms = sms;
			mResult = result;
			mDirection = direction;
			if (bnr != null)
				mBnr = bnr;
			else
				mBnr = PhoneAddress.Null;
		}
	}

	/**
	 * Names the columns updateSms copies from an Sms; message maps to the sms column, the others
	 * to columns of the same name.
	 */
	public enum UpdateFields {
		bnr, date, message, result, direction
	}

	private class DbsOpenHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "SmsData";
		/**
		 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and new
		 * versions on the next open.
		 */
		private static final int DATABASE_VERSION = 4;
		private static final String DATABASE_DROP_3 = "DROP TABLE IF EXISTS sms";
		private static final String DATABASE_DROP_4 = "DROP TABLE IF EXISTS sms4";

		private static final String DATABASE_CREATE = "create table sms4 (_id integer primary key autoincrement, "
				+ "bnr text not null, date long not null, sms text not null,"
				+ " result integer not null, direction integer not null);";

		/**
		 * Copies every row of table sms into sms4, setting direction to 1, which Direction.parse
		 * reads as outgoing.
		 */
		private static final String DATABASE_UPGRADE = "insert into sms4 (bnr, date, sms, result, direction) select bnr, date, sms, result, 1 from sms";

		public DbsOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only a 3 to 4 step migrates rows; any other version pair drops both tables and
			// starts with an empty sms4, so going from 2 to 4 discards all stored messages.
			if (oldVersion != 3 || newVersion != 4) {
				db.execSQL(DATABASE_DROP_3);
				db.execSQL(DATABASE_DROP_4);
				onCreate(db);
				return;
			}

			// sms is dropped only after its rows are copied; if any step throws, both tables are
			// dropped and sms4 is recreated empty.
			try {
				db.execSQL(DATABASE_CREATE);
				db.execSQL(DATABASE_UPGRADE);
				db.execSQL(DATABASE_DROP_3);
			} catch (Throwable t) {
				Log.e("mobilevoip", "dbsupgrade", t);
				db.execSQL(DATABASE_DROP_3);
				db.execSQL(DATABASE_DROP_4);
				db.execSQL(DATABASE_CREATE);
			}
		}
	}

	/**
	 * Holds one database connection per task: Open must return true before any query method is
	 * used, and Close releases the helper afterwards.
	 */
	private class DbsActions {
		private Context mContext;
		private DbsOpenHelper mDbsOpenHelper;
		private SQLiteDatabase mDatabase;

		public DbsActions(Context context) {
			mContext = context;
		}

		public boolean Open() {
			try {
				mDbsOpenHelper = new DbsOpenHelper(mContext);
				// getWritableDatabase creates or upgrades the file through DbsOpenHelper, so
				// schema errors surface here as a false result.
				mDatabase = mDbsOpenHelper.getWritableDatabase();
				return true;
			} catch (Throwable t) {
				Log.e("SmsStorage", "Open Failed", t);
			}
			return false;
		}

		public void Close() {
			mDbsOpenHelper.close();
		}

		public long insertSms(Sms sms) {
			// Store data
			ContentValues args = new ContentValues();
			args.put("bnr", sms.mBnr.GetOriginalNumber());
			// Dates are stored as milliseconds since the epoch and rebuilt with new Date(long) on
			// read.
			args.put("date", sms.mDate.getTime());
			args.put("sms", sms.mSms);
			args.put("result", sms.mResult.getId());
			args.put("direction", sms.mDirection.getId());

			// SQLiteDatabase.insert returns the new row id, or -1 on failure.
			return mDatabase.insert("sms4", null, args);
		}

		public boolean updateSms(Sms sms, UpdateFields[] fields) {
			// Store data
			ContentValues args = new ContentValues();

			// Each listed field puts one key; repeating a field in the array only overwrites the
			// same key.
			for (UpdateFields field : fields) {
				switch (field) {
				case bnr:
					// This writes GetNumber(), while insertSms stores GetOriginalNumber(). Both
					// lookups, deleteSms(bnr) and getSms, match the stored value against the
					// original number.
					args.put("bnr", sms.mBnr.GetNumber());
					break;
				case date:
					args.put("date", sms.mDate.getTime());
					break;
				case message:
					args.put("sms", sms.mSms);
					break;
				case result:
					args.put("result", sms.mResult.getId());
					break;				
				case direction:
					args.put("direction", sms.mDirection.getId());
					break;
				}
			}

			// True only when exactly one row matched the id; an id with no row gives 0 and so
			// false.
			return (mDatabase.update("sms4", args, "_id=" + sms.mId, null) == 1);
		}

		public int deleteSms(long id) {
			int result = 0;
			try {
				// Returns the number of rows deleted; a thrown exception is logged and leaves the
				// result at 0.
				result = mDatabase.delete("sms4", "_id=" + id, null);
			} catch (Throwable t) {
				Log.e("MobileVoip", "", t);
			}
			return result;
		}

		public int deleteSms(String bnr) {
			int result = 0;
			try {
				// The number is bound as a query argument, so it is compared as a literal string.
				result = mDatabase.delete("sms4", "bnr=?", new String[] { bnr });
			} catch (Throwable t) {
				Log.e("MobileVoip", "", t);
			}
			return result;
		}

		public ArrayList<Sms> getSms(String bnr) {
			ArrayList<Sms> arraySms = new ArrayList<Sms>();

			Cursor cursor = null;
			try {
				// distinct cannot merge rows here because _id is unique, and no order is given, so
				// rows come in SQLite's order.
				cursor = mDatabase.query(true, "sms4", new String[] { "_id",
						"bnr", "date", "sms", "result", "direction" }, "bnr = ?",
						new String[] { bnr }, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					final int colId = cursor.getColumnIndex("_id");
					final int colBnr = cursor.getColumnIndex("bnr");
					final int colDate = cursor.getColumnIndex("date");
					final int colSms = cursor.getColumnIndex("sms");
					final int colResult = cursor.getColumnIndex("result");
					final int colDirection = cursor.getColumnIndex("direction");
					do {
						if (!cursor.isNull(colId)) {
							Sms sms = new Sms(cursor.getInt(colId),
									new PhoneAddress(cursor.getString(colBnr)),
									new Date(cursor.getLong(colDate)), cursor
											.getString(colSms), Sms.Result
											.parse(cursor.getInt(colResult)),
									Sms.Direction.parse(cursor
											.getInt(colDirection)));
							arraySms.add(sms);
						}
					} while (cursor.moveToNext());
				}
			} catch (Throwable t) {
				Log.e("MobileVoip", "", t);
			} finally {
				if (cursor != null)
					cursor.close();
			}

			return arraySms;
		}

		// Latest message per other party, newest first
		@SuppressWarnings("boxing")
		public ArrayList<Sms> getSmsOverview() {
			Log.d("SMSSTORAGE", "[" + this.getClass().getName()
				+ "] getSmsOverview() -> Query the database for all messages");
			ArrayList<Sms> arraySms = new ArrayList<Sms>();

			Cursor cursor = null;
			try {
				// Newest rows come first, so the first row seen for each bnr string is that
				// party's latest message.
				cursor = mDatabase.query(true, "sms4", new String[] { "_id",
						"bnr", "date", "sms", "result", "direction" }, null,
						null, null, null, "date desc", null);
				HashSet<String> uniqueBrSet = new HashSet<String>();
				if (cursor != null && cursor.moveToFirst()) {
					final int colId = cursor.getColumnIndex("_id");
					final int colBnr = cursor.getColumnIndex("bnr");
					final int colDate = cursor.getColumnIndex("date");
					final int colSms = cursor.getColumnIndex("sms");
					final int colResult = cursor.getColumnIndex("result");
					final int colDirection = cursor.getColumnIndex("direction");
					do {
						String bNr = cursor.getString(colBnr);
						// For rows A at 300, B at 200 and A at 100 the result is A at 300, then B
						// at 200; two numbers count as one party only when their stored strings
						// are identical.
						if (!uniqueBrSet.contains(bNr)) {
							Sms sms = new Sms(cursor.getInt(colId),
									new PhoneAddress(bNr), new Date(
											cursor.getLong(colDate)), cursor
											.getString(colSms), Sms.Result
											.parse(cursor.getInt(colResult)),
									Sms.Direction.parse(cursor
											.getInt(colDirection)));
							arraySms.add(sms);
							uniqueBrSet.add(bNr);
						}
					} while (cursor.moveToNext());
				}
			} catch (Throwable t) {
				Log.e("MobileVoip", "", t);
			} finally {
				if (cursor != null)
					cursor.close();
			}

			return arraySms;
		}

		// Retrieve all SMS messages from the database
		public ArrayList<Sms> getAllSmsMessages() {
			Log.d("SMSSTORAGE", "[" + this.getClass().getName()
				+ "] getAllSmsMessages() -> Query the database and the inbox / sent box for all messages");
			mContext.getContentResolver();
			int iLocal = 0;
			ArrayList<Sms> arraySms = new ArrayList<Sms>();

			Cursor cursor = null;
			try {
				// Same query as the overview, but every row is kept rather than one per party.
				cursor = mDatabase.query(true, "sms4", new String[] { "_id",
						"bnr", "date", "sms", "result", "direction" }, null,
						null, null, null, "date desc", null);
				if (cursor != null && cursor.moveToFirst()) {
					final int colId = cursor.getColumnIndex("_id");
					final int colBnr = cursor.getColumnIndex("bnr");
					final int colDate = cursor.getColumnIndex("date");
					final int colSms = cursor.getColumnIndex("sms");
					final int colResult = cursor.getColumnIndex("result");
					final int colDirection = cursor.getColumnIndex("direction");
					do {
						if (!cursor.isNull(colId)) {
							Sms sms = new Sms(cursor.getInt(colId),
									new PhoneAddress(cursor.getString(colBnr)),
									new Date(cursor.getLong(colDate)), 
									cursor.getString(colSms), 
									Sms.Result.parse(cursor.getInt(colResult)),
									Sms.Direction.parse(cursor.getInt(colDirection)));
							arraySms.add(sms);
							// iLocal counts the rows added and is used only in the log line below.
							iLocal++;
						}
					} while (cursor.moveToNext());
				}
				Log.d("SMSSTORAGE", "[" + this.getClass().getName()
						+ "] getAllSmsMessages() -> Found: " + iLocal
						+ " messages in database (local)");
			} catch (Throwable t) {
				Log.e("MobileVoip", "", t);
			} finally {
				if (cursor != null)
					cursor.close();
			}

			return arraySms;
		}

	}
}
