/*
 * Shows either the event log or the state-change log in a ListView, chosen by an EventListType
 * read from the "ListType" key of the saved state or, when there is none, the fragment arguments.
 * onCreateView builds an EventLog or StateChangeLog, asks it for 200 entries, and binds them
 * through one of two inner ArrayAdapters. Both adapters fill the same row layout with time, type
 * and info and colour each row. The type is stored as m_iValue, on pause into the arguments and on
 * save into the saved state, but read back as an index into EventListType.values(), so the two
 * numberings must match. UpdateEvents refreshes only the event list, and onDestroyView detaches
 * the EventLog from EventDbs.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.Overview.StateView;

import android.content.Context;
import android.graphics.Color;
import android.net.ParseException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import solredor.MobileVoip.NonWidgets.EventLog;
import solredor.MobileVoip.NonWidgets.StateChangeLog;
import solredor.MobileVoip.R;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.EventListType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.logging.Log;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.EventDbs;

public class EventListDetailFragment extends BaseDetailFragment
{
	private ListView					mEventRowsListView		= null;

	private StateChangeLog				mStateChanges			= null;
	private StateChangeArrayAdapter		mStateChangesArrayAdapter	= null;

	private EventLog					mEvents					= null;
	private EventArrayAdapter			mEventArrayAdapter			= null;
	/**
	 * Unknown leaves the list without an adapter, so the view stays empty.
	 */
	private EventListType						m_eListType;

	public EventListDetailFragment()
	{
		this.m_eTabFragmentType = TabFragmentType.Settings;
		this.m_eBodyFragmentType = BodyFragmentType.EventList;

		this.m_eListType = EventListType.Unknown;
	}

	public static int getLayoutIds()
	{
		return (R.layout.detail_fragment_eventlist);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The arguments are read only when there is no saved state; a saved bundle without the key
		// falls back to Unknown and never reaches the arguments.
		if (savedInstanceState == null) savedInstanceState = getArguments();

		// When no args, we use this by default:
		this.m_eListType = EventListType.Unknown;

		// Retrieve parameters from SavedStat OR from Arguments!
		if ((savedInstanceState != null) && savedInstanceState.containsKey("ListType"))
		{
			int iValue = savedInstanceState.getInt("ListType");
			// The stored int is used as an ordinal; a value outside the range of values() throws
			// ArrayIndexOutOfBoundsException.
			this.m_eListType = EventListType.values()[iValue];
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d("FAGMENT", "Creating EventListDetail Fragment");

		View view = null;

		view = inflater.inflate(getLayoutIds(), container, false);

		mEventRowsListView = (ListView) view.findViewById(R.id.ListViewEventRows);

		switch (this.m_eListType)
		{
			case Events:
			{
				// A new log is made for each view; onDestroyView removes it from the EventDbs
				// listeners.
				mEvents = new EventLog(this);

				mEventArrayAdapter = new EventArrayAdapter(	getActivity(),
														R.layout.listview_row_events_item,
														mEvents.getEvents(200));

				// Attach Adapter to list-view:

				mEventRowsListView.setAdapter(mEventArrayAdapter);

			}
				break;

			case StateChanges:
			{
				mStateChanges = new StateChangeLog();

				mStateChangesArrayAdapter = new StateChangeArrayAdapter(getActivity(),
																R.layout.listview_row_events_item,
																mStateChanges.getStateChanges(200));

				// Attach Adapter to list-view:
				mEventRowsListView.setAdapter(mStateChangesArrayAdapter);
			}
				break;

			// Unknown and any other type bind no adapter, so the list shows nothing.
			case Unknown:
			default:
		}

		return view;
	}

	/**
	 * Acts only in Events mode; in StateChanges mode mEventArrayAdapter is null and the call does
	 * nothing. The adapter keeps the list returned by getEvents, so only changes made to that same
	 * list object become visible.
	 */
	public void UpdateEvents()
	{
		if ((mEventArrayAdapter != null) && (mEventRowsListView != null))
		{
			mEventArrayAdapter.notifyDataSetChanged();

			// Redraw the list
			mEventRowsListView.invalidate();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		Bundle args = getArguments();
		if (args != null)
		{
			// Kept in the arguments so that a fragment recreated without saved state still reopens
			// the same list.
			args.putInt("ListType", this.m_eListType.m_iValue);
		}
		else
		{
			Log.w("FRAGMENT", "[" + getClass().getName() + "] >  onPause() > No bundle available!!");
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putInt("ListType", this.m_eListType.m_iValue);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// The event log made with this view stops listening with it.
		if (mEvents != null)
		{
			// mEvents is not cleared here; the next onCreateView in Events mode replaces it with a
			// new EventLog.
			EventDbs.instance.RemoveListener(mEvents);
		}
	}

	public class StateChangeArrayAdapter extends ArrayAdapter<StateView.StateChange>
	{
		private static final String		tag					= "StateChangeArrayAdapter";

		private int						textViewResourceId;
		private List<StateView.StateChange>			stateChanges;

		private TextView				viewWhen, viewType, viewInfo;

		private LinearLayout			linearLayoutRow;

		/**
		 * The cycle starts from DKGRAY, so the first group gets BLUE, then RED, MAGENTA, BLACK and
		 * DKGRAY, repeating after five groups.
		 */
		private int						lastColor				= Color.DKGRAY;
		private HashMap<String, Integer>	mapColor				= new HashMap<String, Integer>();

		@SuppressWarnings("unused")
		public String getTag()
		{
			return tag;
		}

		public StateChangeArrayAdapter(Context context, int textViewResourceId, List<StateView.StateChange> objects)
		{
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			this.stateChanges = objects;
		}

		@Override
		public int getCount()
		{
			return (this.stateChanges == null) ? 0 : this.stateChanges.size();
		}

		@Override
		public StateView.StateChange getItem(int index)
		{
			return (this.stateChanges == null) ? null : this.stateChanges.get(index);
		}

		/**
		 * Steps through a fixed cycle of five colours; since lastColor only ever holds these five,
		 * every call lands on a case.
		 */
		private int getNextColor()
		{
			switch (lastColor)
			{
				case Color.BLACK:
					lastColor = Color.DKGRAY;
					break;
				case Color.BLUE:
					lastColor = Color.RED;
					break;
				case Color.DKGRAY:
					lastColor = Color.BLUE;
					break;
				case Color.RED:
					lastColor = Color.MAGENTA;
					break;
				case Color.MAGENTA:
					lastColor = Color.BLACK;
					break;
			}

			return lastColor;
		}

		/**
		 * A group keeps the colour it first received for the adapter's lifetime. Colours follow
		 * the order in which rows are first drawn, not list order, for example groups "A", "B",
		 * "A" drawn in that order get BLUE, RED, BLUE.
		 */
		private int getColor(final String Id)
		{
			int iColor = Color.TRANSPARENT;

			if (mapColor.containsKey(Id)) iColor = mapColor.get(Id);
			else
			{
				iColor = getNextColor();
				mapColor.put(Id, iColor);
			}
			return iColor;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			// With an empty list, convertView is returned unchanged, which may be null.
			if (getCount() > 0)
			{
				if (view == null)
				{
					LayoutInflater oInflator = EventListDetailFragment.this.getLayoutInflater(null);
					view = oInflator.inflate(this.textViewResourceId, parent, false);
				}

				StateView.StateChange stateChangeInfo = getItem(position);

				if (stateChangeInfo != null)
				{
					// Views are looked up on every bind and kept in fields, which only ever hold
					// the last row bound.
					viewWhen = (TextView) view.findViewById(R.id.event_when);
					viewType = (TextView) view.findViewById(R.id.event_type);
					viewInfo = (TextView) view.findViewById(R.id.event_info);
					linearLayoutRow = (LinearLayout) view.findViewById(R.id.event_row);

					int iActiveBgColor = Color.TRANSPARENT;
					int iActiveTextColor = Color.WHITE;

					iActiveBgColor = getColor(stateChangeInfo.groupName);
					linearLayoutRow.setBackgroundColor(iActiveBgColor);

					try
					{
						// A single "s" is not zero-padded, so a time five seconds past 14:03 shows
						// as "14:03:5"; month names follow the default locale.
						SimpleDateFormat oDateFormat = new SimpleDateFormat("d MMM. yyyy HH:mm:s");
						viewWhen.setText(oDateFormat.format(stateChangeInfo.pointOfTime));
						viewWhen.setTextColor(iActiveTextColor);
						viewType.setText(stateChangeInfo.groupName);
						viewType.setTextColor(iActiveTextColor);
						viewInfo.setText(String.format(Locale.US, "%s=%s", stateChangeInfo.key, stateChangeInfo.value));
						viewInfo.setTextColor(iActiveTextColor);
					} catch (ParseException e)
					{
						throw new IllegalArgumentException();
					}
				}
			}

			return (view);
		}
	}

	public class EventArrayAdapter extends ArrayAdapter<EventDbs.Event>
	{
		private static final String tag = "EventArrayAdapter";

		private int textViewResourceId;
		private List<EventDbs.Event> events;

		private TextView viewWhen, viewType, viewInfo;

		private LinearLayout linearLayoutRow;

		public String getTag()
		{
			return tag;
		}

		public EventArrayAdapter(Context context, int textViewResourceId, List<EventDbs.Event> objects)
		{
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			this.events = objects;
		}

		@Override
		public int getCount()
		{
			return (this.events == null) ? 0 : this.events.size();
		}

		@Override
		public EventDbs.Event getItem(int index)
		{
			return (this.events == null) ? null : this.events.get(index);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (getCount() > 0)
			{
				if (view == null)
				{
					LayoutInflater oInflator = EventListDetailFragment.this.getLayoutInflater(null);
					view = oInflator.inflate(this.textViewResourceId, parent, false);
				}

				EventDbs.Event eventInfo = getItem(position);

				if (eventInfo != null)
				{
					viewWhen = (TextView) 			view.findViewById(R.id.event_when);
					viewType = (TextView) 			view.findViewById(R.id.event_type);
					viewInfo = (TextView) 			view.findViewById(R.id.event_info);
					linearLayoutRow = (LinearLayout) view.findViewById(R.id.event_row);

					// Event types not named in the switch keep white text on black.
					int iActiveBgColor = Color.BLACK;
					int iActiveTextColor = Color.WHITE;

					switch (eventInfo.Type)
					{
						case Application:
							iActiveBgColor = Color.RED;
							break;

						case P2P:
							iActiveBgColor = Color.DKGRAY;
							break;

						case VCCB:
							iActiveBgColor = Color.BLUE;
							break;

						case User:
							iActiveBgColor = Color.MAGENTA;
							break;

						case C2DM:
							iActiveBgColor = Color.GREEN;
							iActiveTextColor = Color.BLACK;
							break;

						case Connectivity:
							iActiveBgColor = Color.CYAN;
							iActiveTextColor = Color.BLACK;
							break;
					}

					linearLayoutRow.setBackgroundColor(iActiveBgColor);

					try
					{
						SimpleDateFormat oDateFormat = new SimpleDateFormat("d MMM. yyyy HH:mm:s");
						viewWhen.setText(oDateFormat.format(eventInfo.When));
						viewWhen.setTextColor(iActiveTextColor);
						// The short label for the row comes from the type's own abbriviation
						// method.
						viewType.setText(eventInfo.Type.abbriviation());
						viewType.setTextColor(iActiveTextColor);
						viewInfo.setText(eventInfo.Info);
						viewInfo.setTextColor(iActiveTextColor);
					} catch (ParseException e)
					{
						throw new IllegalArgumentException();
					}
				}
			}

			return (view);
		}
	}
}
