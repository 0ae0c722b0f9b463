/*
 * Stores push messages per user in the shared Notibox SQLite database, and lets callers update,
 * delete, count and list them. Open must run first because it fetches the writable database that
 * every other method uses through mDatabase. Close closes the shared helper. Inserts, updates,
 * deletes and the unread count all synchronize on the same string literal, so they are serialized
 * across every instance. insertPushMessage runs its duplicate check inside that lock before it
 * inserts.
 */
package shared.Data.Private;

import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.IUserAccount;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import solredor.MobileVoip.logging.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NotiboxDbsActions {
	private static final String	TAG	= "NOTIBOXDBSACTIONS";

	

	private NotiboxSQLiteDBHelper mDbsOpenHelper;
	/**
	 * Null until Open succeeds; the query methods use it without a null check.
	 */
	private SQLiteDatabase mDatabase;
	private Context mContext;

	private List<NotiboxMessage> m_PushMessages;

	public NotiboxDbsActions(Context context) {
		mContext = context;
	}
	/**
	 * Returns false and logs the error instead of throwing when the helper or the database cannot
	 * be obtained.
	 */
	public boolean Open() {
		try {
			mDbsOpenHelper = NotiboxSQLiteDBHelper.getInstance(mContext);
			mDatabase = mDbsOpenHelper.getWritableDatabase();
			Log.d(TAG, "[" +getClass().getName() + "] Open()");
			return true;
		} catch (Throwable t) {
			Log.e(TAG, "Open Failed", t);
			return false;
		}
	}

	public void Close() {
		Log.d(TAG, "[" + getClass().getName() + "] Close()");
		// The helper is a process-wide singleton, so this also closes the database that other
		// instances obtained from it.
		mDbsOpenHelper.close();
	}

	public long insertPushMessage(NotiboxMessage newMessage) {
		// String literals are interned, so this lock is the same object in every method and every
		// instance that uses the same literal.
		final String _synclock = "notibox_database";
		long result = -1;
		synchronized (_synclock) {
			// -2 marks a duplicate, which keeps it distinct from -1 for a failed insert. The check
			// and the insert share the lock, so two concurrent inserts of the same id cannot both
			// pass.
			if (isDuplicate(newMessage.m_MessageSatusID))
				return -2;

			Log.d(TAG, "[" + getClass().getName() + "] insertPushMessage() -> username: '" + newMessage.m_Username +
							"', messageStatusId: " + newMessage.m_MessageSatusID + ", status: " + newMessage.m_OutboxStatus);

			// The received column records the local time of storage, while created comes from the
			// message itself.
			long current = System.currentTimeMillis();
			ContentValues values = new ContentValues();
			values.put(NotiboxSQLiteDBHelper.NOTIBOX_COLUMN_MSG_STATUS_ID, newMessage.m_MessageSatusID);
			values.put(NotiboxSQLiteDBHelper.NOTIBOX_COLUMN_CREATED, newMessage.m_MessageStatusCreatedTimestamp);
			values.put(NotiboxSQLiteDBHelper.NOTIBOX_COLUMN_RECEIVED, current);
			values.put(NotiboxSQLiteDBHelper.NOTIBOX_COLUMN_CONTENT, newMessage.m_MessageContent);
			values.put(NotiboxSQLiteDBHelper.NOTIBOX_COLUMN_STATUS, newMessage.m_OutboxStatus);
			values.put(NotiboxSQLiteDBHelper.NOTIBOX_COLUMN_LC_USERNAME, newMessage.m_Username);
			result = mDatabase.insert(NotiboxSQLiteDBHelper.NOTIBOX_TABLE_NAME, null, values);

		}
		return result; // can return -1 if insert fails otherwise we get the
						// row id
	}

	public int updatePushMessage(NotiboxMessage message, IUserAccount.OutboxStatus eStatus) {
		final String _synclock = "notibox_database";
		int result = -1;
		synchronized (_synclock) {
			ContentValues newRowValues =  new ContentValues();
			newRowValues.put( NotiboxSQLiteDBHelper.NOTIBOX_COLUMN_STATUS, eStatus.getId() );
			// Every row with this message status id is updated. The result is the number of rows
			// changed, so 0 means no stored message matched.
			result =  mDatabase.update( NotiboxSQLiteDBHelper.NOTIBOX_TABLE_NAME, newRowValues, NotiboxSQLiteDBHelper.NOTIBOX_COLUMN_MSG_STATUS_ID + "=" + message.m_MessageSatusID , null);
		}
		return result;
	}

	/**
	 * Delete a specific PushMessage based on its message status ID
	 * 
	 * @param _messageStatusId
	 * @return the number of deleted rows
	 */
	public int deletePushMessage(int _messageStatusId) {
		final String _synclock = "notibox_database";
		int result = 0;
		synchronized (_synclock) {
			try {
				// Any exception is logged and swallowed, and the method then returns 0.
				result = mDatabase.delete(NotiboxSQLiteDBHelper.NOTIBOX_TABLE_NAME,
							NotiboxSQLiteDBHelper.NOTIBOX_COLUMN_MSG_STATUS_ID + "=" + _messageStatusId, null);
			} catch (Throwable t) {
				Log.e(TAG, "", t);
			}
		}
		return result;
	}

	/**
	 * Deletes all the persisted PushMessages
	 * 
	 * @return the number of deleted rows
	 */
	public int deleteAllPushMessages() {
		final String _synclock = "notibox_database";
		int result = 0;
		synchronized (_synclock) {
			try {
				// A where clause of "1" matches every row and makes delete report how many rows it
				// removed.
				result = mDatabase.delete(NotiboxSQLiteDBHelper.NOTIBOX_TABLE_NAME, "1", null);
			} catch (Throwable t) {
				Log.e(TAG, "", t);
			}
		}
		return result;
	}

	/**
	 * Get all PushMessages of a user from the database.
	 * 
	 * @return an ArrayList containing all PushMessages of the user
	 */
	public ArrayList<NotiboxMessage> getAllPushMessages(String sUsername) {

		Log.d(TAG, "[" + getClass().getName() + "] getAllPushMessages() -> Query the database for all messages, for user: " + sUsername);

		ArrayList<NotiboxMessage> arrayMessages = new ArrayList<NotiboxMessage>();
		int itemsFound = 0;

		Cursor c = null;
		try {
			String[] projection = null;
			// The username is passed as a bound argument rather than being concatenated into the
			// SQL.
			String selection=NotiboxSQLiteDBHelper.NOTIBOX_COLUMN_LC_USERNAME + " = ?";
			String[] selectionArgs = new String[]{ String.valueOf(sUsername) };
			// Newest messages by creation time come first.
			String sortOrder = NotiboxSQLiteDBHelper.NOTIBOX_COLUMN_CREATED + " desc";

			c = mDatabase.query(true, NotiboxSQLiteDBHelper.NOTIBOX_TABLE_NAME, projection, selection,
					selectionArgs, null, null, sortOrder, null);

			if ((c != null) && c.moveToFirst()) {

				// Columns

				int idColumnIdx				= c.getColumnIndex( NotiboxSQLiteDBHelper.NOTIBOX_COLUMN_ID ); // 0
				int idMessageStatusIdIdx	= c.getColumnIndex( NotiboxSQLiteDBHelper.NOTIBOX_COLUMN_MSG_STATUS_ID ); // 1
				int idCreatedIdx			= c.getColumnIndex( NotiboxSQLiteDBHelper.NOTIBOX_COLUMN_CREATED ); // 2
				int idReceivedIdx			= c.getColumnIndex( NotiboxSQLiteDBHelper.NOTIBOX_COLUMN_RECEIVED ); // 3
				int idContentIdx			= c.getColumnIndex( NotiboxSQLiteDBHelper.NOTIBOX_COLUMN_CONTENT ); //4
				int idStatusIdx				= c.getColumnIndex( NotiboxSQLiteDBHelper.NOTIBOX_COLUMN_STATUS ); // 5
				int idUserNameIdx			= c.getColumnIndex( NotiboxSQLiteDBHelper.NOTIBOX_COLUMN_LC_USERNAME ); // 6

				
				do {
					String _username = c.getString(idUserNameIdx);

					// Rows with a null id are skipped; continue inside do-while still evaluates
					// moveToNext, so the loop advances.
					if (c.isNull(idColumnIdx))
						continue;
					// The constructor order differs from the column order: created, status id,
					// content, received, status, username.
					NotiboxMessage pushmessage = new NotiboxMessage(
							c.getLong(idCreatedIdx),
							c.getInt(idMessageStatusIdIdx),
							c.getString(idContentIdx),
							c.getLong(idReceivedIdx),
							c.getInt(idStatusIdx),
							c.getString(idUserNameIdx));
					arrayMessages.add(pushmessage);
					itemsFound++;
				} while (c.moveToNext());


			}

			Log.d(TAG, "[" + getClass().getName() + "] getAllPushMessages() -> Found: " + itemsFound + " messages in database (local)");

		} catch (Throwable t) {
			Log.e(TAG, "", t);
		} finally {
			if ( c != null ) c.close();
		}

		return arrayMessages;
	}

	public int getNrOfUnreadPushMessages(String sUsername) {

		final String _synclock = "notibox_database";
		int result = 0;
		synchronized (_synclock) {
			Log.d(TAG, "[" + getClass().getName() + "] getNrOfUnreadPushMessages() -> Query the database for all unread messages for user: " + sUsername);

			Cursor c = null;
			try {
				String[] projection = null;
				// Unread means a status equal to either the New or the Unread id, limited to the
				// given user.
				String selection=NotiboxSQLiteDBHelper.NOTIBOX_COLUMN_LC_USERNAME + " = ? and " +
						NotiboxSQLiteDBHelper.NOTIBOX_COLUMN_STATUS + " in (" +
						IUserAccount.OutboxStatus.New.getId()+ "," +
						IUserAccount.OutboxStatus.Unread.getId()+ ")";
				String[] selectionArgs = new String[]{ String.valueOf(sUsername) };
				String sortOrder = NotiboxSQLiteDBHelper.NOTIBOX_COLUMN_CREATED + " desc";

				c = mDatabase.query(true, NotiboxSQLiteDBHelper.NOTIBOX_TABLE_NAME, projection, selection,
						selectionArgs, null, null, sortOrder, null);

				// The number of matching rows is the count; the ordering does not affect it.
				result = c.getCount();

				Log.d(TAG, "[" + getClass().getName() + "] getNrOfUnreadPushMessages() -> Found: " + result + " messages in database (local)");


			} catch (Throwable t) {
				Log.e(TAG, "[" + getClass().getName() + "] getNrOfUnreadPushMessages() -> Error: ", t);
			} finally {
				if ( c != null ) c.close();
			}

		}
		return result;
	}

	/**
	 * Called from insertPushMessage while the lock is held. It has no catch block, so query errors
	 * propagate to the caller.
	 */
	public boolean isDuplicate(int messageStatusId) {
		Log.d(TAG, "[" + getClass().getName() + "] isDuplicate() -> Query the database for duplicated message");

		boolean bRtn = false;
		Cursor c = null;
		try {

			String sQuery  = "select count(*) from " + NotiboxSQLiteDBHelper.NOTIBOX_TABLE_NAME + " where " + NotiboxSQLiteDBHelper.NOTIBOX_COLUMN_MSG_STATUS_ID + " = ?";
			// Locale.US keeps the formatted id in ASCII digits whatever the device locale is.
			c = mDatabase.rawQuery(sQuery, new String[]{
					String.format(Locale.US, "%d", messageStatusId)
			});

			if (c.moveToFirst()) {
				 int count = 0;
				 count = c.getInt(0);
				 bRtn =  (count > 0);
				 if ( bRtn )  Log.d(TAG, "[isDuplicate] -> messageStatusId: " + messageStatusId + ", count: " + count +" -> TRUE");
			}

		}
		finally {
			if (c != null) {
				c.close();
				c= null;
			}
		}
		return bRtn;
	}


}
