/*
 * Builds SMS conversation lists. It asks the SMS storage for all messages, groups them on a
 * background thread by the number in each message's mBnr, attaches a matching phone or VoIP
 * contact to each group, and hands the sorted list to each waiting listener. A small state machine
 * guarded by the listenerRequests lock lets concurrent callers share one fetch: the first Refresh
 * or Get call starts it, and later ones just queue. ISmsStorageFetchSmsResult moves the state to
 * grouping and launches mGrouper. When mGrouper ends it sets resolved and calls replyToAll, which
 * answers and clears the queue and goes back to idle.
 */
package solredor.MobileVoip.controls;

import solredor.MobileVoip.controls.SmsStorage.Sms;
import solredor.MobileVoip.logging.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import shared.Data.ContactData;
import shared.MobileVoip.ISmsStorage;
import shared.MobileVoip.PhoneAddress;

public class SmsThreads implements ISmsStorage
{
    /**
     * Steps of one resolve cycle: idle until a caller asks, fetching while storage is queried,
     * grouping while mGrouper runs, and resolved once lastConversations holds the new list. Every
     * transition happens while listenerRequests is held.
     */
    enum ResolveState
    {
        idle,
        fetching,
        grouping,
        resolved
    }
    
    /**
     * A queued caller waiting for the current cycle; reference is handed back unchanged to the
     * listener.
     */
    class ResolveRequest
    {
        public Object reference;
        public SmsThreadsListener listener;
        public PhoneAddress filter;
        
        public ResolveRequest(Object reference, SmsThreadsListener listener)
        {
            this.reference = reference;
            this.listener = listener;
            this.filter = null;
        }
        
        public ResolveRequest(Object reference, SmsThreadsListener listener, PhoneAddress filter)
        {
            this.reference = reference;
            this.listener = listener;
            this.filter = filter;
        }
    }
    
    public interface SmsThreadsListener
    {
        /**
         * Called once per queued request from replyToAll, on the grouping thread while
         * listenerRequests is held. success is true in every call made here, and conversations is
         * the shared lastConversations list itself.
         */
        public void OnSmsThreadsResolved(Object reference, boolean success, ArrayList<Conversation> conversations);
    }
    
    /**
     * Messages that share a number, kept sorted oldest first so getLastSms is the newest. Reading
     * the last message throws on an empty list, which cannot happen for conversations built by
     * mGrouper because each group starts with a message.
     */
    public static class Conversation 
    {
        private ArrayList<SmsStorage.Sms> messages = new ArrayList<SmsStorage.Sms>();
        private ContactData match = null;
        
        public Conversation(PhoneAddress phoneAddress, ContactData match)
        {
            this.match = match;
        }
        
        public Conversation(PhoneAddress phoneAddress)
        {
            this.match = null;
        }
        
        /**
         * Prefers the matched contact's name; with no match it falls back to the original number
         * form of the newest message's mBnr.
         */
        public String getContactDescriptor()
        {
            if (HasMatch())
            {
                return match.getName();
            }
            
            return getLastSms().mBnr.GetOriginalNumber(); 
        }
        
        /**
         * Decided only by the newest message's mBnr, so earlier messages that joined the group by
         * a suffix match play no part.
         */
        public boolean matches(PhoneAddress address)
        {
            return this.getLastSms().mBnr.match(address);
        }
        
        public void AddMessages(ArrayList<SmsStorage.Sms> sms)
        {
            messages.addAll(sms);
            // Re-sorts the whole list after each append, so batches added in any order still end
            // oldest first; ties on mDate keep insertion order because Collections.sort is stable.
            Collections.sort(messages, new Comparator<Sms>() {

                @Override
                public int compare(Sms object1, Sms object2) {
                    return object1.mDate.compareTo(object2.mDate);
                }
            });
        }
        
        public SmsStorage.Sms getLastSms()
        {
            return messages.get(messages.size() - 1);
        }
        
        public boolean HasMatch()
        {
            return match != null;
        }
        
        public ContactData GetMatch()
        {
            return match;
        }
        
