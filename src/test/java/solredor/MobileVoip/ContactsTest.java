/*
 * Robolectric tests that drive MainActivity through the Contacts tab, the history tab, contact
 * details and the dialpad, and check what their lists show against contacts and calls written
 * straight into the phone's providers. putContact and logCall seed that data, and several tests
 * end by querying the provider tables themselves rather than the screen. The app loads and
 * enriches contacts and resolves calls on its own threads, so most checks run inside await, which
 * advances the main looper and sleeps in turns until a condition holds. items, names and tap read
 * and click ListView rows through their adapter, so a row need not be laid out to be read or
 * clicked.
 */
package solredor.MobileVoip;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import core.ShadowUserAccount;
import launcher.Launcher;
import phone.PhoneProviders;
import shared.Data.ContactData;
import shared.MobileVoip.CallLogResolver;
import solredor.MobileVoip.NonWidgets.ContactFilterAction;
import solredor.MobileVoip.NonWidgets.ContactPhone;
import solredor.MobileVoip.controls.PhoneDataControl;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contacts tab, call history, contact details, contact enrichment and the dialer's predictive list. */
public class ContactsTest extends AppRun
{
   /**
    * Fixture numbers; Bruno has two so that details, history and the dialer can be checked for a
    * contact with several numbers.
    */
   private static final String ANNA = "+41 44 668 18 00";
   private static final String BRUNO_HOME = "+49 30 1234567";
   private static final String BRUNO_MOBILE = "+49 151 2345678";
   private static final String CARLA = "+34 91 123 45 67";

   /** The three contacts on the phone; Anna is a favourite. */
   private static void putThreeContacts() throws Exception
   {
      // Starred, so Anna is the contact listed twice on the Contacts tab and the only one under
      // the Favorites filter.
      putContact("Anna Berg", true, ANNA);
      putContact("Bruno Cruz", false, BRUNO_HOME, BRUNO_MOBILE);
      putContact("Carla Diaz", false, CARLA);
   }

