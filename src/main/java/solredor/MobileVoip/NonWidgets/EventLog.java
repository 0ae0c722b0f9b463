package solredor.MobileVoip.NonWidgets;

import android.app.ListActivity;
import android.os.Handler;

import solredor.MobileVoip.ui.fragments.details.EventListDetailFragment;

import java.util.ArrayList;

import shared.MobileVoip.EventDbs;

/**
 * Keeps events newest first, because events from the listener go in at index 0. It registers with
 * EventDbs when constructed; the fragment that made it removes it when its view is destroyed.
 */
public class EventLog extends ListActivity implements EventDbs.EventsListener {
	private ArrayList<EventDbs.Event> events = new ArrayList<EventDbs.Event>();
    EventListDetailFragment mParent;
	Handler mHandler = new Handler();
	
	public EventLog(EventListDetailFragment Parent ) {

		mParent = Parent;
        EventDbs.instance.AddListener(this);
	}
	
	@Override
	protected void finalize() throws Throwable {
        try {
            EventDbs.instance.RemoveListener(this);
        } finally {
            super.finalize();
        }
	}


	@Override
	public void OnEvent(EventDbs.Event event)
	{
		if(mHandler != null) {
			// The Handler is bound to the thread that built this object. The list change and
			// UpdateEvents therefore run on that thread.
			mHandler.post(new EventUpdater(event));
		}
	}
	

	public ArrayList<EventDbs.Event> getEvents(int iAmount)
	{
		// Replaces the list. Events that arrive later are added to the new list.
		events = EventDbs.instance.GetEvents( iAmount );
		
		return events;
	}
	
	private class EventUpdater implements Runnable {
		private EventDbs.Event mEvent;
		
	    public EventUpdater(EventDbs.Event event)
	    {
	    	mEvent = event;
	    }
	    
	    public void run() {
	    	events.add(0, mEvent);
            mParent.UpdateEvents();
	    }
	}

}