        public ArrayList<SmsStorage.Sms> GetMessages()
        {
            return messages;
        }
    }
    
    private ResolveState resolveState = ResolveState.idle;
    /**
     * Also serves as the lock guarding resolveState, fetchedSmsArrayList and lastConversations,
     * which are shared between caller threads, the storage callback and the grouping thread.
     */
    private final ArrayList<ResolveRequest> listenerRequests = new ArrayList<ResolveRequest>();
    /**
     * Scratch map used only by mGrouper and rebuilt from empty on each run; each key is the mBnr
     * of the first message seen for that number.
     */
    private HashMap<PhoneAddress, ArrayList<Sms>> groupedSms = new HashMap<PhoneAddress, ArrayList<Sms>>();
    private ArrayList<Sms> fetchedSmsArrayList;   
    private ArrayList<Conversation> lastConversations;
    
    private Runnable mGrouper = new Runnable()
    {            
        // Returns the first entry, in HashMap iteration order, whose key either compares equal to
        // nr or suffix-matches it. A suffix match needs both numbers longer than 4 characters,
        // with one ending in the other; for example "612345678" joins a group keyed "31612345678".
        private Map.Entry<PhoneAddress, ArrayList<Sms>> getMessages(String nr)
        {
            for (Map.Entry<PhoneAddress, ArrayList<Sms>> entry : groupedSms.entrySet())
            {
                int compareResult = entry.getKey().compareTo(nr);
                if (compareResult == 0)
                {
                    return entry; // exact match
                }

                if (nr.length() > 4 && entry.getKey().GetNumber().length() > 4 && (nr.endsWith(entry.getKey().GetNumber()) || entry.getKey().GetNumber().endsWith(nr)))
                {
                    return entry;
                }
            }
            
            return null;
        }
        
        @Override
        public void run() 
        {           
            ArrayList<Conversation> conversations = new ArrayList<SmsThreads.Conversation>();
            
            Log.d("SMSTHREAD", "[" + getClass().getName() + "] run() -> resolveState: " + String.valueOf(resolveState) + ", fetchedSmsArrayList size: " + fetchedSmsArrayList.size());
            ArrayList<Sms> localFetchedSmsArrayList;
            synchronized (listenerRequests)
            {
                // Only the reference is read under the lock. A new fetch result is stored only
                // while the state is fetching, so the list cannot be replaced during grouping.
                localFetchedSmsArrayList = fetchedSmsArrayList;
            }
            
            // A null list skips grouping, and listeners get an empty conversation list.
            if (localFetchedSmsArrayList != null)
            {
                ArrayList<ContactData> cachedContacts = new ArrayList<ContactData>();
                // Contacts from both sources are loaded once per run into one list, so findMatch
                // can scan them for every group without reloading.
                mPhoneDataControl.loadPhoneContacts(cachedContacts, "", false);
                mPhoneDataControl.loadVoipContacts(cachedContacts, "", false);
                
                groupedSms.clear();
                for (Sms sms : localFetchedSmsArrayList)
                {
                    // A failure on one message is logged and drops only that message; the rest are
                    // still grouped.
                    try
                    {
                        Map.Entry<PhoneAddress, ArrayList<Sms>> entry = getMessages(sms.mBnr.GetNumber());

                        ArrayList<Sms> messages;
                        if (entry == null)
                        {
                            messages = new ArrayList<SmsStorage.Sms>();
                            // The first message for a new number supplies the map key, so later
                            // suffix-matched messages share its PhoneAddress.
                            groupedSms.put(sms.mBnr, messages);
                        }
                        else
                        {
                            messages = entry.getValue();
                        }
                        messages.add(sms);                    
                    }
                    catch (Exception e)
                    {
                        Log.wtf("mobilevoip", e);
                    }
                }
                
                for (Map.Entry<PhoneAddress, ArrayList<Sms>> entry : groupedSms.entrySet())
                {
                    Conversation conversation = new Conversation(entry.getKey(), findMatch(entry.getKey().GetNumber(), cachedContacts));
                    conversation.AddMessages(entry.getValue());
                    conversations.add(conversation);
                }
                
                // Newest conversation first: the last messages are compared in reverse, so a
                // thread last active yesterday sorts ahead of one last active a week ago.
                Collections.sort(conversations, new Comparator<Conversation>() {

                    @Override
                    public int compare(Conversation object1, Conversation object2) {
                        return object2.getLastSms().mDate.compareTo(object1.getLastSms().mDate);
                    }
                });
            }
            // Publishing, replying and the reset to idle all happen in one lock hold. A caller
            // blocked on the lock meanwhile finds idle, or fetching if a listener restarted, so
            // only code running inside a listener callback sees resolved.
            synchronized (listenerRequests)
            {
                Log.d("SMSTHREAD", "[" + getClass().getName() + "] run() -> resolveState: " + String.valueOf(resolveState) + ", ** UPDATE lastConversations **");
                lastConversations = conversations;
                resolveState = ResolveState.resolved;                
                replyToAll();
            }
        }
        
        // An exact match against a trimmed contact number is preferred to a suffix match, where
        // both numbers must be longer than 4 characters. Within each set, HashSet iteration order
        // picks the contact. Returns null when nothing fits, which leaves the conversation without
        // a contact.
        private ContactData findMatch(String sNumber, ArrayList<ContactData> cachedContacts)
        {
            HashSet<ContactData> endMatchedContacts = new HashSet<ContactData>();
            HashSet<ContactData> fullMatchedContacts = new HashSet<ContactData>();
            
            for (ContactData contact : cachedContacts)
            {
                for (String nr : contact.getPhoneNumbers())
                {
                    String trimmedNr = PhoneAddress.getTrimmedPhoneNumber(nr);
                    if (sNumber.contentEquals(trimmedNr))
                    {
                        fullMatchedContacts.add(contact);
                    }
                    else if (trimmedNr.length() > 4 && sNumber.length() > 4 && (trimmedNr.endsWith(sNumber) || sNumber.endsWith(trimmedNr)))
                    {
                        endMatchedContacts.add(contact);
                    }
                }                
            }
            
            if (fullMatchedContacts.size() > 0)
            {
                return fullMatchedContacts.iterator().next();
            }
            
            if (endMatchedContacts.size() > 0)
            {
                return endMatchedContacts.iterator().next();
            }
            
            return null;
        }
    };
    
