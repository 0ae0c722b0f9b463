package core;

import android.net.Uri;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAccount.VerificationType;
import GarleLin.VCCBException;
import shared.MobileVoip.VCCBError;
import solredor.MobileVoip.controls.UserControl.VerificationRequest.ResultCode;
import solredor.MobileVoip.providers.ProviderInfo;
import solredor.MobileVoip.providers.ProviderList;

/**
 * Stand-in for the native core libGarleLin, which the project can't have (not the real core):
 * the natives of GarleLin.UserAccount.UserAccount. It creates and logs on the accounts it holds
 * (Core.accounts), keeps each account's caller IDs and verifies them with a code per request,
 * which it writes to the log (tag GarleLinCore), as it can neither send an SMS nor call. The
 * labels it serves are the providers the app knows (ProviderList). Web pages it points to are on
 * this machine: the system property core.webBase, by default http://127.0.0.1:8080.
 */
@Implements(UserAccount.class)
public class ShadowUserAccount
{
   /** The feature AppUserControl asks IsFeatureEnabled about for mobile top-up. */
   private static final int FEATURE_MOBILE_TOP_UP = 6;
   /** Digits of a verification code. */
   private static final int CODE_DIGITS = 6;
   /** How the app finds the code in a verification SMS (group 1). */
   private static final String CODE_EXPRESSION = "(\\d{" + CODE_DIGITS + "})";

   private static final SecureRandom random = new SecureRandom();

   // The account set through SetSIPUserAccount (or read from the app's storage at start-up).
   private static String sipUserName;
   private static String sipPassword;
   private static String sipProviderName;
   private static String sipProxyHost;
   private static int sipProxyPort = -1;
   private static String sipRegistrarHost;
   private static int sipRegistrarPort = -1;

   /** Counts logons, logoffs and stops, so that a superseded logon sends no more states. */
   private static int session;
   /** References of requests the app cancelled: their answers are dropped. */
   private static final Set<Integer> cancelled = new HashSet<>();

   // What the app told and the core keeps.
   public static String[] contactNames;
   public static String[] contactNumbers;
   /** Feedback sent: user name, e-mail, issue type, text. */
   public static final List<String[]> feedback = new ArrayList<>();
   /** Notibox message status id to its outbox status. */
   public static final Map<Integer, IUserAccount.OutboxStatus> outbox = new HashMap<>();

   // ---------------------------
   // Login and account
   // ---------------------------

   @Implementation
   protected int StartLogin(String sUserName)
   {
      if (sUserName == null || sUserName.isEmpty())
      {
         return VCCBError.userAccountNoUserAccount.getId();
      }
      logOn(sUserName);
      return 0;
   }

   @Implementation
   protected int SetSIPUserAccount(String sUserName, String sPassword, String sSIPProviderName, String sProxyHost, int iProxyPort, String sRegistrarHost, int iRegistrarPort)
   {
      configure(sUserName, sPassword);
      sipProviderName = sSIPProviderName;
      sipProxyHost = sProxyHost;
      sipProxyPort = iProxyPort;
      sipRegistrarHost = sRegistrarHost;
      sipRegistrarPort = iRegistrarPort;
      store();
      return 0;
   }

   @Implementation
   protected int GetSIPUserAccount(IUserAccount.UserAccountInfo cUserAccountInfo)
   {
      cUserAccountInfo.sUserName = sipUserName != null ? sipUserName : "";
      cUserAccountInfo.sPassword = sipPassword != null ? sipPassword : "";
      cUserAccountInfo.SIPProviderName = sipProviderName != null ? sipProviderName : "";
      cUserAccountInfo.ProxyHost = sipProxyHost != null ? sipProxyHost : "";
      cUserAccountInfo.ProxyPort = sipProxyPort;
      cUserAccountInfo.RegistrarHost = sipRegistrarHost != null ? sipRegistrarHost : "";
      return 0;
   }

   @Implementation
   protected String GetCurrentUserName()
   {
      return sipUserName != null ? sipUserName : "";
   }

