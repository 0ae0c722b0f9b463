/*
 * Activity that shows the event history as a colored list, newest first. onCreate loads the newest
 * stored rows from EventDbs and registers itself as a listener. Each live event arrives on the
 * EventDbs worker thread and is posted through mHandler to the thread that made the Handler, where
 * it is inserted at the top of the list. onDestroy unregisters and clears the adapter and handler,
 * so callbacks arriving later are dropped.
 */
package shared.MobileVoip;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import solredor.MobileVoip.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EventLog extends ListActivity implements EventDbs.EventsListener {
    String mClientId;
    private EventArrayAdapter mListAdapter;
    /**
     * Replaced in onCreate by the list from GetEvents, which the adapter then shares; null if that
     * read failed, in which case the adapter reports zero rows.
     */
    private ArrayList<EventDbs.Event> events = new ArrayList<EventDbs.Event>();
    /**
     * Created with the activity, so posted updates run on the activity's thread.
     */
    Handler mHandler = new Handler();

    public EventLog() {
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        EditText et = new EditText(this);
        et.setSelection(et.getText().length());

        // The eventsLimit resource bounds how many stored rows are loaded.
        events = EventDbs.instance.GetEvents(getResources().getInteger(R.integer.eventsLimit));
        EventDbs.instance.AddListener(this);

        setListAdapter(mListAdapter = new EventArrayAdapter(this, MobileApplication.mR_layout_eventrow, events));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventDbs.instance.RemoveListener(this);
        mListAdapter = null;
        mHandler = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Called on the EventDbs worker thread; the local copy keeps a concurrent onDestroy from
     * nulling the handler between the check and the post.
     */
    @Override
    public void OnEvent(EventDbs.Event event) {
        Handler mHandler = this.mHandler;
        if (mHandler != null) {
            mHandler.post(new EventUpdater(event));
        }
    }

    /**
     * Applies one event on the activity's thread, skipped once onDestroy has cleared mListAdapter.
     */
    private class EventUpdater implements Runnable {
        private EventDbs.Event mEvent;

        public EventUpdater(EventDbs.Event event) {
            mEvent = event;
        }

        @Override
        public void run() {
            if (mListAdapter != null) {
                // Inserting at index 0 keeps the newest-first order that GetEvents returns.
                events.add(0, mEvent);
                mListAdapter.notifyDataSetChanged();
                getListView().invalidate();
            }
        }
    }

    /**
     * getCount and getItem read the list passed in directly, which is the activity's events list,
     * so insertions there show up after notifyDataSetChanged.
     */
    public class EventArrayAdapter extends ArrayAdapter<EventDbs.Event> {
        private TextView viewWhen;
        private TextView viewType;
        private TextView viewInfo;
        private LinearLayout linearLayoutRow;
        private int textViewResourceId;
        private List<EventDbs.Event> events;

        public EventArrayAdapter(Context context, int textViewResourceId, List<EventDbs.Event> objects) {
            super(context, textViewResourceId, objects);
            this.textViewResourceId = textViewResourceId;
            events = objects;
        }

        @Override
        public int getCount() {
            // Local copy of the field; a null list reads as empty.
            List<EventDbs.Event> events = this.events;
            return events == null ? 0 : events.size();
        }

        @Override
        public EventDbs.Event getItem(int index) {
            List<EventDbs.Event> events = this.events;
            return events == null ? null : events.get(index);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Reuses a recycled row when one is given and inflates a new one only otherwise.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(textViewResourceId, parent, false);
            }

            EventDbs.Event event = getItem(position);
            if (event != null) {
                // These view fields are overwritten on every call and hold only the row bound
                // last.
                viewWhen = (TextView) row.findViewById(MobileApplication.mR_id_event_when);
                viewType = (TextView) row.findViewById(MobileApplication.mR_id_event_type);
                viewInfo = (TextView) row.findViewById(MobileApplication.mR_id_event_info);
                linearLayoutRow = (LinearLayout) row.findViewById(MobileApplication.mR_id_event_row);

                // Phone, Creation, VoipOut and Unspecified keep black on white; C2DM and
                // Connectivity also switch the text to black.
                int bgColor = Color.BLACK;
                int txColor = Color.WHITE;

                // Row colors per event type
                switch (event.Type) {
                    case VCCB:
                        bgColor = Color.BLUE;
                        break;
                    case Application:
                        bgColor = Color.RED;
                        break;
                    case C2DM:
                        bgColor = Color.GREEN;
                        txColor = Color.BLACK;
                        break;
                    case Connectivity:
                        bgColor = Color.CYAN;
                        txColor = Color.BLACK;
                        break;
                    case User:
                        bgColor = Color.MAGENTA;
                        break;
                    case P2P:
                        bgColor = Color.DKGRAY;
                        break;
                    default:
                        break;
                }

                linearLayoutRow.setBackgroundColor(bgColor);
                // Shows only the date in medium US style, not the time of day.
                viewWhen.setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(event.When));
                viewWhen.setTextColor(txColor);
                viewType.setText(event.Type.abbriviation());
                viewType.setTextColor(txColor);
                viewInfo.setText(event.Info);
                viewInfo.setTextColor(txColor);
            }

            return row;
        }
    }
}