    /**
     * Refers to the latest grouping thread; a new one is created for each accepted fetch result.
     */
    private Thread mThread = null; 
    
    AppPhoneDataControl mPhoneDataControl;
    
    public SmsThreads(AppPhoneDataControl phoneDataControl)
    {
        mPhoneDataControl = phoneDataControl;
    }
    
    /**
     * Runs inside the lock already held by mGrouper. Java monitors are reentrant, so a listener
     * may call Refresh or Get from its callback without blocking.
     */
    private void replyToAll()
    {
        Log.d("SMSTHREAD", "[" + getClass().getName() + "] replyToAll()");
        synchronized (listenerRequests)
        {
            // Each queued request is answered once and then dropped; one a listener queues from its
            // callback stays for the run that it starts.
            ArrayList<ResolveRequest> requests = new ArrayList<ResolveRequest>(listenerRequests);
            listenerRequests.clear();
            for (ResolveRequest req : requests)
            {
                req.listener.OnSmsThreadsResolved(req.reference, true, lastConversations);
            }
        }
        
        // Back to idle, so the next Refresh or Get call starts a new fetch, unless a listener has
        // started one already.
        if (resolveState == ResolveState.resolved) resolveState = ResolveState.idle;
    }
    
    /**
     * Always queues the listener. From idle or resolved it first starts a fetch, then falls
     * through into the queueing case; while a cycle runs, the caller joins it and gets that
     * fetch's result.
     */
    public void RefreshConversations(Object reference, SmsThreadsListener listener) 
    {
        Log.d("SMSTHREAD", "[" + getClass().getName() + "] RefreshConversations() -> resolveState: " + resolveState);
        synchronized (listenerRequests)
        {
            switch (resolveState)
            {
            case resolved:
            case idle:
                resolveState = ResolveState.fetching;
                startFetching();
                
            case grouping:
            case fetching:
                listenerRequests.add(new ResolveRequest(reference, listener));
                break;
            }
        }
    }
    
