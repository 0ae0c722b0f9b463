/*
 * Persists push messages through NotiboxDbsActions without blocking the caller: each public method
 * wraps its arguments in a private Runnable and hands it to mWorker. Every Runnable opens a fresh
 * NotiboxDbsActions inside the shared mNotiboxStorageSync lock, performs one query or change,
 * reports through the matching INotiboxStorage result method and closes the connection. The
 * Runnables copy the context and callback interface when they are queued, so the pair given to the
 * constructor serves all later calls. A database that fails to open is reported as an empty, zero
 * or false result rather than an exception, except for inserts, which then report nothing.
 */
package solredor.MobileVoip.controls;

import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.IUserAccount;

import android.content.Context;

import solredor.MobileVoip.logging.Log;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import shared.Data.INotiboxStorage;
import shared.Data.Private.NotiboxDbsActions;

/**
 * Every public call queues its work on the storage's worker thread and returns at once; the work
 * runs there in call order, and results come back through the INotiboxStorage callbacks on that
 * thread, not on the caller's thread.
 */
public class NotiboxStorage {	
	
	private Context mContext;
	private INotiboxStorage mNotiboxStorageItf;
	/**
	 * Shared by all runnables of this instance, so only one NotiboxDbsActions is open at a time.
	 */
	private final Object mNotiboxStorageSync = new Object();
	/** One thread runs the calls in the order they were made, e.g. a recount after an update. */
	private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

	/**
	 * Both values are handed to every Runnable created afterwards and nothing here replaces them,
	 * so one instance reports to one INotiboxStorage for its whole life.
	 */
	public NotiboxStorage(Context appContext, INotiboxStorage notiboxStorageItf) {
		mContext = appContext;
		mNotiboxStorageItf = notiboxStorageItf;
	}
	
	public void insertPushMessage(NotiboxMessage msg) {
		
		// Only the reference to msg is queued, so what gets written is the message as it stands
		// when the worker reaches it, including changes made after this call returns.
		mWorker.execute(new InsertPushMessage(mContext, mNotiboxStorageItf, msg));
	}
    
	public void updatePushMessage(NotiboxMessage msg, IUserAccount.OutboxStatus eStatus) {
		
		mWorker.execute(new UpdatePushMessage(mContext, mNotiboxStorageItf, msg, eStatus));
	}
	
	public void deletePushMessage(NotiboxMessage msg) {
		
		// Unlike update, the status id is read from msg here, on the caller's thread, when the
		// Runnable is built; a null msg throws a NullPointerException to the caller instead of
		// failing on the worker.
		mWorker.execute(new DeletePushMessage(mContext, mNotiboxStorageItf, msg));
	}
	
	public void deleteAllPushMessages() {
		
		mWorker.execute(new DeleteAllPushMessages(mContext, mNotiboxStorageItf));
	}
	
	public void getAllPushMessages(String sUsername) {
		
		mWorker.execute(new GetAllPushMessages(mContext, mNotiboxStorageItf, sUsername));
	}

	public void getNrOfUnreadPushMessages(String sUsername) {
		
		mWorker.execute(new GetNrOfUnreadPushMessages(mContext, mNotiboxStorageItf, sUsername));
	}
	
	private class GetNrOfUnreadPushMessages implements Runnable {
	
		private Context mContext;
		INotiboxStorage mNotiboxStorageItf;
		NotiboxMessage mMessage;	
		String mUsername;
	
		public GetNrOfUnreadPushMessages(Context appContext, INotiboxStorage notiboxStorageItf, String sUsername) {
			mContext = appContext;
			mNotiboxStorageItf = notiboxStorageItf;
			mUsername = sUsername;
		}
	
		@Override
		public void run() {

			synchronized (mNotiboxStorageSync)
			{
				NotiboxDbsActions notiboxDbsActions = new NotiboxDbsActions(mContext);
				if (notiboxDbsActions.Open())
				{
					int iNrOfUnreadPushMessages = notiboxDbsActions.getNrOfUnreadPushMessages(mUsername);
					mNotiboxStorageItf.INotiboxStorageNrOfUnreadPushMessagesResult(iNrOfUnreadPushMessages);
					notiboxDbsActions.Close();
				}
				else
				{
					// A database that will not open is reported as 0, the same value an empty
					// inbox gives, so the callback cannot tell the two cases apart.
					mNotiboxStorageItf.INotiboxStorageNrOfUnreadPushMessagesResult(0);		
				}
			}
		}
		
    }
	
