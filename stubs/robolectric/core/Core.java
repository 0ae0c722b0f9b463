package core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import GarleLin.CGarleLin;
import GarleLin.UserAccount.UserAccount;

/**
 * Stand-in for the native VoIP core libGarleLin, which the project can't have (not the real core):
 * the memory that the shadows of the GarleLin natives (the Shadow* classes beside this one) share.
 * It keeps what it is told (accounts, the user logged on, balance, caller IDs) and answers from that.
 * Answers go to the app later, posted to the main looper, as the core calls back after the native returns.
 */
public final class Core
{
   /** An account the core holds. Balance in euros. */
   public static final class Account
   {
      public String userName;
      public String password;
      public String email;
      public String phoneNumber;
      public int country;
      public double balance;
      /** The label (wxx product number) the account was created under; 0 when not known. */
      public int wxxProduct;
      /** The account's caller IDs and whether each is verified. */
      public final List<UserAccount.PhoneVerifyInfo> callerIds = new ArrayList<>();
      /** The caller ID shown on its calls (SetCli), or null for none. */
      public String callerId;
      public boolean callerIdRestricted;
      /** The code that the latest verification request made for each number. */
      public final Map<String, String> verificationCodes = new HashMap<>();
   }

   public static final Map<String, Account> accounts = new LinkedHashMap<>();
   /** The account logged on, or null. */
   public static Account loggedOn;
   private static int lastReference;

   private Core()
   {
   }

   /** Writes a fresh reference into ref[0] and returns 0, as the core does when it starts a request. */
   public static int start(int[] ref)
   {
      ref[0] = ++lastReference;
      return 0;
   }

   /** A fresh reference. */
   public static int newReference()
   {
      return ++lastReference;
   }

   /** Runs an answer later on the main looper. */
   public static void later(Runnable answer)
   {
      new Handler(Looper.getMainLooper()).post(answer);
   }

   /** Runs an answer on the main looper after a while (millis), as one that waits for a server's round trip. */
   public static void later(Runnable answer, long millis)
   {
      new Handler(Looper.getMainLooper()).postDelayed(answer, millis);
   }

   /** The currency of the accounts' balances (the stand-in's setting). */
   public static final String currency = "EUR";

   /**
    * Takes an amount (in the currency; negative adds) off the balance of the user logged on and, later,
    * tells the app the new balance. Does nothing when no one is logged on.
    */
   public static void book(double amount)
   {
      final Account account = loggedOn;
      if (account == null)
      {
         return;
      }
      account.balance -= amount;
      later(new Runnable()
      {
         @Override
         public void run()
         {
            app().UserAccountUserBalanceInformationString((float) account.balance, currency);
         }
      });
   }

   /** The app's side of the bridge, through which the core calls back. */
   public static CGarleLin app()
   {
      return CGarleLin.getInstance();
   }

   /** Forgets everything: a fresh core (between tests). */
   public static void reset()
   {
      accounts.clear();
      loggedOn = null;
      lastReference = 0;
      ShadowCallControl.reset();
      ShadowMedia.reset();
      ShadowPhone2PhoneControl.reset();
      ShadowLocalAccess.reset();
      ShadowSms.reset();
      ShadowPayment.reset();
      ShadowCLock.reset();
      ShadowCGarleLin.reset();
      ShadowUserAccount.reset();
      ShadowConnections.reset();
      ShadowTest.reset();
      ShadowStateRegister.reset();
      ShadowKeyValueDataMessageBuilder.reset();
   }
}
