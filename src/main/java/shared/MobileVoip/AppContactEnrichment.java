package shared.MobileVoip;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Enriches contacts: adds app data rows for phone numbers and links them to native contacts
 */
public class AppContactEnrichment extends ContactEnrichment
{
	static final int SYNC_NOTIFICATION_ID = 999888;	

	
	//Start back off
	private static final long mBackOffMinimum = 10*1000; //10 sec in milli seconds
	
	//Max back off
	private static final long mBackOffMaximum = 3600*8*1000; //8 hours in milli seconds
	
	//Thread enriching contacts
	private Thread mBackGroundThread;
	
	private Context mContext = null;
	
	//Signal to update 	
	private final Object mUpdateSignal = new Object();
	
	//Stop thread?
	private volatile boolean mStop = false;
	
	//Update thread contacts ready?
	private boolean mUpdateSignalled = false;
	
	//Signal to to block and continue
	private final Object mBlockReleaseSignal = new Object();
	
	//Block thread?
	private volatile boolean mBlock = false;
	
	//Block release signal flag
	private boolean mBlockReleaseSignalled = false;
	
	//Time last update was performed
	private long mLastEndTime = 0;
	
	//The current back off valie
	private long mBackOffTime = mBackOffMinimum;
	
	//Raw contact ID, native contacts
	private String NativeRawID = null;
	
	//Raw contact ID, custom contacts enriched
	private String CustomRawID = null;
	
	//Contact ID, native contacts
	private String NativeId = null;
	
	//Contact ID, custom contacts enriched
	private String CustomId = null;	
	
	//Current contact name
	private String CurrentContactName = null;
	
	//Next contact name
	private String NextContactName = null;

	@Override
	public void Start (Context context)
	{
		mContext = context;
		mStop = false;
		mBackGroundThread = new Thread(new Runnable()
		{
			//Implement run
			@Override
			public void run()
			{
				try
				{
					while (!mStop)
					{
						waitOnUpdateSignal ();						
						if (!mStop)
						{							
							try
							{
								Log.d("enrich thrd", "Start");
								enrichContacts();
								Log.d("enrich thrd", "Done");
								// Set only after a successful run, so the back off is measured
								// from the last run that finished.
								mLastEndTime = System.currentTimeMillis();
							}
							catch (Throwable t)
							{
								Log.wtf("Exception while enriching contacts", t);
								//Don't rethrow exception and stop enriching
							}
						}
					}
				}
				catch (Throwable t)
				{
					Log.wtf("Exception while running enriching contacts thread", t);
					//Don't rethrow exception and stop enriching					
				}				
			}
		});
		mBackGroundThread.setPriority(Thread.MIN_PRIORITY);
		mBackGroundThread.start();
	}
	
	/**
	 * Waits first without a limit until Update or Cancel signals, then holds the run back until
	 * mBackOffTime has passed since the last successful run. With mLastEndTime still 0, the
	 * elapsed time is huge and the first run starts at once.
	 */
	private void waitOnUpdateSignal()
	{
		long WaitTime = -1;
		boolean BackOffApplied = false;
		synchronized (mUpdateSignal)
		{
			do
			{
				if (!mUpdateSignalled || (WaitTime > -1))
				{
					do
					{
						try
						{
							if (WaitTime == -1)
								mUpdateSignal.wait();
							else
							{
								mUpdateSignal.wait(WaitTime);
							}
						}
						catch (InterruptedException e)
						{
							Log.wtf ("waitOnUpdateSignal", e);
						}
					}while (!mUpdateSignalled);
				}
				
				long ElapsedTime = System.currentTimeMillis() - mLastEndTime;
				// Example: back off 10000 ms and the last run ended 4000 ms ago gives WaitTime
				// 6000. The flag stays set while waiting, so the inner loop does one timed wait
				// and then the time is checked again.
				WaitTime = mBackOffTime - ElapsedTime;
				if (WaitTime > 0)
					BackOffApplied = true;				
			}while (!mStop && (WaitTime > 0));
			
			// Cleared only after the back off, so updates that arrive while waiting are merged
			// into this one run.
			mUpdateSignalled = false;
			
			// A run that had to wait doubles the back off (10 s, 20 s, 40 s ... up to 8 h). A run
			// that did not wait halves it, down to 10 s.
			if (BackOffApplied) //Back off was applied, double it
			{				
				
				mBackOffTime = mBackOffTime*2; 
				if (mBackOffTime > mBackOffMaximum)
					mBackOffTime = mBackOffMaximum;
			}
			else //No back off needed, now reduce the back off
			{
				mBackOffTime = mBackOffTime/2;
				if (mBackOffTime < mBackOffMinimum)
					mBackOffTime = mBackOffMinimum;
			}
		}		
	}
	