	private class GetAllPushMessages implements Runnable {
		
		private Context mContext;
		INotiboxStorage mNotiboxStorageItf;
		NotiboxMessage mMessage;	
		String mUsername;
		
		public GetAllPushMessages(Context appContext, INotiboxStorage notiboxStorageItf, String sUsername) {
			mContext = appContext;
			mNotiboxStorageItf = notiboxStorageItf;
			mUsername = sUsername;
		}
		
		@Override
		public void run() {

			synchronized (mNotiboxStorageSync)
			{
				NotiboxDbsActions notiboxDbsActions = new NotiboxDbsActions(mContext);
				if (notiboxDbsActions.Open())
				{
					ArrayList<NotiboxMessage> arrlistNotiboxMessages = notiboxDbsActions.getAllPushMessages(mUsername);
					mNotiboxStorageItf.INotiboxStorageFetchPushMessagesResult(arrlistNotiboxMessages);
					notiboxDbsActions.Close();
				}
				else
				{
					// Open failure is signalled by null, whereas a successful query hands over
					// whatever list getAllPushMessages returned, so receivers must check for null.
					mNotiboxStorageItf.INotiboxStorageFetchPushMessagesResult(null);		
				}
			}
		}		
	}
	
	private class DeleteAllPushMessages implements Runnable {
		
		private Context mContext;
		INotiboxStorage mNotiboxStorageItf;
		
		public DeleteAllPushMessages(Context appContext, INotiboxStorage notiboxStorageItf) {
			mContext = appContext;
			mNotiboxStorageItf = notiboxStorageItf;
		}
		
		@Override
		public void run() 
		{
			synchronized (mNotiboxStorageSync)
			{
				NotiboxDbsActions notiboxDbsActions = new NotiboxDbsActions(mContext);
				if(notiboxDbsActions.Open())
				{
					try
					{
						// The deleted-row count goes straight to the callback; a Throwable from
						// the delete is logged and reported as 0 deleted, and finally still closes
						// the connection.
						int iDeletedPushMessages = notiboxDbsActions.deleteAllPushMessages();
						mNotiboxStorageItf.INotiboxStorageDeletePushMessageResult(iDeletedPushMessages);
					}
				    catch (Throwable e)
				    {
					    Log.d("NOTIBOXSTORAGE", "DeleteAllPushMessages -> Exception: ", e);
					    mNotiboxStorageItf.INotiboxStorageDeletePushMessageResult(0);			
				    }
				    finally
				    {
				    	notiboxDbsActions.Close();
				    }
				}
				else
				{
					mNotiboxStorageItf.INotiboxStorageDeletePushMessageResult(0);			
				}
			}			
		}
	}

	private class DeletePushMessage implements Runnable {
	
		private Context mContext;
		INotiboxStorage mNotiboxStorageItf;
		/**
		 * Snapshot of the message's status id, the key deletePushMessage uses; a later change to
		 * the message does not affect this deletion.
		 */
		int mStatusId;
	
		public DeletePushMessage(Context appContext, INotiboxStorage notiboxStorageItf, NotiboxMessage notiboxMessage) {
			mContext = appContext;
			mNotiboxStorageItf = notiboxStorageItf;
			mStatusId = notiboxMessage.m_MessageSatusID;
		}
		
