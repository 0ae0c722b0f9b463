/*
 * Robolectric tests of writing and sending an SMS from the Messages tab, and of the conversations
 * listed afterwards. A test logs on an account held in core.Core with a chosen balance and caller
 * ID, types recipients and text with write, presses send and answers dialogs with answer.
 * ShadowSms records what was sent, and the account's balance shows what was charged. send runs
 * only the pending main-thread work, so rows first sees the request state; the response state
 * appears only after idle(2). One test reaches into SmsThreads by reflection to check that a
 * refresh can be asked for again from inside a refresh's answer.
 */
package solredor.MobileVoip;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


import core.Core;
import core.ShadowSms;
import launcher.Launcher;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.controls.CommunicationControl;
import solredor.MobileVoip.controls.SmsStorage;
import solredor.MobileVoip.controls.SmsThreads;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.widgets.ContactsTextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Writing and sending an SMS from the Messages tab, and the conversations it lists. */
public class SmsTest extends AppRun
{
   @Test
   public void smsToOneRecipientAsksForACallerIdThenIsSentChargedAndListed()
   {
      MainActivity main = loggedOn(5, null);
      click(main, R.id.nav_messages);
      click(main, R.id.new_message_button);
      write(main, "Hello there", "0612345678");
      // "Hello there" is 11 characters, and 160 − 11 = 149 left in one part.
      assertEquals("149/1", text(main, R.id.layout_history_sms_textview_counter));
      send(main);
      // With no caller ID, a first dialog is answered "Later", and then a dialog asking whether to
      // continue without a caller ID is confirmed.
      assertEquals(main.getString(R.string.Global_ButtonTextLater), answer(DialogInterface.BUTTON_NEGATIVE));
      assertEquals(main.getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogTitle), title());
      answer(DialogInterface.BUTTON_POSITIVE);
      assertEquals(1, ShadowSms.sentMessages().size());
      assertEquals("0612345678", ShadowSms.sentMessages().get(0).number);
      // The text field is emptied once the message has been handed over.
      assertEquals("", text(main, R.id.layout_history_sms_edittext_text));
      until(() -> "Hello there sendRequestSuccess".equals(rows(main)));
      idle(2);
      // After the clock moves, the message's state changes from request success to response
      // success.
      until(() -> "Hello there sendResponseSuccess".equals(rows(main)));
      // One message costs 0.07: 5 − 0.07 = 4.93.
      assertEquals(4.93, Core.accounts.get("alice").balance, 0.001);