	private void waitOnBlockReleaseSignal()
	{
		synchronized (mBlockReleaseSignal)
		{
			while (!mBlockReleaseSignalled)
			{
				try
				{
					mBlockReleaseSignal.wait();
				}
				catch (InterruptedException e)
				{
					Log.wtf ("waitOnBlockReleaseSignal", e);
				}
			}
			mBlockReleaseSignalled = false;
		}
	}
	
	@Override
	public void Update()
	{
		Log.d("enrich thrd", "Update");
		synchronized (mUpdateSignal)
		{
			mUpdateSignalled = true;
			mUpdateSignal.notify();
		}
	}
	
	@Override
	public void Cancel()
	{
		Log.d("enrich thrd", "Cancel");
		synchronized (mUpdateSignal)
		{
			// Setting the flag as well as mStop lets the inner wait loop exit. Unblock then wakes
			// a blocked checkBlock so it can throw and end the run.
			mUpdateSignalled = true;
			mStop = true;
			mUpdateSignal.notifyAll();
		}
		Unblock();
	}
	
	@Override
	public void Block()
	{
		Log.d("enrich thrd", "Block");		
		synchronized (mBlockReleaseSignal)
		{
			mBlock = true;
			// Clears any earlier release so the next checkBlock really waits instead of passing on
			// a stale signal.
			mBlockReleaseSignalled = false;
		}
	}
	
	@Override
	public void Unblock()
	{
		Log.d("enrich thrd", "Unblock");
		synchronized (mBlockReleaseSignal)
		{
			mBlock = false;
			mBlockReleaseSignalled = true;
			mBlockReleaseSignal.notify();
		}
	}
		
	private void checkBlock() throws InterruptedException
	{
		// Loops because a release only matters if mBlock is still false once the thread wakes.
		while (mBlock)
		{
			Log.d("enrich thrd", "checkBlock - blocked");
			waitOnBlockReleaseSignal();
			Log.d("enrich thrd", "checkBlock - unblocked");
		}
		
		// Throwing aborts enrichContacts. The run loop catches it and then leaves because mStop is
		// set.
		if (mStop)
			throw new InterruptedException("Contact enrichment was stopped");
	}
	
	private void enrichContacts() throws InvalidObjectException, InterruptedException
	{
		
		Context context =  mContext;
		ContentResolver cr = context.getContentResolver();
		
		String AccountType = context.getString(R.string.AccountType);
		String MimeType = context.getString(R.string.MimeType);
		String AppName = context.getString(R.string.app_name);
		
		// Get all the accounts with our type
		AccountManager am = AccountManager.get(context.getApplicationContext());
		Account[] accounts = am.getAccountsByType(AccountType);
		
		ContentValues contentValues = new ContentValues();		
		
		if (accounts.length == 0)
		{			
			// Create a new account
			Account account = new Account(AppName,AccountType);
			
			// Account creation failure aborts the run; later code reads accounts[0].
			if (!am.addAccountExplicitly(account, "enrichContacts", null))
				throw new InvalidObjectException ("Unable to create account");
			
			///////////////////////////
			// Make ungrouped contacts of the account visible
			//Get a provider client
			ContentProviderClient client = cr.acquireContentProviderClient(ContactsContract.AUTHORITY_URI);
			
			//Prepare values
			contentValues.clear();					
			contentValues.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
			contentValues.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
			// Lets the raw contacts of this account show even though they belong to no group.
			contentValues.put(ContactsContract.Settings.UNGROUPED_VISIBLE, true);
			
			//Apply changes
			if (client != null)
			{
				try 
				{		
					client.insert(
							ContactsContract.Settings.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), 
							contentValues);
				} 
				catch (RemoteException e1) 
				{
					e1.printStackTrace();
				}
				finally
				{
					client.release();
				}
			}			
			
			// Reloaded so accounts[0] refers to the account just added.
			accounts = am.getAccountsByType(AccountType); //There should be one in the array now
			ContentResolver.setSyncAutomatically(account, AppName, true); //We sync
		}
		
		//Phone number lists and batch operations
		ArrayList<String> PhoneNumbers = new ArrayList<String>();
		ArrayList<String> PhoneNumbersExists = new ArrayList<String>();
		ArrayList<String> NumbersToAdd = new ArrayList<String>(); 
		ArrayList<String> NumbersToRemove = new ArrayList<String>(); 
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		
		//Selections
		String[] DataProjection      = {Data.MIMETYPE, Data.RAW_CONTACT_ID, Phone.DATA1, Phone.DATA3, 
			Phone.CONTACT_ID, Phone.DISPLAY_NAME_PRIMARY 
		};
		int idDataMimeType = -1;
		int idPhoneRawContactId = -1;
		int idPhoneNumber = -1;
		int idData3 = -1;
		int idDataContactID = -1;
		int idDisplayNamePrimary = -1;
		
		
		//Prepare to iterate
		Cursor pCur;
		
