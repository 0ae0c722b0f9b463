package core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import GarleLin.Sms.ISms;
import GarleLin.Sms.Sms;
import shared.MobileVoip.VCCBError;

/**
 * Stand-in for the native core libGarleLin, which the project can't have (not the real core):
 * the natives of GarleLin.Sms.Sms. It counts a text as SMS parts (GSM 7-bit: 160 characters, 153
 * a part when split; otherwise UCS-2: 70, 67 a part), "sends" it, answers later with the same
 * reference (after ANSWER_MILLIS) and charges each part with the stand-in's price to the user logged on.
 */
@Implements(Sms.class)
public class ShadowSms
{
   /** The stand-in's price of one SMS part, in the currency. */
   public static final double PRICE_PER_PART = 0.07;
   /** The stand-in sends at most this many parts in one message. */
   public static final int MAX_PARTS = 6;

   /** The GSM 03.38 default alphabet (one septet each). */
   private static final String GSM_BASIC =
         "@\u00A3$\u00A5\u00E8\u00E9\u00F9\u00EC\u00F2\u00C7\n\u00D8\u00F8\r\u00C5\u00E5"
         + "\u0394_\u03A6\u0393\u039B\u03A9\u03A0\u03A8\u03A3\u0398\u039E\u00C6\u00E6\u00DF\u00C9"
         + " !\"#\u00A4%&'()*+,-./0123456789:;<=>?"
         + "\u00A1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00C4\u00D6\u00D1\u00DC\u00A7"
         + "\u00BFabcdefghijklmnopqrstuvwxyz\u00E4\u00F6\u00F1\u00FC\u00E0";
   /** The GSM 03.38 extension table (escape + one septet: two each). */
   private static final String GSM_EXTENSION = "\f^{}\\[~]|\u20AC";

   /** A message the app asked to send. */
   public static final class Message
   {
      public final int reference;
      public final String number;
      public final String text;
      public final int parts;

      Message(int reference, String number, String text, int parts)
      {
         this.reference = reference;
         this.number = number;
         this.text = text;
         this.parts = parts;
      }
   }

   private static final List<Message> sent = new ArrayList<>();

   @Implementation
   protected boolean IsSmsAllowed()
   {
      return Core.loggedOn != null;
   }

   @Implementation
   protected int SendSms(int[] iSystemReference, String sPhoneNumber, String sText)
   {
      if (Core.loggedOn == null)
      {
         return VCCBError.callControlUserNotLoggedOn.getId();
      }
      Core.start(iSystemReference);
      final int reference = iSystemReference[0];
      int parts = new Count(sText).parts;
      final double price = parts * PRICE_PER_PART;
      if (Core.loggedOn.balance < price)
      {
         answer(reference, ISms.SmsResult.BalanceTooLow);
         return VCCBError.eNoError.getId();
      }
      sent.add(new Message(reference, sPhoneNumber, sText, parts));
      answer(reference, ISms.SmsResult.Success);
      Core.book(price);
      return VCCBError.eNoError.getId();
   }

   /** The stand-in's time from a message's request to the network's answer. */
   public static final long ANSWER_MILLIS = 1000;

   private static void answer(final int reference, final ISms.SmsResult result)
   {
      Core.later(new Runnable()
      {
         @Override
         public void run()
         {
            Core.app().SmsResult(reference, result.getId(), "");
         }
      }, ANSWER_MILLIS);
   }

   @Implementation
   protected void SmsInfo(String sText, int[] iMaxCharacterCount, int[] iCurrentPartCount, int[] iCurrentCharacterCount, int[] iVirtualCharacterCountForCurrentPartCount)
   {
      Count count = new Count(sText);
      iMaxCharacterCount[0] = MAX_PARTS * count.perPart;
      iCurrentPartCount[0] = count.parts;
      iCurrentCharacterCount[0] = count.characters;
      iVirtualCharacterCountForCurrentPartCount[0] = count.parts == 1 ? count.single : count.parts * count.perPart;
   }

   /** How a text goes into SMS parts. */
   private static final class Count
   {
      /** Characters counted as the encoding counts them (GSM extension characters count two). */
      int characters;
      /** Characters in a single-part message, and in each part of a split one. */
      final int single;
      final int perPart;
      final int parts;

      Count(String text)
      {
         if (text == null)
         {
            text = "";
         }
         boolean gsm = true;
         int septets = 0;
         for (int i = 0; i < text.length() && gsm; i++)
         {
            char c = text.charAt(i);
            if (GSM_BASIC.indexOf(c) >= 0)
            {
               septets += 1;
            }
            else if (GSM_EXTENSION.indexOf(c) >= 0)
            {
               septets += 2;
            }
            else
            {
               gsm = false;
            }
         }
         if (gsm)
         {
            characters = septets;
            single = 160;
            perPart = 153;
         }
         else
         {
            characters = text.length();
            single = 70;
            perPart = 67;
         }
         parts = characters <= single ? 1 : (characters + perPart - 1) / perPart;
      }
   }

   /** For tests: the messages sent, in order. */
   public static List<Message> sentMessages()
   {
      return Collections.unmodifiableList(sent);
   }

   @Resetter
   public static void reset()
   {
      sent.clear();
   }
}