      // Switching tabs away and back reloads the conversation list.
      click(main, R.id.nav_history);
      click(main, R.id.nav_messages);
      ListView conversations = main.findViewById(R.id.ListViewHistory);
      until(() -> conversations.getCount() == 1);
      conversations.performItemClick(conversations.getAdapter().getView(0, null, conversations), 0, 0);
      until(() -> "Hello there sendResponseSuccess".equals(rows(main)));
      assertEquals("[0612345678]", recipients(main));
   }

   @Test
   public void smsToTwoRecipientsGoesToEachAndListsTwoConversations()
   {
      // With a caller ID set, send goes through without any dialog.
      MainActivity main = loggedOn(5, "+31600000001");
      click(main, R.id.nav_messages);
      click(main, R.id.new_message_button);
      write(main, "Meet at 8", "0612345678", "0687654321");
      send(main);
      assertEquals(2, ShadowSms.sentMessages().size());
      assertEquals("0687654321", ShadowSms.sentMessages().get(1).number);
      idle(2);
      // Two messages at 0.07 each: 5 − 0.14 = 4.86.
      assertEquals(4.86, Core.accounts.get("alice").balance, 0.001);
      // a refresh asked for while one is loading gets that load's list: each pass opens the tab anew
      until(() -> conversations(main) == 2);
   }

   @Test
   public void sendIsRefusedLoggedOffWithoutRecipientOrTextAndWhenTheBalanceIsTooLow()
   {
      MainActivity main = startFirstTime();
      click(main, R.id.nav_messages);
      click(main, R.id.new_message_button);
      write(main, "Hi", "0612345678");
      send(main);
      assertEquals(main.getString(R.string.AppUserControl_NotLoggedOn), dialogText());

      // 0.05 is below one message's cost of 0.07, so the core's answer below is a failure.
      holdAccount("alice", "secret", 0.05);
      Core.accounts.get("alice").callerId = "+31600000001";
      logOn(main, "alice", "secret");
      click(main, R.id.nav_messages);
      click(main, R.id.new_message_button);
      // No recipient is typed yet, so send is refused with a toast.
      write(main, "Hi");
      send(main);
      assertEquals(main.getString(R.string.HistoryDetailsSmsActivity_NoRecipient), toast());
      // The recipient is added but the text is empty, so send is refused again and nothing has
      // been sent.
      write(main, "", "0612345678");
      send(main);
      assertEquals(main.getString(R.string.HistoryDetailsSmsActivity_NoMessage), toast());
      assertEquals(0, ShadowSms.sentMessages().size());

      // The recipient typed before stays, and the text is filled, so the message goes out and is
      // only refused by the core.
      write(main, "Hi");
      send(main);
      until(() -> "Hi sendRequestSuccess".equals(rows(main)));
      idle(2);
      until(() -> "Hi sendResponseFailed".equals(rows(main)));
      // The refusal opens a dialog whose positive button offers to buy credit, and no charge is
      // booked.
      assertEquals(main.getString(R.string.LayoutSettings_ButtonTextBuyCredit),
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
      assertEquals(0.05, Core.accounts.get("alice").balance, 0.001);
   }

   @Test
   public void smsToIntentFromAnotherAppOpensTheComposeScreenFilledIn()
   {
      startFirstTime();
      Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:0612345678")).putExtra("sms_body", "See you")
            .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
      // Launcher.start opens MainActivity with the smsto number and sms_body extra, which fill in
      // the compose screen.
      MainActivity main = (MainActivity) Launcher.start(intent);
      idle(1);
      assertEquals("[0612345678]", recipients(main));
      assertEquals("See you", text(main, R.id.layout_history_sms_edittext_text));
   }

   @Test
   public void aListenerMayAskForTheConversationsAgainFromItsAnswer()
   {
      startFirstTime();
      // The private SmsThreads instance is read by reflection to call RefreshConversations
      // directly.
      SmsThreads threads = ReflectionHelpers.getField(MobileApplication.instance.mPhoneDataControl, "mSmsThreads");
      List<String> answers = new CopyOnWriteArrayList<>();
      // The second refresh is asked for from inside the first one's answer. The test passes only
      // when both answers arrive.
      threads.RefreshConversations(null, (reference, success, conversations) -> {
         answers.add("first");
         threads.RefreshConversations(null, (again, successAgain, conversationsAgain) -> answers.add("second"));
      });
      until(() -> answers.size() == 2);
   }

   /** A first start, then logged on as alice, whose account holds the balance (euros) and caller ID (or none). */
   private MainActivity loggedOn(double balance, String callerId)
   {
      MainActivity main = startFirstTime();
      holdAccount("alice", "secret", balance);
      Core.accounts.get("alice").callerId = callerId;
      return logOn(main, "alice", "secret");
   }

   /** Types the text, and each recipient followed by a comma (which makes it a token). */
   private static void write(MainActivity main, String text, String... recipients)
   {
      ContactsTextView to = main.findViewById(R.id.layout_history_sms_edittext_recipient);
      for (String recipient : recipients)
      {
         to.append(recipient);
         // The comma turns the typed number into a recipient token.
         to.append(",");
         // Lets the field turn the text into a token before the next recipient is appended.
         idle(1);
      }
      ((EditText) main.findViewById(R.id.layout_history_sms_edittext_text)).setText(text);
   }

   /** Opens the Messages tab anew; the number of conversations it lists. */
   private static int conversations(MainActivity main)
   {
      click(main, R.id.nav_history);
      click(main, R.id.nav_messages);
      return ((ListView) main.findViewById(R.id.ListViewHistory)).getCount();
   }

   private static String recipients(MainActivity main)
   {
      StringBuilder numbers = new StringBuilder();
      for (CommunicationControl.ContactNumber number : ((ContactsTextView) main.findViewById(R.id.layout_history_sms_edittext_recipient)).getObjects())
      {
         // Numbers are joined with ", " and then wrapped in brackets, such as "[0612345678]".
         numbers.append(numbers.length() == 0 ? "" : ", ").append(number.PhoneNumber);
      }
      return "[" + numbers + "]";
   }

   private static String text(MainActivity main, int id)
   {
      return ((TextView) main.findViewById(id)).getText().toString();
   }

   /** The messages a conversation's list shows, with their state. */
   private static String rows(MainActivity main)
   {
      ListView list = main.findViewById(R.id.layout_history_sms_listview_sms);
      StringBuilder rows = new StringBuilder();
      // The null checks let until poll before the list or its adapter exists, returning "".
      for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
      {
         SmsStorage.Sms sms = (SmsStorage.Sms) list.getAdapter().getItem(i);
         rows.append(i == 0 ? "" : "; ").append(sms.mSms).append(' ').append(sms.mResult);
      }
      return rows.toString();
   }

   /** Presses "send"; lets the app run, without moving the clock (the core answers a while later). */
   private static void send(MainActivity main)
   {
      assertTrue(main.findViewById(R.id.layout_history_sms_button_send).performClick());
      // Only the work already posted to the main looper runs here, so the core's delayed answer
      // has not arrived yet when send returns.
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** Presses a button of the dialog on screen; returns its label. */
   private static String answer(int button)
   {
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      String label = dialog.getButton(button).getText().toString();
      dialog.getButton(button).performClick();
      // Runs what the click posted, such as the next dialog or the actual send.
      shadowOf(Looper.getMainLooper()).idle();
      return label;
   }

   private static String title()
   {
      // alertTitle is the AppCompat dialog's title view.
      return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
   }

}
