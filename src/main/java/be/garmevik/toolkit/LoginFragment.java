/*
 * Shows a login web page in a LoginView and forwards its outcome to a result listener. newInstance
 * stores the client id, language, build type and logging flag as fragment arguments. onCreate uses
 * them to initialize the shared IntegrationUtility singleton and then builds the logon URL from
 * values read back from it. onCreateView creates a fresh LoginView that loads this URL and reports
 * to the listener taken from the host in onAttach. onStart and onPause report visibility true and
 * false under the "LoginFragment" tag, and onDestroy tears the web view down and drops both
 * callbacks.
 */
package be.garmevik.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import be.garmevik.toolkit.util.IntegrationUtility;

public class LoginFragment extends Fragment {

    private static final String LOGIN_FRAGMENT = "LoginFragment";
    private static final String ARG_CLIENT = "client";
    private static final String ARG_LANGUAGE = "language";
    private static final String ARG_LOGGING = "logging";
    private static final String ARG_BUILD_TYPE = "buildtype";

    /**
     * Built in onCreate from the arguments or set through setUrl, and loaded by every new
     * LoginView; stays null if there are no arguments and setUrl is never called.
     */
    private String url;
    /**
     * Null before onCreateView and after destroyWebView, which is why each lifecycle method checks
     * it before use.
     */
    LoginView loginView;

    /**
     * onAttach sets this to the host context, and onDetach and onDestroy clear it; createLoginView
     * passes it to each new view.
     */
    private IntegrationUtility.LoginResultListener mListener = null;
    private IntegrationUtility.VisibilityChange mVisibilityChange = null;

    public LoginFragment() {
        // Required empty public constructor
    }

    /**
     * If no view exists yet, the URL is only stored and is loaded by the next createLoginView.
     */
    void setUrl(String url){
        this.url = url;
        if(loginView != null)
            loginView.loadUrl(url);
    }

    /**
     * Only stores the callback: an existing view keeps its earlier listener until createLoginView
     * runs again, and a later onAttach replaces this value with the host context.
     */
    public void setResultListener(IntegrationUtility.LoginResultListener callback) {
        mListener = callback;
    }

    public void setmVisibilityChange(IntegrationUtility.VisibilityChange mVisibilityChange) {
        this.mVisibilityChange = mVisibilityChange;
    }

    /**
     * Values go into the argument Bundle so the system can re-create the fragment with them;
     * onCreate reads them back under the same four keys.
     */
    public static LoginFragment newInstance(String clientId, String langCode, int buildType, boolean enableLogging ) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CLIENT, clientId);
        args.putString(ARG_LANGUAGE, langCode);
        args.putBoolean(ARG_LOGGING, enableLogging);
        args.putInt(ARG_BUILD_TYPE, buildType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The SDK must be initialized first, because the base URL, language and client used
            // just below are read back from the singleton.
            IntegrationUtility.getInstance().initSdk(getContext(), getArguments().getString(ARG_CLIENT), getArguments().getString(ARG_LANGUAGE), getArguments().getInt(ARG_BUILD_TYPE), getArguments().getBoolean(ARG_LOGGING));
            // No separator is added between base URL and language: base B, language L and client C
            // give B + L + "/customer/logon?client=" + C.
            url = IntegrationUtility.getInstance().getBaseUrlLogin(getContext()) + IntegrationUtility.getInstance()
                    .getLanguage(getContext()) + "/customer/logon?client=" + IntegrationUtility.getInstance().getClient(getContext());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createLoginView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching fails with a
        // RuntimeException.
        if (!(context instanceof IntegrationUtility.LoginResultListener)) {
            throw new RuntimeException(context.toString() + " must implement LoginView.ResultListener");
        }
        mListener = (IntegrationUtility.LoginResultListener) context;
        // On a first attach onCreateView has not run yet, so this only applies when a view already
        // exists; otherwise createLoginView picks up mListener.
        if (loginView != null) {
            loginView.setResLis(mListener);
            loginView.putSettings();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The view keeps the listener it got through setResLis; only the fragment's reference is
        // cleared.
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (loginView != null) {
            loginView.onPause();
            // pauseTimers is process-wide for WebView, and onResume undoes it with resumeTimers.
            loginView.pauseTimers();
        }
        IntegrationUtility.Log("LoginFragment Visibility changed onPause", getContext());
        if (mVisibilityChange != null) {
            mVisibilityChange.visibilityChange(false, LOGIN_FRAGMENT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (loginView != null) {
            loginView.onResume();
            loginView.resumeTimers();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntegrationUtility.Log("LoginFragment Visibility changed onStart", getContext());

        if (mVisibilityChange != null) {
            mVisibilityChange.visibilityChange(true, LOGIN_FRAGMENT);
        }
    }

    @Override
    public void onDestroy() {
        // Teardown errors are logged so that super.onDestroy below still runs.
        try {
            destroyWebView();
            // deref intefaces
            mListener = null;
            mVisibilityChange = null;

        } catch (Exception e) {
            IntegrationUtility.Logc(Log.getStackTraceString(e));
        }
        super.onDestroy();
    }

    /**
     * Each call creates a new view and replaces the field. The URL is loaded after the listener
     * is set and before settings are applied.
     */
    public View createLoginView() {
        // The previous view is destroyed before it is replaced, so repeated onCreateView calls do
        // not keep old WebViews alive.
        if (loginView != null) {
            loginView.destroy();
        }
        loginView = new LoginView(getContext());
        if (mListener != null) {
            loginView.setResLis(mListener);
        }
        // The listener is set before loading because LoginView.loadUrl may report an invalid URL
        // to it at once.
        loginView.loadUrl(url);
        loginView.putSettings();
        return loginView;
    }

    public WebView getWebView() {
        return loginView;
    }

    public void destroyWebView() throws Exception{
        // Clears history and cache (including disk files), stops timers, removes children and
        // hides the view before destroying it; nulling the field makes later onPause and onResume
        // skip it.
        if (loginView != null) {
            loginView.clearHistory();
            loginView.clearCache(true);
            loginView.pauseTimers();
            loginView.removeAllViews();
            loginView.setVisibility(View.GONE);
            loginView.destroy();
            loginView = null;
        }
    }

}
