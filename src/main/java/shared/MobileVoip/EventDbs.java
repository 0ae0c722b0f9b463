/*
 * Records application events in a SQLite table and notifies listeners of them. Add only queues an
 * event; a single AddWorker thread created by Start takes events off the queue, traces them, calls
 * the registered listeners on that thread, then inserts the row and periodically trims old rows.
 * GetEvents reads back the newest rows on the caller's thread over its own connection. Start must
 * run first: it sets the context, creates the table and starts the worker, and until then Add
 * drops events.
 */
package shared.MobileVoip;

import GarleLin.CLock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

public class EventDbs {

    /**
     * Set by the first Start and used by every GetEventDbs call.
     */
    private Context mContext;
    public static final EventDbs instance = new EventDbs();
    
    /**
     * Replaced on each Start; Stop signals whichever worker is current.
     */
    private AddWorker mAddWorker = new AddWorker();
    /**
     * Non-null while a worker is meant to run; both Start and Add test it.
     */
    private Thread mAddThread = null;

    private final String MY_DATABASE_NAME = "scydoDbs";
    private final String MY_DATABASE_TABLE = "events";

    private final ArrayList<EventsListener> mListeners = new ArrayList<EventsListener>();

    /**
     * Does nothing while a worker exists, so the context passed to later calls is ignored. The
     * table is created before the worker starts, so its first insert finds it.
     */
    public void Start(Context context) {
        if (mAddThread == null) {
            mContext = context;

            SQLiteDatabase dbs = null;
            try {
                dbs = GetEventDbs();
                dbs.execSQL("CREATE TABLE IF NOT EXISTS " + MY_DATABASE_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, whn TIMESTAMP, type INTEGER, info VARCHAR );");
            } catch (Throwable t) {
                Log.e("MobileVoip", "", t);
            } finally {
                if (dbs != null) {
                    try {
                        dbs.close();
                    } catch (Throwable t) {
                        Log.e("MobileVoip", "", t);
                    }
                }
            }

            mAddWorker = new AddWorker();
            mAddThread = new Thread(mAddWorker);
            mAddThread.start();
        }
    }

    /**
     * Returns without waiting; the worker still writes every event queued before the stop marker,
     * while Add drops new events at once because mAddThread is null.
     */
    public void Stop() {
        mAddWorker.Stop();
        mAddThread = null;
    }

    public void Add(EventType type, String info) {
        Log.d("EVENTDBS", "[EventDbs::Add] info: " + info);
        Add(new Event(type, info));
    }

    public void Add(Event event) {
        if (mAddThread != null) {
            mAddWorker.Add(event);
        }
    }

