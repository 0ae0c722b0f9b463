/*
 * Resolves a phone number to matching contacts on background threads and hands the result to a
 * receiver. ResolveContactAsync wraps the receiver and number in an AsyncResolver, starts it on
 * its own thread and records the pair in mRunningThreads. When run finishes, the resolver removes
 * itself through stopped, and Stop cancels and interrupts whatever is still recorded. Each lookup
 * reloads the phone's contacts into the shared contacts list under that list's lock, so searches
 * run one at a time however many threads exist. Exact matches on the trimmed number win; otherwise
 * numbers sharing a suffix longer than four characters are kept.
 */
package shared.MobileVoip;

import solredor.MobileVoip.NonWidgets.CManagedContactQuery;
import solredor.MobileVoip.controls.ContactsControl;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import shared.Data.ContactData;

public class ContactResolver
{
    /**
     * Single shared resolver; the private constructor keeps any other instance from being made.
     */
    public final static ContactResolver instance = new ContactResolver();
    /**
     * Scratch list refilled by every lookup, and also the lock that serializes findMatches across
     * all resolver threads.
     */
    private ArrayList<ContactData> contacts = new ArrayList<ContactData>();
    /**
     * Maps each pending request to the thread running it so Stop can reach both; guarded by
     * synchronizing on the map itself.
     */
    private final HashMap<ContactsControl.AsyncResolveRequest, Thread> mRunningThreads = new HashMap<ContactsControl.AsyncResolveRequest, Thread>();

    private ContactResolver() {
    }

    /**
     * Returns the request at once; the receiver is called later on the worker thread, and only if
     * the request was not cancelled first. The thread starts inside the lock, so its closing call
     * to stopped waits until put has finished and cannot run before it.
     */
    public ContactsControl.AsyncResolveRequest ResolveContactAsync(ContactsControl.ContactReceiver callbackReceiver, String phoneNumber) {
        final ContactsControl.AsyncResolveRequest request = new AsyncResolver(callbackReceiver, phoneNumber);
        synchronized (mRunningThreads) {
            Thread requestThread = new Thread(request);
            mRunningThreads.put(request, requestThread);
            requestThread.start();

            return request;
        }
    }

    /**
     * Called by each resolver as its last step, so finished requests do not stay in the map.
     */
    private void stopped(ContactsControl.AsyncResolveRequest asyncResolveRequest) {
        synchronized (mRunningThreads) {
            mRunningThreads.remove(asyncResolveRequest);
        }
    }

    /**
     * Cancel clears each receiver, so a thread that still completes its search delivers nothing.
     * Each entry gets its own try, so one failure does not skip the rest, and the map is cleared
     * only after the loop, which is why the loop never removes entries itself.
     */
    public void Stop() {
        synchronized (mRunningThreads) {
            Iterator<ContactsControl.AsyncResolveRequest> it = mRunningThreads.keySet().iterator();
            while (it.hasNext()) {
                try {
                    ContactsControl.AsyncResolveRequest request = it.next();
                    request.Cancel();
                    mRunningThreads.get(request).interrupt();
                }
                catch(Throwable t) {
                    Log.e("MobileVoip", "", t);
                }
            }
            mRunningThreads.clear();
        }
    }

    /**
     * Runnable request holding the receiver and number; mSync guards the receiver so Cancel from
     * another thread and the delivery check in run see one consistent value.
     */
    public class AsyncResolver implements ContactsControl.AsyncResolveRequest {
        private final Object mSync = new Object();
        private ContactsControl.ContactReceiver mContactReceiver;
        private String mPhoneNumber;

        public AsyncResolver(ContactsControl.ContactReceiver receiver, String phoneNumber) {
            mContactReceiver = receiver;
            mPhoneNumber = phoneNumber;
        }

        @Override
        public String GetPhoneNumber() {
            return mPhoneNumber;
        }

        /**
         * A null receiver is the cancelled marker that run checks before delivering.
         */
        @Override
        public void Cancel() {
            synchronized (mSync) {
                mContactReceiver = null;
            }
        }

        @Override
        public ContactsControl.ContactReceiver GetReceiver() {
            synchronized (mSync) {
                return mContactReceiver;
            }
        }

        /**
         * The receiver is read only after the search, so a Cancel during the search suppresses
         * delivery; matches may be null when nothing matched. An exception is logged and still
         * falls through to stopped, so the map entry is removed either way.
         */
        @Override
        public void run() {
            try {
                final ContactsControl.Match[] matches = findMatches(mPhoneNumber);
                final ContactsControl.ContactReceiver receiver = GetReceiver();
                if (receiver != null) {
                    receiver.ContactResolved(this, matches);
                }
            }
            catch(Throwable t) {
                Log.e("MobileVoip", "", t);
            }

            stopped(this);
            mContactReceiver = null;
        }

