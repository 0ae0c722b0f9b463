/*
 * A process-wide singleton that loads the contact list once on a background thread and shares the
 * result. The first ContactsQuery starts the load and registers its caller. Queries made during
 * loading only register, and both of these return null. Once the list is loaded, a query gets a
 * deep copy straight away. The loader reports through IAsyncContactsSucces, which stores a copy,
 * passes it to each registered caller and empties the registry. State changes and the registry are
 * handled under the global CLock.
 */
package shared.Data;

import GarleLin.CLock;

import android.content.Context;

import java.security.InvalidParameterException;
import java.util.HashSet;
import java.util.Iterator;

import shared.Data.Private.CAsyncContactsThreadFactory;

public class CAsyncContacts implements IAsyncContacts {
	private static CAsyncContacts m_cInstance = null; 
	
	private enum EAsyncContactState {
		Idle(0),
		Loading(1),
		Loaded(2);

		private final int								id;

		EAsyncContactState(int id)						{ this.id = id; }
		public int getId()								{ return id; }
		public static EAsyncContactState parse(int id)									{
			EAsyncContactState state = null;
			switch (id) {
				case 0: 																															
					state = Idle;
					break;
				case 1: 																															
					state = Loading;
					break;
				case 2: 																															
					state = Loaded;
					break;
				default:
					throw new InvalidParameterException();
			}
			return state;
		}	
	};
	/**
	 * ContactsQuery moves this from Idle to Loading, a success moves it to Loaded, and only Reload
	 * moves it back to Idle.
	 */
	EAsyncContactState m_eAsyncContactState = EAsyncContactState.Idle;
	
	/**
	 * Callers waiting on the current load. Because it is a set, a caller that registers twice is
	 * notified once.
	 */
	private HashSet<IAsyncContacts> m_cAsyncContactItfSet = new HashSet<IAsyncContacts>();

	CAsyncContactsQueryResult m_cACQR = new CAsyncContactsQueryResult();
	
	/// Private constructor. Use Instance() to get the single instance.
	private CAsyncContacts() {
	}

	public static CAsyncContacts Instance() { 
		if(m_cInstance == null) 
			m_cInstance = new CAsyncContacts(); 
		return m_cInstance; 
	} 

	EAsyncContactState getAsyncContactState(){ return m_eAsyncContactState; };
	void setAsyncContactState(EAsyncContactState eAsyncContactState){ m_eAsyncContactState = eAsyncContactState; }
	
	public CAsyncContactsQueryResult ContactsQuery(IAsyncContacts itfAsyncContacts, Context context){
		CAsyncContactsQueryResult cACQR = null;
		CLock.getInstance().myLock();
		switch(getAsyncContactState()){
		case Idle:
			m_cACQR.Clear();
			setAsyncContactState(EAsyncContactState.Loading);
			Thread thread = new Thread(CAsyncContactsThreadFactory.CreateAsyncContactsThread(this, context));
			m_cAsyncContactItfSet.add(itfAsyncContacts);
			thread.start();
			break;
		case Loading:	
			m_cAsyncContactItfSet.add(itfAsyncContacts);			
			break;
		case Loaded:
			// Callers get a clone, so changing it never alters the cached result.
			cACQR = (CAsyncContactsQueryResult) m_cACQR.clone();
			break;			
		}
		CLock.getInstance().myUnlock();
		return cACQR;
	}

	public void Cancel(IAsyncContacts itfAsyncContacts){
		CLock.getInstance().myLock();
		m_cAsyncContactItfSet.remove(itfAsyncContacts);
		CLock.getInstance().myUnlock();
	}	

	public void Reload(Context context){
		CLock.getInstance().myLock();
		if(getAsyncContactState() == EAsyncContactState.Loaded){			
			setAsyncContactState(EAsyncContactState.Idle);
			// Starts a fresh load. The null caller is added to the set but skipped when callers
			// are notified.
			ContactsQuery(null ,context);
		}
		CLock.getInstance().myUnlock();
	}	
	
	@Override
	public void IAsyncContactsSucces(CAsyncContactsQueryResult cACQR){
		CLock.getInstance().myLock();
		setAsyncContactState(EAsyncContactState.Loaded);
		// All waiting callers receive this same stored object, not separate copies.
		m_cACQR = (CAsyncContactsQueryResult)cACQR.clone();
		Iterator<IAsyncContacts> iter = m_cAsyncContactItfSet.iterator();
		while (iter.hasNext()){
			IAsyncContacts itfAsyncContacts = iter.next();
			if(itfAsyncContacts != null)
				itfAsyncContacts.IAsyncContactsSucces(m_cACQR);
		}
		m_cAsyncContactItfSet.clear();
		CLock.getInstance().myUnlock();
	}
}