   /** Logs off; the account is stored again without its password, so a new start begins logged off. */
   @Implementation
   protected void LogOff()
   {
      session++;
      Core.loggedOn = null;
      sipPassword = null;
      store();
      loggedOff();
   }

   @Implementation
   protected String GetCurrency()
   {
      return Core.currency;
   }

   @Implementation
   protected int GetCurrentCountryCode()
   {
      Core.Account account = Core.loggedOn;
      return account != null && Countries.byIso(account.country) != null ? account.country : -1;
   }

   @Implementation
   protected boolean GetWxxProductNr(IUserAccount.WxxProduct cWxxProduct)
   {
      ProviderInfo label = label();
      if (label == null)
      {
         return false;
      }
      cWxxProduct.wxxProductNr = label.getWxxProductNr();
      return true;
   }

   @Implementation
   protected int GetWxxProductNumber()
   {
      ProviderInfo label = label();
      return label != null ? label.getWxxProductNr() : 0;
   }

   /** The stand-in's label offers mobile top-up, to the user logged on. */
   @Implementation
   protected boolean IsFeatureEnabled(int iFeature)
   {
      return Core.loggedOn != null && iFeature == FEATURE_MOBILE_TOP_UP;
   }

   @Implementation
   protected String GetLabelName()
   {
      ProviderInfo label = label();
      return label != null ? label.getProviderName() : "";
   }

   // ---------------------------
   // Account creation
   // ---------------------------

   /**
    * Holds the new account and answers UserAccountCreateAccountResult; a name it already holds is
    * refused (userAccountRegistrationFailedUsernameInUse). The new account becomes the one the
    * core uses, and it logs on with it.
    */
   @Implementation
   protected void CreateMVUser(int iWxxProduct, int iProduct, int iBrand, final String sUserName, final String sPassword, int iCountry, String sEmail, String sPrefixedPhoneNumber)
   {
      final int tcp = IUserAccount.ConnectionType.TCP.getId();
      final int error;
      if (sUserName == null || sUserName.isEmpty() || sPassword == null || sPassword.isEmpty())
      {
         error = VCCBError.userAccountInvalidCreateUserData.getId();
      }
      else if (Core.accounts.containsKey(sUserName))
      {
         error = VCCBError.userAccountRegistrationFailedUsernameInUse.getId();
      }
      else
      {
         error = VCCBError.eNoError.getId();
         Core.Account account = new Core.Account();
         account.userName = sUserName;
         account.password = sPassword;
         account.email = sEmail;
         account.phoneNumber = sPrefixedPhoneNumber;
         account.country = iCountry;
         account.wxxProduct = iWxxProduct;
         Core.accounts.put(sUserName, account);
      }
      Core.later(new Runnable()
      {
         @Override
         public void run()
         {
            if (error != VCCBError.eNoError.getId())
            {
               Core.app().UserAccountCreateAccountResult(tcp, false, error, 0);
               return;
            }
            Core.app().UserAccountCreateAccountResult(tcp, true, error, 0);
            configure(sUserName, sPassword);
            store();
            logOn(sUserName);
         }
      });
   }

   @Implementation
   protected int GetProviderList(int[] iSystemReference)
   {
      Core.start(iSystemReference);
      answer(iSystemReference[0], new Answer()
      {
         @Override
         void to(int reference)
         {
            List<ProviderInfo> labels = ProviderList.getInstance().getProviderList();
            int count = labels.size();
            int[] wxxProducts = new int[count];
            int[] products = new int[count];
            int[] brands = new int[count];
            String[] descriptions = new String[count];
            for (int i = 0; i < count; i++)
            {
               wxxProducts[i] = labels.get(i).getWxxProductNr();
               products[i] = labels.get(i).getProductNr();
               brands[i] = labels.get(i).getBrandNr();
               descriptions[i] = labels.get(i).getProviderName();
            }
            Core.app().UserAccountProviderListResult(reference, count, wxxProducts, products, brands, descriptions);
         }
      });
      return 0;
   }

   @Implementation
   protected void CancelGetProviderList(int iSystemReference)
   {
      cancelled.add(iSystemReference);
   }

