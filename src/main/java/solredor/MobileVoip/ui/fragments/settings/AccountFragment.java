package solredor.MobileVoip.ui.fragments.settings;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.MobileVoip.R;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.services.CrashlyticsWrapper;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * this class represents the user view of his account - phone credit in a webview.
 */
public class AccountFragment extends BaseFragment implements UserControl.IGetUrl {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final long URLLIVETIME = 30L; // sec.

    @SuppressWarnings("unused")
    private String mParam1;
    private String mParam2;

    private TextView m_LoadingText;
    private WebView m_WebView = null;
    private Bundle webViewBundle;
    private long m_LastUrlTime = 0;

    private WebViewClient m_WebViewClient = null;
    private int mUrlRequestId = -1;
    private boolean m_LoadingAccountFinished = true;


    public AccountFragment() {
        mTitle = "Account";
        // Guarantees an arguments bundle, so onPause always has one to write LastUrlTime into.
        // newInstance replaces it with its own bundle.
        if (this.getArguments() == null) {
            this.setArguments(new Bundle());
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment Account.
     */
    public static AccountFragment newInstance(String param1, String param2) {
        AccountFragment fragment = new AccountFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    // The onCreate method is called when the Fragment gets created.

    /**
     * @param savedInstanceState If the activity is being re-initialized after
     * previously being shut down then this Bundle contains the data it most
     * recently supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it is null.</b>
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Saved state takes precedence over arguments. With neither present, the timestamp stays
        // 0.
        Bundle bundleArguments = savedInstanceState;
        if (bundleArguments == null) {
            bundleArguments = this.getArguments();
        }
        if (bundleArguments != null) {
            m_LastUrlTime = bundleArguments.getLong("LastUrlTime", 0);
        }
    }

    public static int getLayoutIds() {
        return R.layout.fragment_account;
    }

    /**
     * The onCreateView method is called when Fragment should create its View object hierarchy,
     * either dynamically or via XML layout inflation.
     *
     * @param savedInstanceState users Bundle object that will restore all the views to the
     *                           state they were in when the onSaveInstanceState was called.
     * @return the View for the fragment UI
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {

        // Defines the xml file for the fragment
        View rootView;
        try {
            rootView = inflater.inflate(getLayoutIds(), container, false);
        } catch (InflateException e) {
            CrashlyticsWrapper.log(getClass().getName() + ".onCreateView() > Exception: " + e.getMessage());
            // On an inflate failure the fragment has no view, and only a log entry is left.
            return null;
        }

        this.m_LoadingText = rootView.findViewById(R.id.loading_text);
        this.m_WebView = rootView.findViewById(R.id.WebViewAccount);
        // Without the WebView, all setup is skipped. refreshPage and both URL callbacks then
        // return early on the null check.
        if (m_WebView != null) {
            this.m_WebView.setWebChromeClient(new WebChromeClient());
            this.m_WebView.getSettings().setJavaScriptEnabled(true);
            this.m_WebView.setBackgroundColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                m_WebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            m_WebViewClient = new WebViewClient() {

                /**
                 * Query whether loading the url in the main window may be overridden.
                 * This method is called when the WebView wants to load a URL in the main frame,
                 * e.g. because of a redirect, or because JavaScript called "window.location = ...".
                 *
                 * @param view the WebView that is intiating the callback.
                 * @param request an object containing the details of the request.
                 * @return true if WebViewClient wants to override, otherwise false
                 */
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // The framework URL is read from the request. The other branch falls back to
                    // the page currently shown.
                    String url;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        url = request.getUrl().toString();
                    } else {
                        url = view.getUrl();
                    }

                    boolean override = false;
                    // Until the account page has reached the dashboard, a navigation to buy_credit
                    // is cancelled. Once m_LoadingAccountFinished is true, it is allowed.
                    if ((!m_LoadingAccountFinished) && (url.contains("buy_credit"))) {
                        override = true;
                    }
                    Log.d("ACCOUNTFRAGMENT","[shouldOverrideUrlLoading] url: " + url + " -> Stop loading WebView!");
                    return override;
                }

                /**
                 * Notify the host application that a page has started loading.
                 * This method is called once for each main frame load so a page with iframes or framesets
                 * will call onPageStarted one time for the main frame.
                 * This also means that onPageStarted will not be called when the contents of an embedded
                 * frame changes, i.e. clicking a link whose target is an iframe.
                 *
                 * @param view the WebView that is intiating the callback.
                 * @param url the url of the page being loaded.
                 * @param favicon facvicon
                 */
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Same guard as shouldOverrideUrlLoading, for loads that start without passing
                    // through it.
                    if ((!m_LoadingAccountFinished) && (url.contains("buy_credit"))) {
                        Log.d("ACCOUNTFRAGMENT","onPageStarted: " + url + " -> Stop loading WebView!");
                        view.stopLoading();
                    } else {
                        Log.d("ACCOUNTFRAGMENT","onPageStarted: " + url + ", m_LoadingAccountFinished: " + m_LoadingAccountFinished);
                        super.onPageStarted(view, url, favicon);
                    }
                    // The loading text is shown on a page start while the account load is pending.
                    // It is hidden again only when a dashboard page finishes during that load.
                    if (!m_LoadingAccountFinished) {
                        m_LoadingText.setVisibility(View.VISIBLE);
                    }

                }