		// Sorting by display name keeps all rows with the same name next to each other. A change
		// of name marks the end of a group, and the collected numbers are then compared.
		String SortOder =   Phone.DISPLAY_NAME_PRIMARY + " asc";
		
		checkBlock();
		operationList.clear();
		
		//Query phone numbers and enriched rows, sorted by name
		pCur = cr.query(Data.CONTENT_URI, DataProjection, Data.MIMETYPE +" = '"+Phone.CONTENT_ITEM_TYPE 
			+"' OR "+Data.MIMETYPE+" = '"+MimeType+"'" ,null, SortOder);
		
		if (pCur != null)
		{
			idDataMimeType = pCur.getColumnIndex(DataProjection[0]);
			idPhoneRawContactId = pCur.getColumnIndex(DataProjection[1]);			
			idPhoneNumber = pCur.getColumnIndex(DataProjection[2]);
			idData3 = pCur.getColumnIndex(DataProjection[3]);
			idDataContactID = pCur.getColumnIndex(DataProjection[4]);
			idDisplayNamePrimary = pCur.getColumnIndex(DataProjection[5]);
		}
		
		// The group fields are instance fields and still hold values from the previous run, so
		// they are reset before the first row.
		ClearStats(PhoneNumbers, PhoneNumbersExists);
		try
		{
		while (pCur != null && pCur.moveToNext())
		{			
			//1) Compare tokens, if differ
			//2)A:Add to "merge" batch: add phone number, edit name
			//2)B:Add to Contact Merge batch
			if (!pCur.isLast())
			{
				//Rows without a name are skipped
				if ((CurrentContactName = pCur.getString(idDisplayNamePrimary)) == null)
					continue;
				
				//Peek at the name of the next row
				pCur.moveToNext();
				if ((NextContactName = pCur.getString(idDisplayNamePrimary)) == null)
					NextContactName = "";
				// The next row is only read for its name, so the cursor moves back to read the
				// data of the current row.
				pCur.moveToPrevious(); //Move to current
			}
			else
			{
				CurrentContactName = pCur.getString(idDisplayNamePrimary);
				// On the last row the empty next name forces the final group to be processed.
				NextContactName = "";
			}
			
			//Check number
			if (pCur.getString(idDataMimeType).contentEquals(Phone.CONTENT_ITEM_TYPE))
			{						
				PhoneNumbers.add(pCur.getString(idPhoneNumber));					
				NativeRawID = pCur.getString(idPhoneRawContactId);
				NativeId = pCur.getString(idDataContactID);
			}
			else if (pCur.getString(idDataMimeType).contentEquals(MimeType))
			{						
				// Enriched rows keep the number in DATA3; native phone rows keep it in DATA1.
				PhoneNumbersExists.add(pCur.getString(idData3));					
				CustomRawID = pCur.getString(idPhoneRawContactId);
				CustomId = pCur.getString(idDataContactID);	
			}				
			
			//Check if next is different name, in this case if no phone number found for both raw IDs, clean reset as it is possible there is no phone number
			if (!NextContactName.contentEquals(CurrentContactName))
			{					
				// A name whose rows were all skipped or of neither type has nothing to compare, so
				// the group is dropped.
				if (NativeRawID == null && CustomRawID == null) //Only if both null and NextContact is not equal continue
				{
					ClearStats(PhoneNumbers, PhoneNumbersExists);
					continue;
				}					
				
				//Pack Numbers
				HashSet<String> hs = new HashSet<String>();
				// Removes duplicate numbers. The same number may appear on several native raw
				// contacts with this name.
				hs.addAll(PhoneNumbers); 
				PhoneNumbers.clear();
				PhoneNumbers.addAll(hs);
				
				//Clear lists
				NumbersToAdd.clear();
				NumbersToRemove.clear();
				
				//Enriched numbers that no longer exist
				for (String number:PhoneNumbersExists)
				{
					if (!PhoneNumbers.contains(number))
					{
						NumbersToRemove.add(number);
					}
				}
				//Numbers that are not enriched yet
				for (String number:PhoneNumbers)
				{
					if (!PhoneNumbersExists.contains(number))
						NumbersToAdd.add(number);
				}					
				
				//Check if a batch is full or flush out
				if (2 + NumbersToAdd.size() + NumbersToRemove.size() + operationList.size() > 480)
				{
					checkBlock();
					// A failed batch stops the remaining groups. They are handled on the next
					// Update.
					if (!ApplyBatch(operationList))
						break;
				}//endif
				
				//Add/Remove phone numbers
				if ((NumbersToAdd.size() != 0) || (NumbersToRemove.size()!=0))
				{
					// No enriched rows exist for this name yet, so a new raw contact is created
					// under the app account with a name and one enriched row per number.
					if ((PhoneNumbersExists.size() == 0) && (CustomRawID == null))
					{					
						//Build operations to add: base + raw 
						//Create base
						ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);															

						builder.withValue(RawContacts.ACCOUNT_NAME, accounts[0].name);
						builder.withValue(RawContacts.ACCOUNT_TYPE, accounts[0].type);
						operationList.add(builder.build());	
						// Index inside operationList that the following inserts refer back to; it
						// is only valid inside the same applyBatch.
						int indexBaseRC = operationList.size()-1;
						
						//Name
						builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
						builder.withValueBackReference(StructuredName.RAW_CONTACT_ID,indexBaseRC);
						builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
						builder.withValue(StructuredName.DISPLAY_NAME, CurrentContactName);
						operationList.add(builder.build());
						
						for (String phn:PhoneNumbers)
						{
							builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
							builder.withValueBackReference(Data.RAW_CONTACT_ID,indexBaseRC);
							builder.withValue(Data.MIMETYPE, MimeType);
							
							//Save the app name via DATA2
							builder.withValue(Phone.DATA2, AppName);
							builder.withValue(Phone.DATA3, phn);
							builder.withValue(Phone.DATA1, phn);								
							operationList.add(builder.build());
						}
					}
					else							
					{
						//Add new numbers to the existing custom contact
						for (String phn:NumbersToAdd)
						{								
							contentValues.clear();
							contentValues.put(Data.RAW_CONTACT_ID, CustomRawID);
							contentValues.put(Data.MIMETYPE, MimeType);
							
							//Save the app name via DATA2
							contentValues.put(Phone.DATA2, AppName);
							contentValues.put(Phone.DATA3, phn); 								
							contentValues.put(Phone.DATA1, phn);
							ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
							builder.withValues(contentValues);
							operationList.add(builder.build());
						}
						
						//Remove old phone number
						for (String phn:NumbersToRemove)
						{								
							ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(Data.CONTENT_URI);
							// DATA2 equal to the app name and the custom contact id limit the
							// delete to this app's rows of this contact.
							builder.withSelection("("+Data.DATA1+" = ? OR "+Phone.DATA3+" = ?) "+
									"AND "+Phone.DATA2 + " = ? AND "+Data.CONTACT_ID+" = ?",
									new String[] {String.valueOf(phn), String.valueOf(phn), AppName, String.valueOf(CustomId)});
							operationList.add(builder.build());
						}
						
						//Delete if there are no phone number to enrich anymore
						if (PhoneNumbers.size() == 0)
						{
							//Just this contact
							ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(RawContacts.CONTENT_URI);
							// With no native numbers left, the whole custom raw contact is
							// removed.
							builder.withSelection(RawContacts._ID+" = ?", new String[] {String.valueOf(CustomRawID)});
							operationList.add(builder.build());
						}
						
					}	
				}
				else
				{
					//Aggregation rules
					if ((NativeRawID == null) || //No Raw ID 
							(CustomRawID==null) || //No Custom ID
							(CustomId.contentEquals(NativeId))) //Same Contact, nothing to do
					{
						ClearStats(PhoneNumbers, PhoneNumbersExists);						
						continue;
					}
					
					contentValues.clear();

					contentValues.put(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
					contentValues.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, NativeRawID);
					contentValues.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, CustomRawID);
					ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI);
					builder.withValues(contentValues);
					operationList.add(builder.build());
				}
				
				ClearStats(PhoneNumbers, PhoneNumbersExists);
			}			
		}
		
		if (operationList.size() > 0)
		{
			checkBlock();
			ApplyBatch(operationList);
		}
		
		}
		finally
		{
			//Clean up
			if (pCur != null)
				pCur.close();
		}
	}
	
	private void ClearStats(ArrayList<String> PhoneNumbers, ArrayList<String> PhoneNumbersExists)
	{
		NativeId = null;
		CustomId = null;
		NativeRawID = null;
		CustomRawID = null;
		CurrentContactName = null;
		NextContactName = null;
		PhoneNumbers.clear();
		PhoneNumbersExists.clear();
	}
	
	/**
	 * The list is cleared on success and on failure, so failed operations are not retried within
	 * this run. Returns false when applyBatch throws.
	 */
	private boolean ApplyBatch(ArrayList<ContentProviderOperation> operationList)
	{
		
		try
		{
	        mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
	        operationList.clear();
	        return true;
        }
        catch (Exception e)
        {
        	Log.d("enrich thrd", "Batch process failed");
	        operationList.clear();        	
	        return false;
        }
	}
}