        /**
         * Returns full matches if there are any, else the surviving suffix matches, else null,
         * never an empty array. Example: for a trimmed search number 31612345678 and stored
         * trimmed numbers 612345678 and 12345678, neither is equal, both are longer than four and
         * are suffixes, so both are end matches; 12345678 ends the longer 612345678 and is
         * dropped, leaving 612345678.
         */
        private ContactsControl.Match[] findMatches(String phoneNumber) {
            ContactsControl.Match[] results;

            synchronized (contacts) {
                // The phone's contacts are read afresh for each lookup, so edits made since count.
                contacts.clear();
                MobileApplication.instance.mPhoneDataControl.loadPhoneContacts(contacts, null, false, null, null);
                List<ContactsControl.Match> resultMatches = null;
                final List<ContactsControl.Match> fullMatches = new ArrayList<ContactsControl.Match>();
                final List<ContactsControl.Match> endMatches = new ArrayList<ContactsControl.Match>();

                // The search number goes through the same trimming as every stored number, so the
                // comparisons below compare like with like.
                final String onlyNumericPhoneNumber = PhoneAddress.getTrimmedPhoneNumber(phoneNumber);

                final Iterator<ContactData> cIt = contacts.iterator();
                while (cIt.hasNext()) {
                    final ContactData curContact = cIt.next();
                    final Iterator<String> nIt = curContact.getPhoneNumbers().iterator();
                    while (nIt.hasNext()) {
                        String sNumber = nIt.next();
                        final String trimmedNumber = PhoneAddress.getTrimmedPhoneNumber(sNumber);

                        // Exact equality of trimmed numbers; the Match keeps both the stored
                        // number as written and its trimmed form.
                        if (onlyNumericPhoneNumber.contentEquals(trimmedNumber)) {
                            ContactsControl.Match fullMatch = new ContactsControl.Match(
                                    curContact.getId(),
                                    curContact.getName(),
                                    sNumber,
                                    trimmedNumber,
                                    CManagedContactQuery.getInstance().loadContactPhoto(curContact.getId()),
                                    curContact.getLargePicture()
                            );
                            fullMatches.add(fullMatch);

                            Debug.Trace(this, "findMatch - Full Match=%s", fullMatch);
                        }
                        else if (
                                trimmedNumber.length() > 4 &&
                                onlyNumericPhoneNumber.length() > 4 &&
                                (onlyNumericPhoneNumber.endsWith(trimmedNumber) ||
                                trimmedNumber.endsWith(onlyNumericPhoneNumber))) {
                            // Reached when both trimmed numbers are longer than four characters
                            // and either ends with the other, so a short number such as 1234 never
                            // suffix-matches; the suffix test runs in both directions.
                            ContactsControl.Match endMatch = new ContactsControl.Match(
                                    curContact.getId(),
                                    curContact.getName(),
                                    sNumber,
                                    trimmedNumber,
                                    CManagedContactQuery.getInstance().loadContactPhoto(curContact.getId()),
                                    curContact.getLargePicture());
                            endMatches.add(endMatch);
                            Debug.Trace(this, "findMatch - End Match=%s", endMatch);
                        }
                    }
                }
                // Suffix matches count only when there is no full match; a single exact hit
                // discards every suffix match.
                if (fullMatches.size() == 0 && endMatches.size() > 0) {
                    // Longest numbers first
                    Collections.sort(endMatches, new Comparator<ContactsControl.Match>() {
                        @Override
                        public int compare(ContactsControl.Match arg0, ContactsControl.Match arg1) {
                            // Descending by trimmed length, e.g. lengths 9, 8, 5; equal lengths
                            // keep their order because Collections.sort is stable.
                            return arg1.TrimmedPhoneNumber.length() - arg0.TrimmedPhoneNumber.length();
                        }
                    });
                    // Collected separately because removing from endMatches while iterating it
                    // would throw ConcurrentModificationException.
                    List<ContactsControl.Match> toDelete = new ArrayList<ContactsControl.Match>();

                    // Drop matches whose number is a suffix of a longer matching number
                    for(ContactsControl.Match m1 : endMatches) {
                        if(toDelete.contains(m1))
                            continue;

                        for(ContactsControl.Match m2 : endMatches) {
                            // Only a strictly longer number can remove m1, so identical trimmed
                            // numbers on two contacts both survive.
                            if(m1 != m2 && m1.TrimmedPhoneNumber.length() < m2.TrimmedPhoneNumber.length()) {
                                if(m2.TrimmedPhoneNumber.endsWith(m1.TrimmedPhoneNumber)) {
                                    // m1 may be added several times when several longer numbers
                                    // end with it; removeAll drops it either way.
                                    toDelete.add(m1);
                                }
                            }
                        }
                    }

                    endMatches.removeAll(toDelete);
                    resultMatches = endMatches;
                }
                else if(fullMatches.size() > 0) {
                    resultMatches = fullMatches;
                }

                if(resultMatches != null && resultMatches.size() > 0) {
                    results = new ContactsControl.Match[resultMatches.size()];
                    results = resultMatches.toArray(results);

                    // Reloads each non-null Picture by contact Id; the array holds the same Match
                    // objects as the list, so it sees the new pictures.
                    for (ContactsControl.Match match : resultMatches) {
                        if (match.Picture != null) {
                            match.Picture = CManagedContactQuery.getInstance().loadContactPhoto(match.Id);
                        }
                    }
                }
                else {
                    results = null;
                }
            }

            return results;
        }
    }
}