   /** Puts a contact on the phone as its contacts app does: a raw contact, its name and its numbers in one batch. */
   private static void putContact(String name, boolean starred, String... numbers) throws Exception
   {
      PhoneProviders.register();
      ArrayList<ContentProviderOperation> batch = new ArrayList<>();
      // A raw contact with null account type and name; the boolean becomes STARRED 1 or 0, and it
      // must stay at batch index 0 because the later rows point back to it.
      batch.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null)
            .withValue(RawContacts.ACCOUNT_NAME, null).withValue(RawContacts.STARRED, starred ? 1 : 0).build());
      // withValueBackReference(RAW_CONTACT_ID, 0) fills in the id that the batch's first insert
      // produces, so the name joins the raw contact made just above.
      batch.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
            .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
      for (String number : numbers)
      {
         // One Phone row per number, each of type mobile; Bruno's two numbers make his batch four
         // operations long.
         batch.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
               .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
      }
      // applyBatch runs all rows in one call, which is what lets the back-references resolve.
      resolver().applyBatch(ContactsContract.AUTHORITY, batch);
   }

   /** Logs an outgoing call that ended minutesAgo, as the app's CallLogger does when a call ends. */
   private static void logCall(String number, String name, int minutesAgo)
   {
      // minutesAgo * 60000L is computed as a long, e.g. 30 minutes gives a date 1 800 000 ms
      // before now; the test fails at once if the insert returns false.
      assertTrue(CallLogResolver.instance.InsertCallLogCall(new Date(System.currentTimeMillis() - minutesAgo * 60000L), CallLog.Calls.OUTGOING_TYPE,
            "MobileVOIP", number, name, 12L, 65L));
   }

   private static ContentResolver resolver()
   {
      return RuntimeEnvironment.getApplication().getContentResolver();
   }

   /** Lets the main looper and the app's own threads (contact loaders, call-log resolvers) run until done holds, 60 s at most (the contact enrichment waits 10 s or more between its passes). */
   private static void await(BooleanSupplier done) throws InterruptedException
   {
      // The condition is checked before each round; 600 rounds of 100 ms looper time make the 60 s
      // limit, while the real sleeps add about 30 s of wall time.
      for (int i = 0; i < 600 && !done.getAsBoolean(); i++)
      {
         // idleFor moves the paused main looper's clock on and runs every task that falls due,
         // including delayed ones; the real sleep gives background threads time to post their
         // results.
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
         Thread.sleep(50);
      }
      // Checked once more after the loop, so a condition met during the last round still passes
      // and only a real timeout fails.
      assertTrue("timed out", done.getAsBoolean());
   }

   /** The texts of a list's items. */
   @SuppressWarnings("unchecked")
   private static <T> List<String> items(ListView list, Function<T, String> text)
   {
      List<String> texts = new ArrayList<>();
      // A null adapter gives an empty list instead of an exception, and the adapter is read again
      // on every round, so a swapped adapter is followed.
      for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
      {
         // The cast is unchecked: if the caller's T is not the row item's class, the
         // ClassCastException is thrown inside the text function.
         texts.add(text.apply((T) list.getAdapter().getItem(i)));
      }
      return texts;
   }

   private static List<String> names(ListView list)
   {
      return items(list, (ContactData contact) -> contact.getName());
   }

   /** Taps a list's row. */
   private static void tap(ListView list, int position)
   {
      // Builds a fresh row from the adapter instead of using a laid-out child, then sends position
      // and id to the list's item click listener.
      list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
   }

   /** Opens the Contacts tab and waits for its list. */
   private static ListView contactsTab(MainActivity main) throws InterruptedException
   {
      click(main, R.id.nav_contacts);
      ListView list = main.findViewById(R.id.ListViewMultipleContact);
      // The adapter is set only once the contacts have loaded, so its presence marks a list ready
      // for reading.
      await(() -> list.getAdapter() != null);
      return list;
   }

   @Test
   public void contactsListAndSearch() throws Exception
   {
      putThreeContacts();
      MainActivity main = startFirstTime();
      ListView list = contactsTab(main);
      // All contacts, the favourite also on top
      assertEquals(Arrays.asList("Anna Berg", "Anna Berg", "Bruno Cruz", "Carla Diaz"), names(list));

      click(main, R.id.imagebuttonsearch);
      EditText search = main.findViewById(R.id.edittextsearchinput);
      search.setText("bru");
      // Filtering runs asynchronously, so the result is awaited.
      await(() -> names(list).equals(Arrays.asList("Bruno Cruz")));

      search.setText("zzz");
      TextView empty = main.findViewById(R.id.empty_contact_list);
      // A search with no match shows the empty text and hides the list; both are checked.
      await(() -> empty.getVisibility() == View.VISIBLE);
      assertEquals(main.getString(R.string.empty_search_result), empty.getText().toString());
      assertTrue(list.getVisibility() != View.VISIBLE);
      // the header keeps its search text for the next screen it shows: clear it
      search.setText("");
   }

   @Test
   public void filterPicksFavouritesOrPhoneContacts() throws Exception
   {
      putThreeContacts();
      MainActivity main = startFirstTime();
      ListView list = contactsTab(main);
      click(main, R.id.imagebuttoncontactfilter);
      // The filter dialog is the latest dialog shown, and its rows must match the resource array
      // in order.
      ListView filters = ShadowDialog.getLatestDialog().findViewById(R.id.contact_filter_list);
      assertEquals(Arrays.asList(main.getResources().getStringArray(R.array.possible_contact_filters)),
            items(filters, (ContactFilterAction filter) -> filter.getName()));

      // The row is picked by enum ordinal, which holds only while the filter rows are ordered like
      // EContactView.
      tap(filters, PhoneDataControl.EContactView.Favorites.ordinal());
      await(() -> names(list).equals(Arrays.asList("Anna Berg")));
      tap(filters, PhoneDataControl.EContactView.Phone.ordinal());
      // The Phone filter shows each contact once, with no favourite copy on top.
      await(() -> names(list).equals(Arrays.asList("Anna Berg", "Bruno Cruz", "Carla Diaz")));
   }

   @Test
   public void contactListFollowsThePhonesContacts() throws Exception
   {
      putThreeContacts();
      MainActivity main = startFirstTime();
      ListView list = contactsTab(main);
      // Added after the tab has loaded; the list must pick Dora up without being reopened.
      putContact("Dora Egli", false, "+41 31 123 45 67");
      await(() -> names(list).contains("Dora Egli"));
   }

   @Test
   public void detailsShowNumbersAndACallFromThemIsInTheHistory() throws Exception
   {
      putThreeContacts();
      holdAccount("alice", "secret", 12.5);
      MainActivity main = logOn(startFirstTime(), "alice", "secret");
      ListView list = contactsTab(main);
      // Found by name because the favourite copy on top shifts the positions.
      tap(list, names(list).indexOf("Bruno Cruz"));
      idle(1);
      assertEquals("Bruno Cruz", ((TextView) main.findViewById(R.id.ContactDetailsTextViewName)).getText().toString());
      ListView phones = main.findViewById(R.id.ListViewPhoneList);
      List<String> numbers = items(phones, (ContactPhone phone) -> phone.mPhoneNumber);
      assertEquals(2, numbers.size());
      // containsAll because the order of the numbers is not fixed.
      assertTrue(numbers.containsAll(Arrays.asList(BRUNO_HOME, BRUNO_MOBILE)));

      // a number, then VoIP; no caller ID yet: "Later"
      tap(phones, numbers.indexOf(BRUNO_MOBILE));
      // The VoIP button sits outside the phone list, so it is found from the root view.
      phones.getRootView().findViewById(R.id.fab_voip_type).performClick();
      idle(1);
      ((androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      // The activity started from main must be the call screen.
      Activity call = Launcher.follow(main);
      assertTrue(call instanceof CallActivity);
      idle(5);
      click(call, R.id.fab_end_call);
      click(main, R.id.nav_history);
      ListView history = main.findViewById(R.id.ListViewHistory);
      // The history holds one entry per number, named after its contact.
      await(() -> items(history, (PhoneDataControl.HistorySequenceCallElement element) -> element.mNumber + " " + element.mName)
            .equals(Arrays.asList(BRUNO_MOBILE + " Bruno Cruz")));
   }

   @Test
   public void theOnlyContactNamesACallToItsOwnNumberOnly() throws Exception
   {
      putContact("Greta Holm", false, "0711223344");
      holdAccount("alice", "secret", 5);
      MainActivity main = logOn(startFirstTime(), "alice", "secret");
      // The unknown number is dialled first, so Greta's call is the newer one.
      for (String number : new String[] {"0899887766", "0711223344"})
      {
         dial(main, number, R.id.fab_voip_type);
         // The caller ID prompt is not shown on every dial, so it is dismissed only when showing.
         if (ShadowDialog.getLatestDialog().isShowing())
         {
            // no caller ID yet: "Later"
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
         }
         Activity call = Launcher.follow(main);
         click(call, R.id.fab_end_call);
         // The wait lets the ended call be logged before the next dial.
         idle(3);
         Launcher.follow(call);
      }
      click(main, R.id.nav_history);
      ListView history = main.findViewById(R.id.ListViewHistory);
      // a number without a contact shows as itself
      await(() -> items(history, (PhoneDataControl.HistorySequenceCallElement element) -> element.mNumber + " " + element.mName)
            .equals(Arrays.asList("0711223344 Greta Holm", "0899887766 0899887766")));
      List<String> logged = new ArrayList<>();
      // Sorted by DATE DESC, so the rows come newest first, as in the history.
      try (Cursor rows = resolver().query(CallLog.Calls.CONTENT_URI, new String[] {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME}, null, null,
            CallLog.Calls.DATE + " DESC"))
      {
         while (rows.moveToNext())
         {
            logged.add(rows.getString(0) + " " + rows.getString(1));
         }
      }
      // For the number with no contact the phone's log holds a null cached name, while the history
      // shows the number itself in its place.
      assertEquals(Arrays.asList("0711223344 Greta Holm", "0899887766 null"), logged);
   }

   @Test
   public void historyListsCallsPerNumberAndDeletesANumbersCalls() throws Exception
   {
      putThreeContacts();
      MainActivity main = startFirstTime();
      logCall(BRUNO_HOME, "Bruno Cruz", 30);
      logCall(BRUNO_HOME, "Bruno Cruz", 20);
      // Carla's call is logged without a name and is the newest (10 minutes ago), so she comes
      // before Bruno (20 minutes ago).
      logCall(CARLA, null, 10);
      ListView history = main.findViewById(R.id.ListViewHistory);
      Function<PhoneDataControl.HistorySequenceCallElement, String> number = element -> element.mNumber;
      await(() -> items(history, number).equals(Arrays.asList(CARLA, BRUNO_HOME)));
      // a call logged without a name gets its contact's
      await(() -> items(history, (PhoneDataControl.HistorySequenceCallElement element) -> element.mName)
            .equals(Arrays.asList("Carla Diaz", "Bruno Cruz")));

      // Row 1 is Bruno; his details list both of his calls.
      tap(history, 1);
      idle(1);
      ListView calls = main.findViewById(R.id.ListViewHistoryDetailsCallsCalls);
      assertEquals(Arrays.asList(BRUNO_HOME, BRUNO_HOME), items(calls, (CallLogResolver.Call call) -> call.PhoneNumber));
      // Back to the history list so its rows can be long-pressed.
      main.onBackPressed();
      idle(1);

      // long-press: "Remove"
      history.getChildAt(1).performLongClick();
      idle(1);
      // The first item of the context dialog is the remove action.
      tap(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0);
      await(() -> items(history, number).equals(Arrays.asList(CARLA)));
      try (Cursor left = resolver().query(CallLog.Calls.CONTENT_URI, new String[] {CallLog.Calls.NUMBER}, null, null, null))
      {
         // Both of Bruno's calls are gone from the phone's call log; only Carla's one call is
         // left.
         assertEquals(1, left.getCount());
      }
   }

   @Test
   public void withoutCallLogPermissionHistoryKeepsItsOwnStore() throws Exception
   {
      MainActivity main = startFirstTime();
      // Call log permissions are denied after the app has started.
      shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
      logCall(CARLA, null, 10);
      ListView history = main.findViewById(R.id.ListViewHistory);
      await(() -> items(history, (PhoneDataControl.HistorySequenceCallElement element) -> element.mNumber).equals(Arrays.asList(CARLA)));
      try (Cursor phoneLog = resolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null))
      {
         // The call still shows in the history, yet the phone's call log holds no row.
         assertEquals(0, phoneLog.getCount());
      }

      history.getChildAt(0).performLongClick();
      idle(1);
      tap(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0);
      // Removing the only entry must still work with no phone log, leaving an empty adapter.
      await(() -> history.getAdapter().getCount() == 0);
   }

   @Test
   public void dialerOffersLastCalledThenMatchingContacts() throws Exception
   {
      putThreeContacts();
      MainActivity main = startFirstTime();
      logCall(CARLA, "Carla Diaz", 10);
      ListView history = main.findViewById(R.id.ListViewHistory);
      // The history is awaited first because the dialpad's list starts from the last called
      // number.
      await(() -> history.getAdapter() != null && history.getAdapter().getCount() == 1);
      click(main, R.id.fab_dialpad);
      ListView predictive = main.findViewById(R.id.predictive_contacts);
      // Before any key is pressed, the only offer is the last number called.
      assertEquals(Arrays.asList(CARLA), items(predictive, (ContactData contact) -> contact.getPhoneNumbers().get(0)));

      // 2-7 on the keypad: "BR" of Bruno and "AR" of Carla
      click(main, R.id.imagebutton2);
      click(main, R.id.imagebutton7);
      // Bruno comes twice, once per number, and Carla once.
      await(() -> names(predictive).equals(Arrays.asList("Bruno Cruz", "Bruno Cruz", "Carla Diaz")));
   }

   @Test
   public void enrichmentAddsTheAppsRowsToPhoneContacts() throws Exception
   {
      putThreeContacts();
      startFirstTime();
      // The app's own MIME type, read from its resources, marks the rows it adds to contacts.
      String mimeType = RuntimeEnvironment.getApplication().getString(R.string.MimeType);
      List<String> enriched = new ArrayList<>();
      await(() -> {
         enriched.clear();
         // Rows of the app's MIME type, sorted by DATA3 as strings; four are expected, one per
         // phone number.
         try (Cursor rows = resolver().query(Data.CONTENT_URI, new String[] {Phone.DATA3}, Data.MIMETYPE + " = ?", new String[] {mimeType}, Phone.DATA3))
         {
            while (rows.moveToNext())
            {
               enriched.add(rows.getString(0));
            }
         }
         return enriched.size() == 4;
      });
      // String order puts "+34" before "+41", and "+49 151" before "+49 30", since '1' sorts
      // before '3'.
      assertEquals(Arrays.asList(CARLA, ANNA, BRUNO_MOBILE, BRUNO_HOME), enriched);

      // the next pass, after a change on the phone, puts Carla's number and the app's row for it into one contact
      putContact("Dora Egli", false, "+41 31 123 45 67");
      await(() -> {
         // A TreeSet gathers the distinct CONTACT_IDs of the rows holding Carla's number.
         Set<String> contacts = new TreeSet<>();
         try (Cursor rows = resolver().query(Data.CONTENT_URI, new String[] {Data.CONTACT_ID}, Data.DATA1 + " = ?", new String[] {CARLA}, null))
         {
            while (rows.moveToNext())
            {
               contacts.add(rows.getString(0));
            }
            // The Phone row and the app's row make two rows, and one distinct id means one
            // contact.
            return rows.getCount() == 2 && contacts.size() == 1;
         }
      });
      // Carla's only number is removed on the phone: the app's rows for her go, her own contact stays
      resolver().delete(Data.CONTENT_URI, Data.MIMETYPE + " = ? AND " + Phone.NUMBER + " = ?", new String[] {Phone.CONTENT_ITEM_TYPE, CARLA});
      // The app's row keyed by the removed number must go.
      await(() -> count(Data.MIMETYPE + " = ? AND " + Phone.DATA3 + " = ?", mimeType, CARLA) == 0);
      // Carla's name row is still there, so her contact is kept.
      assertEquals(1, count(Data.MIMETYPE + " = ? AND " + StructuredName.DISPLAY_NAME + " = ?", StructuredName.CONTENT_ITEM_TYPE, "Carla Diaz"));
   }

   private static int count(String selection, String... args)
   {
      // Counts the Data rows that match; the cursor is closed before returning.
      try (Cursor rows = resolver().query(Data.CONTENT_URI, null, selection, args, null))
      {
         return rows.getCount();
      }
   }

   @Test
   public void coreGetsTheContactListAtEachLogOn() throws Exception
   {
      putThreeContacts();
      holdAccount("alice", "secret", 12.5);
      MainActivity main = logOn(startFirstTime(), "alice", "secret");
      Set<String> names = new TreeSet<>(Arrays.asList("Anna Berg", "Bruno Cruz", "Carla Diaz"));
      // Compared as sets because the order of the names is not fixed.
      await(() -> ShadowUserAccount.contactNames != null && names.equals(new TreeSet<>(Arrays.asList(ShadowUserAccount.contactNames))));
      // Reset to null so the next await sees a list delivered by the second log-on, not the first.
      ShadowUserAccount.contactNames = null;
      drawer(main, R.id.nav_logout);
      logOn(main, "alice", "secret");
      await(() -> ShadowUserAccount.contactNames != null);
      assertEquals(names, new TreeSet<>(Arrays.asList(ShadowUserAccount.contactNames)));
   }
}
