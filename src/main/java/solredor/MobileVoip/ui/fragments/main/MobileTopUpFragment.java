/*
 * Shows a mobile top-up web page inside a WebView, after asking the user control for a page URL
 * for the current phone number. onCreate settles the phone number from saved state, arguments or a
 * one-shot general setting. onCreateView sets up the WebView, shows a placeholder message and
 * starts the URL request. The result comes back through IGetUrlSuccess or IGetUrlFailed.
 * refreshPage, which runs on resume and on broadcasts, asks again only when the user is logged on,
 * no request is pending and the last URL is more than 30 seconds old. The pending request id and
 * the last URL time are read and written under CLock, and onPause cancels any request still
 * pending.
 */
package solredor.MobileVoip.ui.fragments.main;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import solredor.MobileVoip.R;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.services.CrashlyticsWrapper;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;

public class MobileTopUpFragment extends BaseFragment implements UserControl.IGetUrl {
    /**
     * How many seconds a fetched URL counts as fresh. refreshPage multiplies it by 1000000000 to
     * compare it with System.nanoTime differences, so 30 becomes 30,000,000,000 ns, kept as a long
     * with no overflow.
     */
    private static final long URLLIVETIME = 30;

    private Bundle webViewBundle;

    private String m_sPhoneNumber = "";
    /**
     * -1 means no request is outstanding. Any other value is the id returned by GetMobileTopUpUrl,
     * which onPause hands to CancelGetUrl.
     */
    private int mUrlRequestId = -1;

    private WebView m_WebView = null;

    /**
     * The System.nanoTime value stamped when the last URL arrived. It is set back to 0 after a
     * failure, a new phone number or a user state change, so the freshness check in refreshPage
     * starts over.
     */
    private long m_LastUrlTime = 0;

    private WebViewClient m_WebViewClient = null;

    /**
     * A null or empty value suppresses every placeholder page, and refreshPage then skips its
     * request logic entirely.
     */
    private String m_sPlaceholderColor = null;

