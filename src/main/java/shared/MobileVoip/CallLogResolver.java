/*
 * Records VoIP calls into the device call log and reads them back, using a private SQLite table
 * instead whenever the call-log permission is missing. CallLogResolver is a singleton: Start opens
 * the local database, InsertCallLogCall writes synchronously, and ResolveCallsAsync,
 * GetTotalCallsAsync and DeleteCallsAsync each run a request on its own thread tracked in
 * mRunningThreads. A request reports to its CallLogReceiver unless cancelled, then deregisters
 * through stopped. The last resolved array is kept in cachedCalls, and Stop closes the database
 * and calls stop on every tracked thread.
 */
package shared.MobileVoip;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.ContactsContract;

import androidx.core.app.ActivityCompat;

import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CallLogResolver implements CallLogger
{
	/**
	 * The single shared instance; the constructor is private, and the inner request classes reach
	 * the context and database through it.
	 */
	public static final CallLogResolver 	instance = new CallLogResolver();

	/**
	 * Stays null until Start runs; while null, the local save fails with row id -1, the read
	 * returns null and the delete returns 0.
	 */
	private SQLiteDatabase mSQLiteStoreDb;

	private Context 					mContext = null;
	/**
	 * Maps each pending request to its thread; an entry is added under this map's lock before the
	 * thread starts and is removed by stopped when run ends.
	 */
	private HashMap<AsyncRequest, Thread>	mRunningThreads =  new HashMap<AsyncRequest, Thread>();
	/**
	 * Result of the most recent resolve; read and written only through the synchronized accessors,
	 * because resolve threads set it while other threads read it.
	 */
	private Call[] cachedCalls = null;

	/**
	 * Passed as max to mean that no LIMIT clause is added to the query.
	 */
	public static final int NO_MAX_LIMIT = -1;

	private CallLogResolver()
	{
	}

	/**
	 * Methode um CallLogResolver zu initalisieren.
	 *
	 * @param context
	 */
	public void Start( Context context )
	{
		// Must run before the other methods: the context drives every permission check and content
		// resolver query, and the helper creates or upgrades the local table when it is first
		// opened.
		this.mContext = context;
		this.mSQLiteStoreDb = new CallLogSQLiteDBHelper(this.mContext).getWritableDatabase();
	}

	@Override
	public boolean InsertCallLogCall( Date date, int type, String label, String phoneNumber,
									  String name, Long charge, Long duration )
	{
		Debug
				.Trace( this,
						"InsertCallLogCall - data=%s, type=%d, label='%s', phoneNumber='%s', name='%s', charge=%d, duration"
								+ "=%d",
						date.toString(), type, label, phoneNumber, name, charge, duration );

		// Starts as true so that below API 23 (M), where runtime permissions do not exist, the
		// contact lookup runs without a check.
		boolean											haveContactPermission = true;
		// Starts as false, so a null context sends the entry to the local database.
		boolean											haveCalllogPermission = false;
		ContentValues									values = new ContentValues();

		// Stays "0" when the name is empty or no contact matches, and is stored as raw_contact_id
		// in that form.
		String 											raw_contact_id = "0";
		Integer 										photo_id = null;

		// Read contact_id and photo_id if the contact name is not null or empty
		try
		{
			if (name != null && !name.contentEquals(""))
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					if ((this.mContext != null) && (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS)
							== PackageManager.PERMISSION_DENIED))
					{
						Log.e("PERMISSION", "[" + getClass().getName() + "] InsertCallLogCall() -> We've not been granted the READ_CONTACTS permission");
						haveContactPermission = false;
					}
				}

				if (haveContactPermission)
				{
					ContentResolver cr = this.mContext.getContentResolver();
					// The filter URI matches by phone number, not by name; the name only decides
					// whether the lookup happens at all.
					Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
					String projection[] = new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER};
					Cursor cursor = cr.query(uri, projection, null, null, null);

					//While getting cursor you will probaly need to manage the permissions of ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI
					if (cursor != null)
					{
						// If several contacts match the number, the CONTACT_ID of the last row is
						// kept.
						while (cursor.moveToNext())
						{
							raw_contact_id = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
						}
						cursor.close();
					}
					// Turns the contact id into a raw contact id from that contact's data rows;
					// again the last row wins, and with no rows the variable keeps the contact id.
					Cursor pCur = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.RAW_CONTACT_ID,
									ContactsContract.Data.PHOTO_ID}, ContactsContract.Data.CONTACT_ID + " = " + raw_contact_id, null,
							null);
					if (pCur != null)
					{
						while (pCur.moveToNext())
						{
							raw_contact_id = pCur.getString(pCur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
						}
						pCur.close();
					}

					// Try to resolve the contact image
					Cursor phoneCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							new String[]{ContactsContract.CommonDataKinds.Phone.PHOTO_ID}, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + "=?",
							new String[]{Integer.toString(Integer.parseInt(raw_contact_id))}, null);
					// The query above parses raw_contact_id as an int; a non-numeric value throws
					// there, and the outer catch then returns false before anything is written.
					if (phoneCur != null)
					{
						if (phoneCur.moveToFirst())
						{
							// Only the photo id of the first phone row is used.
							photo_id = phoneCur.getInt(0);
						}
						phoneCur.close();
					}
				}
			}

			// WRITE_CALL_LOG is checked on every API level, unlike READ_CONTACTS above.
			if (this.mContext != null)
			{
				if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED)
				{
					Log.e("PERMISSION", "[" + getClass().getName() + "] InsertCallLogCall() -> We've not been granted the WRITE_CALL_LOG permission");
					haveCalllogPermission = false;
				}
				else
				{
					haveCalllogPermission = true;
				}
			}
		}
		catch ( Throwable tx )
		{
			// Any failure during the lookup aborts the whole insert, so nothing reaches either
			// log.
			Log.e( "MobileVoip", "", tx );
			return false;
		}

		try
		{
			if (name != null && !name.contentEquals(""))
			{
				values.put(CallLog.Calls.CACHED_NAME, name);
			}
			if (phoneNumber != null)
			{
				values.put(CallLog.Calls.NUMBER, phoneNumber);
			}
			// The label carries the charge so that getRecentCalls can parse it back: a charge of
			// 150 is stored as "MobileVoip:150", while a null charge leaves the bare "MobileVoip"
			// marker.
			if (charge == null )
			{
				values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "MobileVoip");
			}
			else
			{
				String chargeLabel =  "MobileVoip:" + Long.toString(charge);
				values.put(CallLog.Calls.CACHED_NUMBER_LABEL, chargeLabel);
			}
			if (duration == null)
			{
				values.put(CallLog.Calls.DURATION, 0);
			}
			else
			{
				values.put(CallLog.Calls.DURATION, duration);
			}
			if (photo_id != null)
			{
				values.put(CallLog.Calls.CACHED_PHOTO_ID, photo_id);
			}

			values.put(CallLog.Calls.TYPE, type);
			values.put(CallLog.Calls.DATE, date.getTime());
			// raw_contact_id is a column of the local table; if the system provider rejects it,
			// the catch below retries without it.
			values.put("raw_contact_id", raw_contact_id);

			// With permission the row goes to the system call log; otherwise it goes to the local
			// table, after which the phone data control, if present, is told to reload its call
			// log.
			if (haveCalllogPermission)
			{
				MobileApplication.instance.mPhoneDataControl.InitCallLogState(true);
				this.mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
			}
			else
			{
				saveToCallLogDB(values);
				if ((MobileApplication.instance.mPhoneDataControl != null))
				{
					MobileApplication.instance.mPhoneDataControl.InitCallLogState(true);
					Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] InsertCallLogCall() -> RefreshCallLog()");
					MobileApplication.instance.mPhoneDataControl.RefreshCallLog();
				}
			}

			return true;

		}
		catch ( Throwable tx1 )
		{
			// Runs the same branch once more without raw_contact_id; a second failure is logged
			// and returns false.
			try
			{
				// Try once more without the problematic contact row id property
				values.remove("raw_contact_id");

				if (haveCalllogPermission)
				{
					MobileApplication.instance.mPhoneDataControl.InitCallLogState(true);
					this.mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
				}
				else
				{
					saveToCallLogDB(values);
					if ((MobileApplication.instance.mPhoneDataControl != null))
					{
						MobileApplication.instance.mPhoneDataControl.InitCallLogState(true);
						MobileApplication.instance.mPhoneDataControl.RefreshCallLog();
					}
				}
				return true;
			}
			catch ( Throwable tx2 )
			{
				Log.e( "MobileVoip", "", tx2 );
				return false;
			}
		}
	}

	private void saveToCallLogDB(ContentValues values)
	{
		long newRowId = -1;

		Log.d("CallLog", "Try to save: <" + values.get(CallLog.Calls.NUMBER) + "> to CallLogDB");
		if ((this.mSQLiteStoreDb != null) && (this.mSQLiteStoreDb.isOpen()))
		{
			// insert returns -1 on error; the outcome is only logged and never reported to
			// InsertCallLogCall.
			newRowId = this.mSQLiteStoreDb.insert(CallLogSQLiteDBHelper.CALLLOG_TABLE_NAME, null, values);
		}

		if (newRowId == -1)
		{
			Log.d("CallLog", "Failed to write callLog database: " + newRowId);
		}
		else
		{
			Log.d("CallLog", "Successful written to the local callLog database: " + newRowId);
		}
	}

	private Cursor readFromCallLogDB(String limit)
	{
		Cursor res = null;

		Log.d("CallLog", "[readFromCallLogDB] -> limit: " + limit);

		// These names equal the CallLog.Calls constants used in the table definition, so
		// getRecentCalls reads this cursor and the provider cursor with the same getColumnIndex
		// calls.
		String[] projection = {
				"number" ,
				"date",
				"type",
				"name",
				"duration",
				"numberlabel",
				"photo_id"
		};

		if ((this.mSQLiteStoreDb != null) && (this.mSQLiteStoreDb.isOpen()))
		{
			// The limit is appended to the sort order: max 20 gives "date DESC LIMIT 20", which
			// SQLite places after ORDER BY, while an empty limit leaves a plain descending sort.
			res = this.mSQLiteStoreDb.query(
					CallLogSQLiteDBHelper.CALLLOG_TABLE_NAME,  // The table to query
					projection,                 // The array of columns to return (pass null to get all)
					null,              			// The columns for the WHERE clause
					null,          				// The values for the WHERE clause
					null,                     	// don't group the rows
					null,                     	// don't filter by row groups
					CallLog.Calls.DATE + " DESC" + limit               	// The sort order
			);
			Log.d("CALL_LOG", "The total cursor count is " + res.getCount());
		}

		return res;

	}

	/**
	 * Deletes local rows whose cached name or number equals from and whose date lies between
	 * minDate and maxDate, both ends included as SQL BETWEEN does; returns the number of rows
	 * removed, or 0 when the database is not open.
	 */
	private int deleteCallsFromCallLogDB(String from, Date minDate, Date maxDate)
	{
		int res = 0;

		if ((this.mSQLiteStoreDb != null) && (this.mSQLiteStoreDb.isOpen()))
		{
			// Issue SQL statement.
			res = this.mSQLiteStoreDb.delete(CallLogSQLiteDBHelper.CALLLOG_TABLE_NAME, "(" + CallLog.Calls.CACHED_NAME + "=?" + " OR " + CallLog.Calls.NUMBER + "=?" + ")" + " AND " + CallLog.Calls.DATE + " BETWEEN " + minDate.getTime() + " AND " + maxDate.getTime(),
					new String[]{ String.valueOf(from), String.valueOf(from) });
		}

		return res;
	}
	/**
	 * Loads a contact photo by its data row id, the photo id read from the call row, and decodes
	 * the blob; returns null when READ_CONTACTS is denied, no row matches or the row holds no
	 * photo.
	 */
	private Bitmap queryContactImage(int imageDataRow)
	{
		Cursor          cursor = null;
		byte[]          photoBytes = null;
		boolean         havePermission = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if ((mContext != null) && (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS)
					== PackageManager.PERMISSION_DENIED))
			{
				Log.e("PERMISSION", "[" + getClass().getName() + "] queryContactImage() -> We've not been granted the READ_CONTACTS permission");
				havePermission = false;
			}
		}

		if (havePermission)
		{
			cursor = mContext.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					new String[]
							{ ContactsContract.CommonDataKinds.Photo.PHOTO },
					ContactsContract.Data._ID + "=?",
					new String[] { Integer.toString(imageDataRow) }, null);
		}
		// The cursor stays null when permission is denied, which leads to the null return.
		if (cursor == null)
		{
			return null;
		}
		try
		{
			if (cursor.moveToFirst())
			{
				photoBytes = cursor.getBlob(0);
			}
		}
	    finally
	    {
	    	cursor.close();
	    }

		// If we have a photo, return it as a Bitmap
		if (photoBytes != null)
		{
			return BitmapFactory.decodeByteArray(photoBytes, 0,
					photoBytes.length);
		}
		else
		{
			return null;
		}

	}

	/**
	 * Resolve the last CallLog items (no max limit).
	 *
	 * @param callbackReceiver
	 * @return
	 */
	public AsyncResolveRequest ResolveCallsAsync( CallLogReceiver callbackReceiver )
	{
		// NO_MAX_LIMIT resolves every row.
		return this.ResolveCallsAsync(callbackReceiver, NO_MAX_LIMIT);
	}

	/**
	 * Resolve the last CallLog items (with a max limit).
	 *
	 * @param callbackReceiver
	 * @param max              : The max number of elements
	 * @return
	 */
	public AsyncResolveRequest ResolveCallsAsync( CallLogReceiver callbackReceiver, int max )
	{
		Log.d("CALLLOGRESOLVER", "[AsyncResolveRequest::ResolveCallsAsync()]" );
		AsyncResolveRequest request = new AsyncResolveRequest( callbackReceiver, max );
		// The thread is stored and started while the map lock is held, so stopped, which takes the
		// same lock, cannot remove the entry before it has been added.
		synchronized ( this.mRunningThreads )
		{
			Thread requestThread = new Thread( request );
			this.mRunningThreads.put( request, requestThread );

			requestThread.start();
			return request;
		}
	}

	/**
	 * Resolves every call without a limit, the same work as ResolveCallsAsync(receiver).
	 */
	public AsyncResolveRequest GetTotalCallsAsync(CallLogReceiver callbackReceiver)
	{
		Log.d("CALLLOGRESOLVER", "[AsyncResolveRequest::GetTotalCallsAsync()]" );
		AsyncResolveRequest request = new AsyncResolveRequest( callbackReceiver, NO_MAX_LIMIT );
		synchronized ( this.mRunningThreads )
		{
			Thread requestThread = new Thread( request );
			this.mRunningThreads.put( request, requestThread );

			requestThread.start();
			return request;
		}
	}

	/**
	 * Deletion runs on its own thread; from is matched against both the cached name and the
	 * number.
	 */
	public AsyncDeleteRequest DeleteCallsAsync( CallLogReceiver callbackReceiver, String from, Date minDate, Date maxDate )
	{
		AsyncDeleteRequest request = new AsyncDeleteRequest( callbackReceiver, from, minDate, maxDate );

		synchronized ( this.mRunningThreads )
		{
			Thread requestThread = new Thread( request );
			this.mRunningThreads.put( request, requestThread );

			requestThread.start();
			return request;
		}
	}

	/**
	 * Interface for CallLog receivers.
	 */
	public interface CallLogReceiver
	{
		/**
		 * Invoked on the request's worker thread, not the main thread; the calls come newest
		 * first, as the queries sort by date descending.
		 */
		public void CallLogResolved( AsyncResolveRequest request, Call[] calls );

		/**
		 * Das Löschen wurde abgeschlossen
		 *
		 * @param request
		 * @param numDeleted
		 */
		public void Deleted( AsyncDeleteRequest request, int numDeleted );
	}

	/**
	 * Call.
	 */
	public class Call implements Comparable<Call>
	{
		public String       Name;
		public String       PhoneNumber;
		public Bitmap       Thumbnail;
		public int          Type;
		public long         Duration;
		public Calendar     Date;
		/**
		 * Stays -1 unless an outgoing call's label held a numeric suffix after "MobileVoip:".
		 */
		public long         Charge;

		public Call( String name, String phoneNumber, Bitmap thumbnail, int type, long duration, Calendar date, long charge )
		{
			this.Name = name;
			this.PhoneNumber = phoneNumber;
			this.Thumbnail = thumbnail;
			this.Type = type;
			this.Duration = duration;
			this.Date = date;
			this.Charge = charge;
		}

		/**
		 * Orders newest first. Equal times are ordered by name ignoring case, then by phone
		 * number. Returns 0 for calls that tie.
		 */
		public int compareTo(Call call)
		{
			// ">": lower dates first, "<": bigger dates first
			if (this.Date.getTimeInMillis() == call.Date.getTimeInMillis())
			{
				// if dates are the same, sort by name, if the same sort by phoneNumber
				if (this.Name == null)
				{
					// A null name sorts after any named call; two null names tie here without
					// comparing phone numbers.
					return (call.Name == null) ? 0 : 1;
				}
				else if (call.Name == null)
				{
					return -1;
				}
				else
				{
					// Names are compared without regard to case by lowercasing both; equal names
					// fall through to the phone numbers, compared the same way.
					if (this.Name.toLowerCase().compareTo(call.Name.toLowerCase()) == 0)
					{
						if (Name == null)
						{
							return 1;
						}
						else if (call.Name == null)
						{
							return -1;
						}
						else
						{
							if (this.PhoneNumber.toLowerCase().compareTo(call.PhoneNumber.toLowerCase()) == 0)
							{
								// Calls that are fully equal compare as equal.
								return 0;
							} else
								{
									return this.PhoneNumber.toLowerCase().compareTo(call.PhoneNumber.toLowerCase());
							}
						}
					}
					else
					{
						return this.Name.toLowerCase().compareTo(call.Name.toLowerCase());
					}
				}
			}
			else if (this.Date.getTimeInMillis() > call.Date.getTimeInMillis())
			{
				// sort lower date
				return -1;
			}
			else
			{
				// sort bigger date
				return 1;
			}
		}
	}

	/**
	 * The receiver field is guarded by mSync, so a Cancel from one thread and GetReceiver on the
	 * worker thread see the same value.
	 */
	public class AsyncRequest
	{
		protected final Object 	mSync = new Object();
		protected CallLogReceiver        mReceiver;

		/**
		 * Abbrechen.
		 */
		public void Cancel()
		{
			// After Cancel a running request still finishes its work but skips the callback.
			synchronized ( this.mSync )
			{
				this.mReceiver = null;
			}
		}

		public CallLogReceiver GetReceiver()
		{
			synchronized ( this.mSync )
			{
				return this.mReceiver;
			}
		}
	}

	public class AsyncResolveRequest extends AsyncRequest implements Runnable
	{
		/**
		 * Row limit for the query, or NO_MAX_LIMIT for all rows.
		 */
		private int mMax;
		

		public AsyncResolveRequest( CallLogReceiver receiver)
		{
			this.mReceiver = receiver;
			this.mMax = NO_MAX_LIMIT;
		}

		public AsyncResolveRequest( CallLogReceiver receiver, int max)
		{
			this.mReceiver = receiver;
			this.mMax = max;
		}

		/**
		 * Returns the array of whichever resolve finished last, not necessarily this request's, or
		 * null before any resolve has finished.
		 */
		public Call[] CachedCalls()
		{
			Log.d("CALLOGRESOLVER", "[CachedCalls()]" );
			return getCachedCalls();
		}

		public void run()
		{
			Log.d("CALLOGRESOLVER", "[AsyncResolveRequest::run()]" );
			try
			{
				Call[] calls = this.getRecentCalls();
				if ( calls != null )
				{
					CallLogReceiver receiver = this.GetReceiver();
					if ( receiver != null )
					{
						Log.d("CALLOGRESOLVER", "[AsyncResolveRequest::run()] -> Trigger receiver CallLogResolved" );
						receiver.CallLogResolved( this, calls );
					}
				}
			}
			catch ( Throwable t )
			{
				Log.e( "MobileVoip", "run", t );
				t.printStackTrace();
			}

			// Deregisters even after an exception, since the catch above only logs it.
			CallLogResolver.instance.stopped( this );

			// Drops the receiver reference once the request is finished.
			this.mReceiver = null;
		}

		/**
		 * Liefert die letzten Anrufe (Typ: 1=in, 2=out, 3=missed).
		 *
		 * @return
		 */
		private Call[] getRecentCalls()
		{
			List<Call> calls = new ArrayList<Call>();
			boolean havePermission = false;

			Log.d("CALLLOGRESOLVER", "[getRecentCalls()]" );
			// Without a context the permission stays false and the local table is read instead.
			if ( CallLogResolver.this.mContext != null )
			{
				if ( ActivityCompat.checkSelfPermission( CallLogResolver.this.mContext, Manifest.permission.READ_CALL_LOG )
						== PackageManager.PERMISSION_DENIED )
				{
					Log.e("PERMISSION", "[" + getClass().getName() + "] getRecentCalls() -> We've not been granted the READ_CALL_LOG permission" );
					havePermission = false;
				}
				else
				{
					havePermission = true;
				}
			}

			Cursor c = null;

			String limit = "";
			// A max of 20 becomes " LIMIT 20", appended to the sort order in both query paths.
			if(this.mMax != NO_MAX_LIMIT) {
				limit = " LIMIT " + this.mMax;
			}

			// With READ_CALL_LOG the system call log is queried, otherwise the local table; both
			// expose the same column names.
			if (havePermission)
			{
				ContentResolver cr = CallLogResolver.instance.mContext.getContentResolver();
				c = cr.query( CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER, CallLog.Calls
						.DATE,
								CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME, CallLog.Calls.DURATION, CallLog.Calls
								.CACHED_NUMBER_LABEL, CallLog.Calls.CACHED_PHOTO_ID }, null, null,
						CallLog.Calls.DATE + " DESC" + limit );
			}
			else
			{
				c = CallLogResolver.instance.readFromCallLogDB(limit);
			}

			if ( c != null )
			{
				int numberColumn = c.getColumnIndex( CallLog.Calls.NUMBER );
				int dateColumn = c.getColumnIndex( CallLog.Calls.DATE );
				int typeColumn = c.getColumnIndex( CallLog.Calls.TYPE );
				int nameColumn = c.getColumnIndex( CallLog.Calls.CACHED_NAME );
				int durationColumn = c.getColumnIndex( CallLog.Calls.DURATION );
				int labelColumn = c.getColumnIndex( CallLog.Calls.CACHED_NUMBER_LABEL );
				int photoIdColumn = c.getColumnIndex( CallLog.Calls.CACHED_PHOTO_ID );

				if ( c.getCount() > 0 )
				{
					while ( c.moveToNext() )
					{
						String name = c.getString( nameColumn );
						String number = c.getString( numberColumn );
						int type = c.getInt( typeColumn );
						long duration = c.getLong( durationColumn );
						long date = c.getLong( dateColumn );
						long charge = -1;
						String label = c.getString( labelColumn );
						Integer thumbnailId = c.getInt( photoIdColumn );

						// Only outgoing rows get a charge: "MobileVoip:" is 11 characters, so
						// "MobileVoip:150" yields 150, while a bare "MobileVoip" or a non-numeric
						// tail leaves -1 and the parse error is only logged.
						if ( type == CallLog.Calls.OUTGOING_TYPE && label != null )
						{
							try
							{
								if ( (label.length() > 11) && (label.startsWith( "MobileVoip:" )) )
								{
									charge = Long.parseLong( label.substring( 11 ) );
								}
							}
							catch ( Throwable t )
							{
								Log.e( "MobileVoip", "getRecentCalls", t );
							}
						}

						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis( date );

						// One contact query per row, run on this worker thread.
						Bitmap thumbnail = CallLogResolver.this.queryContactImage(thumbnailId);

						calls.add( new Call( name, number, thumbnail, type, duration, calendar, charge ) );
					}
				}
				c.close();
			}
			Call[] results = new Call[calls.size()];
			results = calls.toArray( results );

			// Stored before run calls the receiver, so CachedCalls already returns this array
			// inside CallLogResolved.
			setCachedCalls(results);
			return results;
		}


	}

	/**
	 * Synchronized on the resolver instance because resolve threads write the field while callers
	 * read it.
	 */
	private synchronized void setCachedCalls(Call[] calls)
	{
		this.cachedCalls = calls;
	}

	private synchronized Call[] getCachedCalls()
	{
		return this.cachedCalls;
	}

	/**
	 * Löschen
	 */
	public class AsyncDeleteRequest extends AsyncRequest implements Runnable
	{

		private String	mFrom;
		Date 			mMinDate;
		Date 			mMaxDate;


		public AsyncDeleteRequest( CallLogReceiver receiver, String from, Date minDate, Date maxDate)
		{
			this.mReceiver = receiver;
			mFrom = from;
			mMinDate = minDate;
			mMaxDate = maxDate;
		}

		@Override
		public void Cancel()
		{
			synchronized ( this.mSync )
			{
				this.mReceiver = null;
			}
		}

		@Override
		public CallLogReceiver GetReceiver()
		{
			synchronized ( this.mSync )
			{
				return this.mReceiver;
			}
		}

		public void run()
		{
			try
			{
				// The system log is tried first; only when it deletes nothing, which includes a
				// denied WRITE_CALL_LOG or no context, are local rows deleted, so the reported
				// count comes from one store.
				int deleted = this.deleteCallsFrom( this.mFrom, mMinDate, mMaxDate );
				if (deleted == 0)
				{
					deleted = CallLogResolver.this.deleteCallsFromCallLogDB(this.mFrom, mMinDate, mMaxDate);
				}

				CallLogReceiver receiver = this.GetReceiver();
				if ( receiver != null )
				{
					receiver.Deleted( this, deleted );
				}
			}
			catch ( Throwable t )
			{
				Log.e( "MobileVoip", "run", t );
				t.printStackTrace();
			}

			CallLogResolver.instance.stopped( this );

			this.mReceiver = null;
		}

		private int deleteCallsFrom( String from, Date minDate, Date maxDate )
		{
			int deleted = 0;
			// Returns 0 without a context or the permission, which triggers the local delete in
			// run.
			if ( CallLogResolver.this.mContext != null )
			{
				if ( ActivityCompat.checkSelfPermission( CallLogResolver.this.mContext, Manifest.permission.WRITE_CALL_LOG )
						== PackageManager.PERMISSION_GRANTED )
				{
					ContentResolver cr = CallLogResolver.instance.mContext.getContentResolver();
					if ( cr != null )
					{
						// from is bound twice to match either the cached name or the number; the
						// dates are written into the clause as epoch milliseconds.
						deleted = cr.delete( CallLog.Calls.CONTENT_URI, "(" + CallLog.Calls.CACHED_NAME + "=?" + " OR " + CallLog.Calls.NUMBER + "=?" + ")" + " AND " + CallLog.Calls.DATE + " BETWEEN "
						+ mMinDate.getTime() + " AND " + mMaxDate.getTime(), new String[]{ String.valueOf(from), String.valueOf(from) } );
					}
				}
			}

			return deleted;
		}
	}

	/**
	 * Gestoppt
	 *
	 * @param asyncRequest
	 */
	private void stopped( AsyncRequest asyncRequest )
	{
		// Called at the end of each request's run.
		synchronized ( this.mRunningThreads )
		{
			this.mRunningThreads.remove( asyncRequest );
		}
	}

	/**
	 * Stoppen, alle Threads abbrechen...
	 */
	public void Stop()
	{
		// Expects Start to have run, since the database field is used here without a null check.
		synchronized ( this.mRunningThreads )
		{
			if ((this.mSQLiteStoreDb.isOpen()))
			{
				this.mSQLiteStoreDb.close();
			}

			for ( Thread t : this.mRunningThreads.values() )
			{
				try
				{
					// A throwable from stop is only logged, and the loop goes on to the next
					// thread.
					t.stop();
				}
				catch ( Throwable tx )
				{
					Log.e( "MobileVoip", "", tx );
				}
			}

			// Emptied so that later requests start with no tracked threads.
			this.mRunningThreads.clear();
		}
	}
}