		@Override
		public void run() 
		{
			synchronized (mNotiboxStorageSync)
			{
				NotiboxDbsActions notiboxDbsActions = new NotiboxDbsActions(mContext);
				if(notiboxDbsActions.Open())
				{
					try
					{
						int iDeletedPushMessages = notiboxDbsActions.deletePushMessage(mStatusId);
						mNotiboxStorageItf.INotiboxStorageDeletePushMessageResult(iDeletedPushMessages);
					}
				    catch (Throwable e)
				    {
					    Log.d("NOTIBOXSTORAGE", "DeletePushMessage -> Exception: ", e);
					    mNotiboxStorageItf.INotiboxStorageDeletePushMessageResult(0);			
				    }
				    finally
				    {
				    	notiboxDbsActions.Close();
				    }
				}
				else
				{
					mNotiboxStorageItf.INotiboxStorageDeletePushMessageResult(0);			
				}
			}			
		}
	}
	
	/**
	 * Here the whole body sits in one try, so any Throwable, including one from Open or Close, is
	 * only logged; the callback fires only when the database opens and insertPushMessage returns.
	 */
	private class InsertPushMessage implements Runnable {
		
		private Context mContext;
		INotiboxStorage mNotiboxStorageItf;
		NotiboxMessage mMessage;	
		
		public InsertPushMessage(Context appContext, INotiboxStorage notiboxStorageItf, NotiboxMessage notiboxMessage) {
			mContext = appContext;
			mNotiboxStorageItf = notiboxStorageItf;
			mMessage = notiboxMessage;
		}
		
		@Override
		public void run() 
		{
			synchronized (mNotiboxStorageSync) 
			{
				try
				{
					NotiboxDbsActions notiboxDbsActions = new NotiboxDbsActions(mContext);
					if(notiboxDbsActions.Open())
					{
						long lStatusId = notiboxDbsActions.insertPushMessage(mMessage);
						// Any id of -1 or below counts as failure and any id from 0 up as success,
						// e.g. -1 gives false and 0 gives true.
						mNotiboxStorageItf.INotiboxStorageInsertPushMessageResult(mMessage, (lStatusId > -1 ? true : false));
					}
					else
					{
						Log.d("NOTIBOXSTORAGE", "Unable to open Database");
					}
					
					// Close runs whether or not Open succeeded, whereas the other Runnables close
					// only after a successful Open.
					notiboxDbsActions.Close();
				}
				catch (Throwable e)
				{
					Log.d("NOTIBOXSTORAGE", "InsertPushMessage -> Exception: ", e);
				}			
			}
		}
		
    }
	
	private class UpdatePushMessage implements Runnable {
	
		private Context mContext;
		INotiboxStorage mNotiboxStorageItf;
		NotiboxMessage mMessage;	
		IUserAccount.OutboxStatus mStatus;
	
		public UpdatePushMessage(Context appContext, INotiboxStorage notiboxStorageItf, NotiboxMessage notiboxMessage, IUserAccount.OutboxStatus eStatus) {
			mContext = appContext;
			mNotiboxStorageItf = notiboxStorageItf;
			mMessage = notiboxMessage;
			mStatus = eStatus;
		}
		
		@Override
		public void run() {
			
			synchronized (mNotiboxStorageSync) {
				
				// Any negative status id is rejected before the database is opened and reported as
				// false; the id is read at run time, so it reflects the message as it is when the
				// worker gets to it.
				if (mMessage.m_MessageSatusID < 0)
				{
					mNotiboxStorageItf.INotiboxStorageUpdatePushMessageResult(false);
					return ;
				}
				
				NotiboxDbsActions notiboxDbsActions = new NotiboxDbsActions(mContext);
				if(notiboxDbsActions.Open())
				{
					try
					{
						int result = notiboxDbsActions.updatePushMessage(mMessage, mStatus);
						// Success requires exactly one affected row: a result of 0, or of 2 or
						// more, is reported as false.
						mNotiboxStorageItf.INotiboxStorageUpdatePushMessageResult(result == 1);
					}
				    catch (Throwable e)
				    {
					    Log.d("NOTIBOXSTORAGE", "UpdatePushMessage -> Exception: ", e);
					    mNotiboxStorageItf.INotiboxStorageUpdatePushMessageResult(false);			
				    }
				    finally
				    {
				    	notiboxDbsActions.Close();
				    }
				}
				else
				{
					mNotiboxStorageItf.INotiboxStorageUpdatePushMessageResult(false);			
				}
			}			
		}
	}
}