   /** Accounts are created at once, so no code is ever waiting to be checked. */
   @Implementation
   protected int CheckVerificationCode(String sVerificationCode)
   {
      return VCCBError.userAccountCheckVerificationCodeCodeInvalid.getId();
   }

   /** Accounts are created at once, so there is no creation to send a new code for. */
   @Implementation
   protected int RequestNewVerificationCode()
   {
      return VCCBError.userAccountNoUserAccount.getId();
   }

   // ---------------------------
   // Contacts
   // ---------------------------

   @Implementation
   protected void SetContactList(String[] asContactNames, String[] asPhoneNumbers, int iCount)
   {
      contactNames = Arrays.copyOf(asContactNames, iCount);
      contactNumbers = Arrays.copyOf(asPhoneNumbers, iCount);
   }

   /** True when the number is the phone number or a verified caller ID of an account the core holds. */
   @Implementation
   protected boolean IsContactRegistered(String sPhoneNumber, IUserAccount.PhoneNumberClean cPhoneNumberClean)
   {
      int country = Core.loggedOn != null ? Core.loggedOn.country : 0;
      String number = Countries.international(sPhoneNumber, country);
      if (number == null)
      {
         return false;
      }
      for (Core.Account account : Core.accounts.values())
      {
         boolean registered = number.equals(Countries.international(account.phoneNumber, account.country));
         for (UserAccount.PhoneVerifyInfo callerId : account.callerIds)
         {
            registered |= callerId.verified && number.equals(Countries.international(callerId.phoneInfo.phoneNr, account.country));
         }
         if (registered)
         {
            cPhoneNumberClean.sPhoneNumberClean = number;
            return true;
         }
      }
      return false;
   }

   // ---------------------------
   // Urls
   // ---------------------------

   @Implementation
   protected int GetAutoLoginUrl(int[] iSystemReference)
   {
      return url(iSystemReference, "autologin", null);
   }

   @Implementation
   protected int GetMobileTopUpUrl(String sPhoneNumber, int[] iSystemReference)
   {
      return url(iSystemReference, "topup", sPhoneNumber);
   }

   @Implementation
   protected void CancelGetUrl(int iSystemReference)
   {
      cancelled.add(iSystemReference);
   }

   // ---------------------------
   // Phone numbers and caller id
   // ---------------------------

