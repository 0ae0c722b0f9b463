package phone;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's Google Play services SMS retriever, which Robolectric has none of (not
 * Play services' code): a Robolectric shadow of SmsRetriever.getClient whose client starts the
 * retriever at once, as the phone does, and does nothing more: it delivers no SMS. An SMS reaches
 * the app only through the phone's broadcast SmsRetriever.SMS_RETRIEVED_ACTION (the text in
 * EXTRA_SMS_MESSAGE), which a test sends.
 */
@Implements(SmsRetriever.class)
public class ShadowSmsRetriever
{
   @Implementation
   protected static SmsRetrieverClient getClient(Context context)
   {
      return new Client(context);
   }

   @Implementation
   protected static SmsRetrieverClient getClient(Activity activity)
   {
      return new Client(activity);
   }

   /** The retriever's client: starting it succeeds. */
   private static final class Client extends SmsRetrieverClient
   {
      Client(Context context)
      {
         super(context);
      }

      @Override
      public Task<Void> startSmsRetriever()
      {
         return Tasks.forResult(null);
      }

      @Override
      public Task<Void> startSmsUserConsent(String senderPhoneNumber)
      {
         return Tasks.forResult(null);
      }
   }
}