    /**
     * In resolved state the list is returned directly and the listener is not queued. Otherwise
     * the listener is queued, idle starts a fetch by the same fall-through, and null is returned,
     * so the caller must wait for the callback. With filters, null is also returned when no
     * conversation's newest number matches.
     */
    public ArrayList<Conversation> GetConversations(Object reference, SmsThreadsListener listener, ArrayList<PhoneAddress> filters) 
    {
        Log.d("SMSTHREAD", "[" + getClass().getName() + "] GetConversations() -> resolveState: " + resolveState);
        synchronized (listenerRequests)
        {
            switch (resolveState)
            {
            case idle:
                resolveState = ResolveState.fetching;
                startFetching();
                
            case grouping:
            case fetching:
                listenerRequests.add(new ResolveRequest(reference, listener));
                break;
                
            case resolved:
                if (filters == null)
                {
                    return lastConversations;
                }
                else
                {
                    ArrayList<Conversation> arr = null;
                    for (Conversation conv : lastConversations)
                    {
                        for (PhoneAddress filter : filters)
                        {
                            if (conv.matches(filter))
                            {
                                if (arr == null)
                                {
                                    arr = new ArrayList<SmsThreads.Conversation>();
                                }
                                
                                arr.add(conv);
                            }
                        }
                    }
                    
                    return arr;
                }
            }
        }
        
        return null;
    }
    
    public ArrayList<Conversation> GetConversations(Object reference, SmsThreadsListener listener, PhoneAddress filter) 
    {
        // filter is dereferenced for the log, so it must not be null.
        Log.d("SMSTHREAD", "[" + getClass().getName() + "] GetConversations() -> filter: " + filter.toString());
        ArrayList<PhoneAddress> phoneAddresses = new ArrayList<PhoneAddress>();
        phoneAddresses.add(filter);
        return GetConversations(reference, listener, phoneAddresses);
    }
    
    public ArrayList<Conversation> GetConversations(Object reference, SmsThreadsListener listener) 
    {
        // The cast selects the list overload; a null list means no filtering.
        return GetConversations(reference, listener,  (ArrayList<PhoneAddress>)null);
    }
    
    private void startFetching()
    {
        Log.d("SMSTHREAD", "[" + getClass().getName() + "] startFetching()");
        // Passes this object as the callback target with a null reference; the result handler
        // ignores the reference and acts on the state alone.
        mPhoneDataControl.getSmsStorage().getAllSmsMessages(null, this);
    }
    
    @Override
    public void ISmsStorageFetchSmsResult(Object reference, ArrayList<Sms> smsArrayList) 
    {        
        Log.d("SMSTHREAD", "[" + getClass().getName() + "] ISmsStorageFetchSmsResult() -> resolveState: " + resolveState + ", smsArrayList size: " + smsArrayList.size());
        synchronized (listenerRequests)
        {
            // Only a result arriving while fetching is used; in any other state it is dropped, so
            // an extra result cannot start a second grouping thread.
            switch (resolveState)
            {
            case fetching:
                resolveState = ResolveState.grouping;
                fetchedSmsArrayList = smsArrayList;
                // Grouping and contact lookup run on a new thread so this callback returns at
                // once; listeners are therefore called on that thread.
                mThread = new Thread(mGrouper);        
                mThread.start();
                break;
            }                
        }        
    }
    
    @Override
    public void ISmsStorageUpdateSmsResult(Object reference, boolean result) 
    {        
    }
    
    @Override
    public void ISmsStorageInsertSmsResult(Object reference, boolean result, long insertedId) 
    {        
    }

    @Override
    public void ISmsStorageFetchBnrSmsResult(Object reference, ArrayList<Sms> smsArrayList) 
    {        
    }

    @Override
    public void ISmsStorageDeleteSmsResult(Object reference, int deleteCount) 
    {        
    }
}