                /**
                 * Notify the host application that a page has finished loading.
                 * This method is called only for main frame.
                 * When onPageFinished() is called, the rendering picture may not be updated yet.
                 *
                 * @param view the WebView that is intiating the callback.
                 * @param url the url of the page.
                 */
                @Override
                public void onPageFinished(WebView view, String url) {

                    // This method is called only for main frame.
                    super.onPageFinished(view, url);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // Software rendering is applied again after each finished page, as well as
                        // at setup.
                        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                    Log.d("ACCOUNTFRAGMENT","[onPageFinished] Web Page is loaded: " + url + ", m_LoadingAccountFinished: " + m_LoadingAccountFinished);
                    if (!m_LoadingAccountFinished) {
                        if (url.contains("dashboard")) {
                            m_LoadingText.setVisibility(View.INVISIBLE);
                            m_WebView.setVisibility(View.VISIBLE);
                            // This is the only place that ends the pending account load and lifts
                            // the buy_credit guard.
                            m_LoadingAccountFinished = true;
                        } else if (url.contains("buy_credit")) {
                            // Replace the buy_credit path part with dashboard and load that page instead
                            String[] urlSplit = url.split("/");
                            StringBuilder newUrl = new StringBuilder();
                            for (String aUrlSplit : urlSplit) {
                                if (aUrlSplit.startsWith("buy_credit")) {
                                    newUrl.append("dashboard/");
                                    break;
                                } else {
                                    newUrl.append(aUrlSplit).append("/");
                                }
                            }
                            // When buy_credit appears only inside a segment and not at its start,
                            // no dashboard URL is built, so nothing is loaded.
                            if (newUrl.toString().contains("dashboard")) {
                                Log.d("ACCOUNTFRAGMENT","[onPageFinished] Load new Web Page: " + newUrl.toString());
                                m_WebView.loadUrl(newUrl.toString ());
                            }
                        }
                    }
                }
            };
            m_WebView.setWebViewClient(m_WebViewClient);
            if (webViewBundle != null) {
                m_WebView.restoreState(webViewBundle);
            }
            // The same lock is taken in onPause and in both callbacks, which guards the user state
            // check and mUrlRequestId.
            CLock.getInstance().myLock();
            try
            {
                if (getApp().mUserControl.GetCurrentUserState() == IUserAccount.UserState.LoggedOn) {
                    Log.d("ACCOUNTFRAGMENT", "[" + getClass().getName() + "] > GetProfileUrl()");
                    // A profile URL is requested only when the WebView has no URL, for example
                    // when no state was restored. If restored state already holds a page, no
                    // request is made. An empty URL only shows the message.
                    if (m_WebView.getUrl() != null) {
                        if (m_WebView.getUrl().isEmpty()) {
                            m_LoadingText.setText(getResources().getString(R.string.layoutMobileTopUp_Message));
                        }
                    } else {
                        m_LoadingText.setText(getResources().getString(R.string.layoutMobileTopUp_Message));
                        mUrlRequestId = getApp().mUserControl.GetProfileUrl(this);
                    }
                } else {
                    m_LoadingText.setText(getResources().getString(R.string.layoutMobileTopUp_MessageLogOn));
                }
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }
        }

        FloatingActionButton closeView = rootView.findViewById(R.id.close_subview);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        return rootView;
    }

    /**
     * onResume() is called when the Fragment becomes visible.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Override the onPause method when the user leaves the Fragment.
     * Note: onPause is not ending or removing the fragment.
     */
    @Override
    public void onPause() {
        super.onPause();

        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try {
            // -1 means no request is pending. Cancelling on pause keeps a late callback from
            // acting on a paused fragment.
            if (this.mUrlRequestId != -1) {
                CrashlyticsWrapper.log(getClass().getName() + ".onPause() > CancelGetUrl() -> use UrlReferences: " + mUrlRequestId);
                getApp().mUserControl.CancelGetUrl(mUrlRequestId);
                mUrlRequestId = -1;
            }
        } finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }

        // Stores the timestamp in the arguments so onCreate can read it back after the fragment is
        // recreated.
        if (getArguments() != null) {
            getArguments().putLong("LastUrlTime", m_LastUrlTime);
        }
        if (m_WebView != null) {
            webViewBundle = new Bundle();
            m_WebView.saveState(webViewBundle);
        }
    }

    @Override
    public void refreshPage(boolean bVisible) {
        Log.d("ACCOUNTFRAGMENT","[" + getClass().getName() + "] Refresh Profile -> visible: " + bVisible);
        // Nothing to refresh without a WebView. The base refreshPage is skipped as well.
        if (this.m_WebView == null) {
            return;
        }
        // Only a visible page triggers a fetch. A hidden one just passes through to the base
        // class.
        if ((getApp() != null) && bVisible) {
            if ((getApp().mUserControl.GetCurrentUserState() == IUserAccount.UserState.LoggedOn) &&
                    (((double) (System.nanoTime() - m_LastUrlTime)) > ((URLLIVETIME * 1000.0 * 1000.0 * 1000.0)))) {
                m_LoadingText.setText(getResources().getString(R.string.layoutMobileTopUp_Message));
                if (mUrlRequestId != -1) {
                    getApp().mUserControl.CancelGetUrl(mUrlRequestId);
                }
                mUrlRequestId = getApp().mUserControl.GetProfileUrl(this);
            }
            else if (getApp().mUserControl.GetCurrentUserState() != IUserAccount.UserState.LoggedOn) {
                m_LoadingText.setText(getResources().getString(R.string.layoutMobileTopUp_MessageLogOn));
            }
            else {
                Log.d("ACCOUNTFRAGMENT","[" + getClass().getName() + "] Refresh Profile -> Update NOT nescessary!! (2)");
            }
        }
        super.refreshPage(bVisible);
    }

    /**
     * The profile url has been retrieved; load it into the webview if it differs from the current one.
     *
     * @param url            the url of the webview
     */
    @Override
    public void IGetUrlSuccess(final String url) {
        Log.d("ACCOUNTFRAGMENT","[" + getClass().getName() + "] >>>>>>>>  IGetUrlSuccess() <<<<<<<<<< " + url);

        if (this.m_WebView == null) {
            return;
        }
        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try {
            // Stamped when the URL arrives, not when the page finishes, so the 30 s window starts
            // here.
            m_LastUrlTime = System.nanoTime();

            // WebView calls must run on the UI thread. The lock is held only while posting, so the
            // Runnable itself runs outside it.
            MainActivity.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Log.d("ACCOUNTFRAGMENT","[" + getClass().getName() + "] > IGetUrlSuccess() : old: " + m_WebView.getUrl() + ", new: " + url);

                    // The comparison ignores case, so a URL differing only in case is not
                    // reloaded. Clearing the flag before loadUrl arms the buy_credit guard for
                    // this load.
                    if ((m_WebView.getUrl() == null) || (! m_WebView.getUrl().equalsIgnoreCase(url))) {
                        m_LoadingAccountFinished = false;
                        m_WebView.loadUrl(url);
                    }
                }
            });
        } finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Retrieving the profile url failed; show the default error message.
     */
    @Override
    public void IGetUrlFailed() {
        Log.d("ACCOUNTFRAGMENT","[" + getClass().getName() + "] >>>>>>>>  IGetUrlFailed() <<<<<<<<<<");

        if (this.m_WebView == null) {
            return;
        }
        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try {
            // A failure clears the timestamp, so the next refresh does not see a recent URL.
            m_LastUrlTime = 0;
            if (MainActivity.mActivity != null) {
                MainActivity.mActivity.runOnUiThread(new Runnable() {
                    MainActivity mainActivity = MainActivity.mActivity;

                    @Override
                    public void run() {
                        // The fragment may be detached or have no view by the time this runs.
                        if ((m_LoadingText != null) && (getContext() != null)) {
                            m_LoadingText.setText(getContext().getResources().getString(R.string.VCCBError_default));
                        }
                    }
                });
            }
        } finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }
}