   /** The numbers become the caller IDs of the user logged on, each number once; numbers verified before stay verified. */
   @Implementation
   protected int SetPhoneNrInfo(int iCount, int[] aiPhoneNumberTypes, String[] asPhoneNumbers)
   {
      Core.Account account = Core.loggedOn;
      if (account == null)
      {
         return VCCBError.userAccountNoUserAccount.getId();
      }
      List<UserAccount.PhoneVerifyInfo> callerIds = new ArrayList<>();
      Set<String> numbers = new HashSet<>();
      for (int i = 0; i < iCount; i++)
      {
         if (!numbers.add(asPhoneNumbers[i]))
         {
            continue;
         }
         UserAccount.PhoneVerifyInfo known = callerId(account, asPhoneNumbers[i]);
         callerIds.add(new UserAccount.PhoneVerifyInfo(new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.parse(aiPhoneNumberTypes[i]), asPhoneNumbers[i]),
               known != null && known.verified));
      }
      account.callerIds.clear();
      account.callerIds.addAll(callerIds);
      listUpdated();
      return 0;
   }

   @Implementation
   protected int SetCli(String sPhoneNr, boolean bRestricted)
   {
      Core.Account account = Core.loggedOn;
      if (account == null)
      {
         return VCCBError.userAccountNoUserAccount.getId();
      }
      account.callerId = sPhoneNr == null || sPhoneNr.isEmpty() ? null : sPhoneNr;
      account.callerIdRestricted = bRestricted;
      return 0;
   }

   @Implementation
   protected UserAccount.Cli GetCallerId() throws VCCBException
   {
      Core.Account account = Core.loggedOn;
      if (account == null)
      {
         throw new VCCBException(VCCBError.userAccountNoUserAccount.getId());
      }
      if (account.callerId == null)
      {
         return null;
      }
      UserAccount.Cli cli = new UserAccount.Cli();
      cli.phoneNr = account.callerId;
      return cli;
   }

   @Implementation
   protected UserAccount.PhoneNumberInfo GetPhoneNumberInfo()
   {
      UserAccount.PhoneNumberInfo info = new UserAccount.PhoneNumberInfo();
      Core.Account account = Core.loggedOn;
      if (account != null)
      {
         for (UserAccount.PhoneVerifyInfo callerId : account.callerIds)
         {
            info.phoneVerifyInfoList.add(new UserAccount.PhoneVerifyInfo(new UserAccount.PhoneInfo(callerId.phoneInfo.phoneNrType, callerId.phoneInfo.phoneNr),
                  callerId.verified));
         }
      }
      return info;
   }

   // ---------------------------
   // Verification requests
   // ---------------------------

   @Implementation
   protected int startSmsVerificationRequest(int[] iSystemReference, final String sPhoneNumber)
   {
      Core.start(iSystemReference);
      final ResultCode refused = makeCode(sPhoneNumber, "SMS");
      answer(iSystemReference[0], new Answer()
      {
         @Override
         void to(int reference)
         {
            if (refused != null)
            {
               Core.app().UserAccountSmsVerificationRequestFailed(reference, sPhoneNumber != null ? sPhoneNumber : "", refused.getId());
            }
            else
            {
               Core.app().UserAccountSmsVerificationRequestSuccess(reference, CODE_EXPRESSION);
            }
         }
      });
      return 0;
   }

   @Implementation
   protected void cancelSmsVerificationRequest(int iSystemReference)
   {
      cancelled.add(iSystemReference);
   }

   @Implementation
   protected int startNarratorVerificationRequest(int[] iSystemReference, final String sPhoneNumber)
   {
      Core.start(iSystemReference);
      final ResultCode refused = makeCode(sPhoneNumber, "call");
      answer(iSystemReference[0], new Answer()
      {
         @Override
         void to(int reference)
         {
            if (refused != null)
            {
               Core.app().UserAccountNarratorVerificationRequestFailed(reference, sPhoneNumber != null ? sPhoneNumber : "", refused.getId());
            }
            else
            {
               Core.app().UserAccountNarratorVerificationRequestSuccess(reference);
            }
         }
      });
      return 0;
   }

   @Implementation
   protected void cancelNarratorVerificationRequest(int iSystemReference)
   {
      cancelled.add(iSystemReference);
   }

   /**
    * The code the latest request made for the number verifies it (it becomes a verified caller ID
    * of the user logged on, and the changed list follows as an answer of its own); another code
    * fails with rcValidateInvalidCode, a number without a request with rcValidateCodeNotFound.
    */
   @Implementation
   protected int startValidateVerificationRequest(int[] iSystemReference, String sPhoneNumber, String sVerificationCode)
   {
      Core.start(iSystemReference);
      final Core.Account account = Core.loggedOn;
      final ResultCode result;
      if (account == null)
      {
         result = ResultCode.rcSystemError;
      }
      else if (!account.verificationCodes.containsKey(sPhoneNumber))
      {
         result = ResultCode.rcValidateCodeNotFound;
      }
      else if (!account.verificationCodes.get(sPhoneNumber).equals(sVerificationCode))
      {
         result = ResultCode.rcValidateInvalidCode;
      }
      else
      {
         result = ResultCode.rcSuccess;
         account.verificationCodes.remove(sPhoneNumber);
         UserAccount.PhoneVerifyInfo callerId = callerId(account, sPhoneNumber);
         if (callerId == null)
         {
            callerId = new UserAccount.PhoneVerifyInfo(new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Unspecified, sPhoneNumber), false);
            account.callerIds.add(callerId);
         }
         callerId.verified = true;
      }
      answer(iSystemReference[0], new Answer()
      {
         @Override
         void to(int reference)
         {
            if (result == ResultCode.rcSuccess)
            {
               Core.app().UserAccountVerificationValidationRequestSuccess(reference);
               listUpdated();
            }
            else
            {
               Core.app().UserAccountVerificationValidationRequestFailed(reference, result.getId());
            }
         }
      });
      return 0;
   }

   @Implementation
   protected void cancelValidateVerificationRequest(int iSystemReference)
   {
      cancelled.add(iSystemReference);
   }

   /** Auto verification needs a line the phone calls; the stand-in has no phone line. */
   @Implementation
   protected int startAutoVerificationRequest(int[] iSystemReference)
   {
      Core.start(iSystemReference);
      answer(iSystemReference[0], new Answer()
      {
         @Override
         void to(int reference)
         {
            Core.app().UserAccountAutoVerificationRequestFailed(reference, ResultCode.rcAutoverifyNoFreeLinenumber.getId());
         }
      });
      return 0;
   }

   @Implementation
   protected void cancelAutoVerificationRequest(int iSystemReference)
   {
      cancelled.add(iSystemReference);
   }

   /** No auto verification ever runs, so there is none left to cancel. */
   @Implementation
   protected int startCancelAutoVerificationRequest(int[] iSystemReference, String sLineNumber)
   {
      Core.start(iSystemReference);
      answer(iSystemReference[0], new Answer()
      {
         @Override
         void to(int reference)
         {
            Core.app().UserAccountCancelAutoVerificationRequestSuccess(reference);
         }
      });
      return 0;
   }

   @Implementation
   protected void cancelCancelAutoVerificationRequest(int iSystemReference)
   {
      cancelled.add(iSystemReference);
   }

   /** No call to an auto verification line ever starts, so none can have ended. */
   @Implementation
   protected int startCallEndAutoVerificationRequest(int[] iSystemReference, final String sLineNumber)
   {
      Core.start(iSystemReference);
      answer(iSystemReference[0], new Answer()
      {
         @Override
         void to(int reference)
         {
            Core.app().UserAccountCallEndAutoVerificationRequestFailed(reference, sLineNumber != null ? sLineNumber : "", ResultCode.rcAutoverifyNoCallStartFound.getId());
         }
      });
      return 0;
   }

   @Implementation
   protected void cancelCallEndAutoVerificationRequest(int iSystemReference)
   {
      cancelled.add(iSystemReference);
   }

   /** By SMS and by a call the core can verify (it logs the code); auto verification it can't. */
   @Implementation
   protected int startGetAllowedVerificationTypesRequest(int[] iSystemReference, String sPhoneNumber)
   {
      Core.start(iSystemReference);
      answer(iSystemReference[0], new Answer()
      {
         @Override
         void to(int reference)
         {
            VerificationType[] types = {
                  verificationType(VerificationType.VerifyType.tpSms, true),
                  verificationType(VerificationType.VerifyType.tpNarrator, true),
                  verificationType(VerificationType.VerifyType.tpAutoVerify, false)};
            Core.app().UserAccountGetAllowedVerificationTypesRequestSuccess(reference, types.length, types);
         }
      });
      return 0;
   }

   @Implementation
   protected void cancelGetAllowedVerificationTypesRequest(int iSystemReference)
   {
      cancelled.add(iSystemReference);
   }

   /** The user logged on may call without caller ID (SetCli takes an empty number). */
   @Implementation
   protected int startGetAllowedAnonymousCallerIdRequest(int[] iSystemReference)
   {
      Core.start(iSystemReference);
      answer(iSystemReference[0], new Answer()
      {
         @Override
         void to(int reference)
         {
            Core.app().UserAccountGetAllowedAnonymousCallerIdRequestSuccess(reference, Core.loggedOn != null);
         }
      });
      return 0;
   }

   @Implementation
   protected void cancelGetAllowedAnonymousCallerIdRequest(int iSystemReference)
   {
      cancelled.add(iSystemReference);
   }

   // ---------------------------
   // Providers, feedback, notibox
   // ---------------------------

   @Implementation
   protected int GetSIPProviderList(int[] iSystemReference)
   {
      Core.start(iSystemReference);
      answer(iSystemReference[0], new Answer()
      {
         @Override
         void to(int reference)
         {
            List<ProviderInfo> labels = ProviderList.getInstance().getProviderList();
            String[] names = new String[labels.size()];
            for (int i = 0; i < names.length; i++)
            {
               names[i] = labels.get(i).getProviderName();
            }
            Core.app().UserAccountSIPProviderListResult(reference, names);
         }
      });
      return 0;
   }

   @Implementation
   protected int SendFeedBack(int[] iSystemReference, String sUserName, String sEmail, UserAccount.EIssueType eIssueType, String sFeedback)
   {
      Core.start(iSystemReference);
      feedback.add(new String[] {sUserName, sEmail, eIssueType != null ? eIssueType.name() : null, sFeedback});
      answer(iSystemReference[0], new Answer()
      {
         @Override
         void to(int reference)
         {
            Core.app().UserAccountSendFeedbackOk(reference);
         }
      });
      return 0;
   }

   @Implementation
   protected void CancelSendFeedback(int iSystemReference)
   {
      cancelled.add(iSystemReference);
   }

   @Implementation
   protected void updateOutboxStatus(int iMessageStatusId, long lCreatedTimestamp, IUserAccount.OutboxStatus eOutboxStatus)
   {
      outbox.put(iMessageStatusId, eOutboxStatus);
   }

   // ---------------------------
   // The core's side
   // ---------------------------

   /** The account the core uses from now on (not yet logged on). */
   static void configure(String userName, String password)
   {
      sipUserName = userName;
      sipPassword = password;
      sipProviderName = null;
      sipProxyHost = null;
      sipProxyPort = -1;
      sipRegistrarHost = null;
      sipRegistrarPort = -1;
   }

   /**
    * Logs on, later, as userName with the password the core was given: Connecting, Connected, then
    * LoggedOn (and the balance, then a request for the contact list) for an account it holds with
    * that password, LoggedOnFailed (userAccountLogonInvalidUsernamePassword) otherwise.
    */
   static void logOn(final String userName)
   {
      final int logon = ++session;
      final int tcp = IUserAccount.ConnectionType.TCP.getId();
      final IUserAccount.UserState[] steps = {IUserAccount.UserState.Connecting, IUserAccount.UserState.Connected};
      for (final IUserAccount.UserState step : steps)
      {
         Core.later(new Runnable()
         {
            @Override
            public void run()
            {
               if (logon == session)
               {
                  Core.app().UserAccountUserLogonResult(tcp, step.getId(), VCCBError.eNoError.getId(), "");
               }
            }
         });
      }
      Core.later(new Runnable()
      {
         @Override
         public void run()
         {
            if (logon != session)
            {
               return;
            }
            Core.Account account = Core.accounts.get(userName);
            if (account != null && userName.equals(sipUserName) && account.password.equals(sipPassword))
            {
               Core.loggedOn = account;
               Core.app().UserAccountUserLogonResult(tcp, IUserAccount.UserState.LoggedOn.getId(), VCCBError.eNoError.getId(), "");
               Core.app().UserAccountUserBalanceInformationString((float) account.balance, Core.currency);
               // and asks for the phone's contacts (SetContactList answers)
               Core.app().UserAccountGetContactList();
            }
            else
            {
               Core.loggedOn = null;
               Core.app().UserAccountUserLogonResult(tcp, IUserAccount.UserState.LoggedOnFailed.getId(),
                     VCCBError.userAccountLogonInvalidUsernamePassword.getId(), "");
            }
         }
      });
   }

   /** Tells the app, later, that no one is logged on. */
   static void loggedOff()
   {
      Core.later(new Runnable()
      {
         @Override
         public void run()
         {
            Core.app().UserAccountUserLogonResult(IUserAccount.ConnectionType.TCP.getId(), IUserAccount.UserState.LoggedOff.getId(),
                  VCCBError.eNoError.getId(), "");
         }
      });
   }

   /** The core stops: the session ends and no more logon states follow. */
   static void stop()
   {
      session++;
      Core.loggedOn = null;
   }

   /** Forgets the account set and what the app told (between tests). */
   @Resetter
   public static void reset()
   {
      sipUserName = null;
      sipPassword = null;
      sipProviderName = null;
      sipProxyHost = null;
      sipProxyPort = -1;
      sipRegistrarHost = null;
      sipRegistrarPort = -1;
      session = 0;
      cancelled.clear();
      contactNames = null;
      contactNumbers = null;
      feedback.clear();
      outbox.clear();
   }

   /** An answer to the request with a reference, given later unless the app cancelled it. */
   private abstract static class Answer
   {
      abstract void to(int reference);
   }

   private static void answer(final int reference, final Answer answer)
   {
      Core.later(new Runnable()
      {
         @Override
         public void run()
         {
            if (!cancelled.remove(reference))
            {
               answer.to(reference);
            }
         }
      });
   }

   /** Keeps the account set in the app's storage, as the core does, once the app has started it. */
   private static void store()
   {
      if (ShadowCGarleLin.started)
      {
         Core.app().ConfigurationStorageStoreUserAccount(ShadowCGarleLin.STORAGE_KEY, sipUserName != null ? sipUserName : "",
               sipPassword != null ? sipPassword : "");
      }
   }

   /** The label of the user logged on, or null. */
   private static ProviderInfo label()
   {
      Core.Account account = Core.loggedOn;
      if (account == null)
      {
         return null;
      }
      for (ProviderInfo label : ProviderList.getInstance().getProviderList())
      {
         if (label.getWxxProductNr() == account.wxxProduct)
         {
            return label;
         }
      }
      return null;
   }

   private static int url(int[] iSystemReference, final String page, final String number)
   {
      final Core.Account account = Core.loggedOn;
      if (account == null)
      {
         return VCCBError.userAccountNoUserAccount.getId();
      }
      Core.start(iSystemReference);
      answer(iSystemReference[0], new Answer()
      {
         @Override
         void to(int reference)
         {
            Uri.Builder url = Uri.parse(System.getProperty("core.webBase", "http://127.0.0.1:8080")).buildUpon()
                  .appendPath(page).appendQueryParameter("user", account.userName);
            if (number != null)
            {
               url.appendQueryParameter("number", number);
            }
            Core.app().UserAccountGetAutoLoginUrlResult(reference, VCCBError.eNoError.getId(), url.build().toString());
         }
      });
      return 0;
   }

   /** The caller ID of an account with this number, or null. */
   private static UserAccount.PhoneVerifyInfo callerId(Core.Account account, String number)
   {
      for (UserAccount.PhoneVerifyInfo callerId : account.callerIds)
      {
         if (callerId.phoneInfo.phoneNr != null && callerId.phoneInfo.phoneNr.equals(number))
         {
            return callerId;
         }
      }
      return null;
   }

   /**
    * Makes a fresh code for a number of the user logged on and writes it to the log, as the
    * stand-in can't send it by SMS or read it out in a call; returns why it refuses, or null.
    */
   private static ResultCode makeCode(String number, String way)
   {
      Core.Account account = Core.loggedOn;
      if (account == null || number == null || number.isEmpty())
      {
         return ResultCode.rcSystemError;
      }
      UserAccount.PhoneVerifyInfo callerId = callerId(account, number);
      if (callerId != null && callerId.verified)
      {
         return ResultCode.rcAlreadyVerified;
      }
      StringBuilder code = new StringBuilder();
      for (int i = 0; i < CODE_DIGITS; i++)
      {
         code.append(random.nextInt(10));
      }
      account.verificationCodes.put(number, code.toString());
      Log.i(ShadowCGarleLin.TAG, String.format(Locale.US, "Verification code for %s (by %s): %s", number, way, code));
      return null;
   }

   private static VerificationType verificationType(VerificationType.VerifyType type, boolean allowed)
   {
      VerificationType verificationType = new VerificationType();
      verificationType.eVerificationType = type.getId();
      verificationType.bAllowed = allowed;
      return verificationType;
   }

   private static void listUpdated()
   {
      Core.later(new Runnable()
      {
         @Override
         public void run()
         {
            Core.app().UserAccountPhoneNumberListUpdated();
         }
      });
   }
}