    /**
     * Opens a fresh connection each call; each caller closes the one it opened.
     */
    private SQLiteDatabase GetEventDbs() {
        return mContext.openOrCreateDatabase(MY_DATABASE_NAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
    }

    public void AddListener(EventsListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void RemoveListener(EventsListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Snapshot taken under the lock, so listeners run without holding it and may add or remove
     * listeners during their callback.
     */
    private EventsListener[] GetCurrentListeners() {
        synchronized (mListeners) {
            EventsListener[] listeners = new EventsListener[mListeners.size()];
            listeners = mListeners.toArray(listeners);
            return listeners;
        }
    }

    /**
     * Returns up to max rows, newest first, an empty list for an empty table, or null if anything
     * fails. ORDER BY and LIMIT ride along in the table argument, so they end up after FROM in the
     * generated SELECT.
     */
    public ArrayList<Event> GetEvents(int max) {
        ArrayList<Event> events = new ArrayList<Event>();
        SQLiteDatabase myDB = null;
        try {
            myDB = GetEventDbs();
            String qry = MY_DATABASE_TABLE + " ORDER BY id desc LIMIT " + Integer.toString(max) + ";";
            Cursor c = myDB.query(qry, null, null, null, null, null, null);
            int idColumn = c.getColumnIndex("id");
            int whenColumn = c.getColumnIndex("whn");
            int typeColumn = c.getColumnIndex("type");
            int infoColumn = c.getColumnIndex("info");
            if (c != null && c.moveToFirst()) {
                do {
                    int id = c.getInt(idColumn);
                    // whn holds milliseconds since the epoch, as the worker writes it from
                    // Date.getTime.
                    long when = c.getLong(whenColumn);
                    int type = c.getInt(typeColumn);
                    String info = c.getString(infoColumn);

                    events.add(new Event(id, new Date(when), type, info));
                } while (c.moveToNext());
            }
            c.close();
        }
        catch(Throwable t) {
            Log.e("MobileVoip", "", t);
            events = null;
        }
        finally {
            if(myDB != null) {
                myDB.close();
            }
        }

        return events;
    }

    /**
     * Callbacks arrive on the worker thread, before the event's row is inserted.
     */
    public static interface EventsListener
    {
        void OnEvent(Event event);
    }

    /**
     * The only writer to the table; it keeps one connection open for the life of its thread.
     */
    private class AddWorker implements Runnable
    {
        private LinkedBlockingQueue<Event> mQueue = new LinkedBlockingQueue<Event>();
        private boolean mRunning = true;
        /**
         * Sentinel recognized by reference, never by content.
         */
        public final Event mStopEvent = new Event(null, 0, null);

        public void Add(Event event) {
            // Null events never enter the queue, and once mRunning is false further events are
            // ignored.
            if (event != null && mRunning)
                mQueue.add(event);
        }

        public void Stop() {
            mQueue.add(mStopEvent);
        }

        @Override
        public void run() {
            SQLiteDatabase dbs = null;
            int insertsSinceCleanup = 0;
            try {
                dbs = GetEventDbs();

                mRunning = true;
                while (mRunning) {
                    // Blocks until an event arrives; events are handled in the order they were
                    // added.
                    Event event = mQueue.take();
                    if (event == mStopEvent) {
                        mRunning = false;
                    }
                    else {
                        // Tracing runs under the shared CLock, with unlock in finally so a failing
                        // trace cannot leave it held.
                        CLock.getInstance().myLock();
                        try {
                            Debug.Trace(this, "run - %s, %s, %s", DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(event.When), event.Type, event.Info);
                        }
                        finally {
                            CLock.getInstance().myUnlock();
                        }
                        
                        final EventsListener[] listeners = GetCurrentListeners();
                        for (EventsListener listener : listeners) {
                            listener.OnEvent(event);
                        }

                        ContentValues values = new ContentValues();
                        values.put("whn", event.When.getTime());
                        values.put("type", event.Type.getId());
                        values.put("info", event.Info);

                        long rowId;
                        // The new row's id, which the cleanup below counts back from.
                        rowId = dbs.insert(MY_DATABASE_TABLE, null, values);
						
						// Every 50 inserts, keep only the last 100 rows
						if(++insertsSinceCleanup > 50) {
							// The counter resets to 0, so this runs on every 51st insert. With
							// rowId 1000, rows with rowid below 900 are deleted and rows 900 to
							// 1000 stay, 101 rows.
							int rows = dbs.delete(MY_DATABASE_TABLE, "rowid < " + Long.toString(rowId - 100), null);
                            insertsSinceCleanup = 0;

                            CLock.getInstance().myLock();
                            try {
                                Debug.Trace(this, "run - deleting %d logs old than %d", rows, rowId - 100);
                            }
                            finally {
                                CLock.getInstance().myUnlock();
                            }
						}
                    }
                }
            }
            catch(Throwable t) {
                // An exception from a listener, the trace or the database ends the worker;
                // afterwards Add ignores events because mRunning is false.
                Log.e("MobileVoip", "", t);
                mRunning = false;
            }
            finally {
                if(dbs != null) {
                    dbs.close();
                }
            }
        }
    }

    /**
     * Id stays ID_UNKNOWN for events built in memory; only rows read back from the table carry the
     * stored id.
     */
    public class Event {
        public static final int ID_UNKNOWN = -1;

        public int Id;
        public Date When;
        public EventType Type;
        public String Info;

        /**
         * Timestamped with the current time.
         */
        public Event(EventType type, String info) {
            setValues(ID_UNKNOWN, new Date(), type, info);
        }

        /**
         * The stored int type goes through EventType.parse, so an unknown code becomes
         * Unspecified.
         */
        public Event(int id, Date when, int type, String info) {
            setValues(id, when, EventType.parse(type), info);
        }

        public Event(Date when, int type, String info) {
            setValues(ID_UNKNOWN, when, EventType.parse(type), info);
        }

        private void setValues(int id, Date when, EventType type, String info) {
            Id = id;
            When = when;
            Type = type;
            Info = info;
        }
    }

    public static enum EventType {
        /**
         * These ids are what the type column stores, so changing one changes how existing rows are
         * read.
         */
        Application(0), Connectivity(1), Phone(2), User(3), Creation(4), VoipOut(5), P2P(6), C2DM(7), VCCB(8), Unspecified(404);

        private final int id;

        EventType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Codes 0 to 8 map to their constants; anything else, including 404, gives Unspecified.
         */
        public static EventType parse(int id) {
            switch (id) {
                case 0:
                    return Application;
                case 1:
                    return Connectivity;
                case 2:
                    return Phone;
                case 3:
                    return User;
                case 4:
                    return Creation;
                case 5:
                    return VoipOut;
                case 6:
                    return P2P;
                case 7:
                    return C2DM;
                case 8:
                    return VCCB;
                default:
                    return Unspecified;
            }
        }

        /**
         * Keyed on the numeric id, so Unspecified and any other id yield "???".
         */
        public String abbriviation() {
            switch (id) {
                case 0:
                    return "APP";
                case 1:
                    return "CON";
                case 2:
                    return "PHN";
                case 3:
                    return "USR";
                case 4:
                    return "CRT";
                case 5:
                    return "VOP";
                case 6:
                    return "P2P";
                case 7:
                    return "C2D";
                case 8:
                    return "VCB";
                default:
                    return "???";
            }
        }
    }
}