    public MobileTopUpFragment() {
        super();

        m_eTabFragmentType = TabFragmentType.MobileTopUp;
        m_eBodyFragmentType = BodyFragmentType.MobileTopUp;

        mTitle = "Mobile Top Up";

        // Makes sure an arguments bundle exists, because onPause writes the phone number and URL
        // time into it and onCreate reads them back.
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Picks the placeholder text color from the lowercase prefix of the hello string resource.
        // Any prefix other than the two checked falls back to white.
        if (getBaseActivity().getString(R.string.hello).toLowerCase().startsWith("mobilevoip")) {
            m_sPlaceholderColor = "white";
        }
        else if (getBaseActivity().getString(R.string.hello).toLowerCase().startsWith("mobicalls")){
            m_sPlaceholderColor = "gray";
        }
        else {
            m_sPlaceholderColor = "white";
        }

        // Saved state takes precedence over arguments. A missing or empty stored number leaves the
        // current one in place.
        Bundle data = (savedInstanceState != null) ? savedInstanceState : getArguments();

        String sPhoneNumber;

        if (data != null) {
            sPhoneNumber = data.getString("phonenumber");

            if ((sPhoneNumber != null) && (!sPhoneNumber.isEmpty())) m_sPhoneNumber = sPhoneNumber;

            m_LastUrlTime = data.getLong("LastUrlTime", 0);
        }

        // A non-empty TopUp_PhoneNumber setting overrides the number. The setting is then written
        // back as an empty string, so each value is used only once.
        sPhoneNumber = MobileApplication.instance.mConfigurationControl.GetGeneralSetting("TopUp_PhoneNumber", m_sPhoneNumber);

        if ((sPhoneNumber != null) && (!sPhoneNumber.isEmpty())) {
            m_sPhoneNumber = sPhoneNumber;
            MobileApplication.instance.mConfigurationControl.SetGeneralSetting("TopUp_PhoneNumber", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // make sure the AsyncTask class is loaded
        try {
            Class.forName("android.os.AsyncTask");
        }
        catch (Throwable ignore) { }
        
        try {
            // If inflation fails, the error is logged and null is returned. m_WebView then stays
            // null, so refreshPage and both URL callbacks return early.
            view = inflater.inflate(getLayoutIds(), container, false);
        }
        catch (InflateException e) {
            CrashlyticsWrapper.log(this.getClass().getName() + ".onCreateView() > Exception: " + e.getMessage());
            return null;
        }

        m_WebView = (WebView) view.findViewById(R.id.WebView);

        if (m_WebView != null) {
            m_WebView.setWebChromeClient(new WebChromeClient());
            m_WebView.getSettings().setJavaScriptEnabled(true);
            // The transparent background lets the layout show behind the placeholder text.
            // Software rendering is requested on API 11 and above.
            m_WebView.setBackgroundColor(Color.TRANSPARENT);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                m_WebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            m_WebViewClient = new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // The software layer type is set again after every page finishes loading.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            };

            m_WebView.setWebViewClient(m_WebViewClient);

            // Restoring the saved state can give the WebView a URL again, which makes the branch
            // below skip a new request.
            if (savedInstanceState != null)
                m_WebView.restoreState(savedInstanceState);

            // CLock also guards mUrlRequestId in onPause and in both URL callbacks, so the
            // request is started under the same lock.
            CLock.getInstance().myLock();

            try {
                // Only a logged-on user triggers a request. Anyone else gets the log-on message
                // instead.
                if (getApp().mUserControl.GetCurrentUserState() == IUserAccount.UserState.LoggedOn) {
                    Log.d("FRAGMENT", "[" + this.getClass().getName() + "] > GetMobileTopUpUrl()");


                    // A new request starts only when the WebView has no URL at all. An empty URL
                    // gets only the placeholder, and a restored real URL is left as it is.
                    if (m_WebView.getUrl() == null) {
                        if ((m_sPlaceholderColor != null) && (!m_sPlaceholderColor.isEmpty()))
                            m_WebView.loadData("<html><body><font color='" + m_sPlaceholderColor + "'>" + getResources().getString(R.string.layoutMobileTopUp_Message) + "</font></body></html>", "text/html", null);

                        // The id is stored while CLock is still held, so a callback or onPause
                        // cannot see a half-started request.
                        mUrlRequestId = getApp().mUserControl.GetMobileTopUpUrl(this, m_sPhoneNumber);
                    }
                    else if (m_WebView.getUrl().isEmpty()) {
                        if ((m_sPlaceholderColor != null) && (!m_sPlaceholderColor.isEmpty()))
                            m_WebView.loadData("<html><body><font color='" + m_sPlaceholderColor + "'>" + getResources().getString(R.string.layoutMobileTopUp_Message) + "</font></body></html>", "text/html", null);
                    }
                }
                else {
                    if ((m_sPlaceholderColor != null) && (!m_sPlaceholderColor.isEmpty()))
                        m_WebView.loadData("<html><body><font color='" + m_sPlaceholderColor + "'>" + getResources().getString(R.string.layoutMobileTopUp_MessageLogOn) + "</font></body></html>", "text/html", null);
                }
            }
            finally {
                CLock.getInstance().myUnlock();
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume checks whether the page needs a fresh URL.
        refreshPage(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling under CLock keeps a URL callback from changing mUrlRequestId at the same
        // moment. Resetting it to -1 lets refreshPage start a new request after the next resume.
        CLock.getInstance().myLock();

        Debug.EnterFunction();

        try {
            if (mUrlRequestId != -1) {
                CrashlyticsWrapper.log(this.getClass().getName() + ".onPause() > CancelGetUrl() -> use UrlReferences: " + mUrlRequestId);

                getApp().mUserControl.CancelGetUrl(mUrlRequestId);
                mUrlRequestId = -1;
            }
        }
        finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }

        // Writing into the arguments keeps the number and URL time for a recreated fragment even
        // when no saved state is passed.
        Bundle data = getArguments();

        if (data != null) {
            data.putString("phonenumber", m_sPhoneNumber);
            data.putLong("LastUrlTime", m_LastUrlTime);
        }

        if (m_WebView != null) {
            webViewBundle = new Bundle();
            m_WebView.saveState(webViewBundle);
        }
    }

    @Override
    public void IGetUrlSuccess(final String url) {
        Log.d("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  IGetUrlSuccess() <<<<<<<<<< " + url);

        // The callback may arrive for a fragment whose view was never created.
        if (m_WebView == null) return;

        CLock.getInstance().myLock();

        Debug.EnterFunction();

        try {
            mUrlRequestId = -1;
            // Stamping the time keeps refreshPage from asking again for the next 30 seconds.
            m_LastUrlTime = System.nanoTime();

            // WebView calls are posted to the UI thread. A URL that matches the current one,
            // ignoring case, is not reloaded, so the page is not reset.
            MainActivity.mActivity.runOnUiThread(new Runnable() {
                                                      public void run() {
                                                          Log.d("FRAGMENT", "[" + this.getClass().getName() + "] > IGetUrlSuccess() : old: " + m_WebView.getUrl() + ", new: " + url);

                                                          if ((m_WebView.getUrl() == null) || (!m_WebView.getUrl().equalsIgnoreCase(url))) m_WebView.loadUrl(url);
                                                      }
                                                  }
            );
        }
        finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void IGetUrlFailed() {
        Log.d("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  IGetUrlFailed() <<<<<<<<<<");

        if (m_WebView == null) return;

        CLock.getInstance().myLock();

        Debug.EnterFunction();

        try {
            mUrlRequestId = -1;
            // Clearing the time lets the next refresh retry.
            m_LastUrlTime = 0;

            // Without an activity no error page is shown, but the request state above is still
            // cleared.
            if (MainActivity.mActivity != null) {
                MainActivity.mActivity.runOnUiThread(new Runnable() {
                                                          final MainActivity mainActivity = MainActivity.mActivity;

                                                          public void run() {
                                                              m_WebView.loadData("<html><body><font color='red'>" + mainActivity.getResources().getString(R.string.VCCBError_default) + "</font></body></html>", "text/html", null);
                                                          }
                                                      }
                );
            }
        }
        finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    public static int getLayoutIds() {
        return R.layout.fragment_mobiletopup;
    }

    @Override
    public void refreshPage(boolean bVisible) {
        Log.d("FRAGMENT", "[" + this.getClass().getName() + "] Refresh MobileTopUp -> visible: " + bVisible);

        if (m_WebView == null) return;

        if ((getApp() == null) || (!bVisible)) {
            super.refreshPage(bVisible);
            return;
        }

        // Placeholder color not set, means not useable.
        if ((m_sPlaceholderColor == null) || (m_sPlaceholderColor.isEmpty())) {
            super.refreshPage(bVisible);
            return;
        }

        CLock.getInstance().myLock();

        try {
        // All three conditions must hold: logged on, nothing pending, and more than URLLIVETIME
        // seconds since the last URL. For example, a URL fetched 10 s ago gives 10,000,000,000 ns,
        // which is not above 30,000,000,000, so no request is made and the final branch only logs.
        if ((getApp().mUserControl.GetCurrentUserState() == IUserAccount.UserState.LoggedOn) && (mUrlRequestId == -1) && (System.nanoTime() - m_LastUrlTime > URLLIVETIME * 1000000000)) {
            m_WebView.loadData("<html><body><font color='" + m_sPlaceholderColor + "'>" + getResources().getString(R.string.layoutMobileTopUp_Message) + "</font></body></html>", "text/html", null);

            mUrlRequestId = getApp().mUserControl.GetMobileTopUpUrl(this, m_sPhoneNumber);
        }
        else if (getApp().mUserControl.GetCurrentUserState() != IUserAccount.UserState.LoggedOn) {
            m_WebView.loadData("<html><body><font color='" + m_sPlaceholderColor + "'>" + getResources().getString(R.string.layoutMobileTopUp_MessageLogOn) + "</font></body></html>", "text/html", null);
        }
        else {
            Log.d("FRAGMENT", "[" + this.getClass().getName() + "] Refresh MobileTopUp -> Update NOT nescessary!! (2)");
        }
        }
        finally {
            CLock.getInstance().myUnlock();
        }

        // The base class is refreshed on every path that gets past the WebView check, including
        // the early returns above.
        super.refreshPage(bVisible);
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
        Log.v("FRAGMENT", "[MobileTopUpFragment] - registerBroadcastReceivers: Register receivers");
        broadcastSubscription.Add("solredor.MobileVoip.BroadcastId.TOPUP_PHONENUMBER", new MobileApplicationBroadcastReceiver.IntentReceiver() {
                                                      @Override
                                                      public void receive(Intent intent) {
                                                          final String sPhoneNumber = intent.getStringExtra("solredor.MobileVoip.Value.VALUE_TOPUP_PHONENUMBER");

                                                          Log.d("FRAGMENT", "[" + this.getClass().getName() + "] > receive(): " + sPhoneNumber);

                                                          // Only a non-empty number that differs from the
                                                          // current one is accepted. It resets the URL time,
                                                          // so the refresh below can request a page for it at
                                                          // once.
                                                          if ((sPhoneNumber != null) && (sPhoneNumber.isEmpty() == false) && (!sPhoneNumber.equals(m_sPhoneNumber))) {
                                                              m_sPhoneNumber = sPhoneNumber;
                                                              m_LastUrlTime = 0;

                                                              refreshPage(true);
                                                          }
                                                      }
                                                  }
        );

        broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED", new MobileApplicationBroadcastReceiver.IntentReceiver() {
                                                      @Override
                                                      public void receive(Intent intent) {
                                                          CLock.getInstance().myLock();

                                                          try {
                                                              Log.d("FRAGMENT", "[" + this.getClass().getName() + "] > receive(): Userstate changed");

                                                              // After any user state change the URL counts as
                                                              // stale. The refresh then either asks for a new URL
                                                              // or shows the log-on message.
                                                              m_LastUrlTime = 0;

                                                              refreshPage(true);
                                                          }
                                                          finally {
                                                              CLock.getInstance().myUnlock();
                                                          }
                                                      }
                                                  }
        );

        super.registerBroadcastReceivers(broadcastSubscription);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These are the same keys onCreate reads when the fragment is recreated.
        outState.putString("phonenumber", m_sPhoneNumber);
        outState.putLong("LastUrlTime", m_LastUrlTime);

        // The WebView state shares this bundle and is read back by restoreState in onCreateView.
        if (m_WebView != null) m_WebView.saveState(outState);
    }

    /**
     * Takes a new number only if it is non-empty and different, and marks the URL as stale. No
     * refresh is started here; the next refreshPage call picks up the change.
     */
    public void setPhoneNumber(Bundle data) {
        if (data != null) {
            final String sPhoneNumber = (data != null) ? data.getString("phonenumber", null) : null;

            if ((sPhoneNumber != null) && (sPhoneNumber.isEmpty() == false) && (!sPhoneNumber.equals(m_sPhoneNumber))) {
                m_sPhoneNumber = sPhoneNumber;
                m_LastUrlTime = 0;
            }
        }
    }
}
