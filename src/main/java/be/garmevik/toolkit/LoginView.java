/*
 * Renders the login flow in a WebView and turns each page result or load failure into a call on
 * the login result listener. loadUrl shows a progress dialog, and page-finished or error callbacks
 * cancel it. The inner client checks URLs as they load: links containing "exiturl:" go to
 * loadExternalLinks, and a finished URL containing "{" is passed to parseLoginJsonData. Error
 * pages, fault pages and other unexpected pages become XtraError reports. Network failures are
 * sorted by their description text. The client, JavaScript and other settings only take effect
 * once putSettings runs, which happens after XML inflation or an explicit call.
 */
package be.garmevik.toolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import be.garmevik.toolkit.util.Constants;
import be.garmevik.toolkit.util.IntegrationUtility;
import be.garmevik.toolkit.util.Objects.FaultError;
import be.garmevik.toolkit.util.XtraError;
import be.garmevik.toolkit.views.TransparentProgressDialog;
import be.garmevik.xtra.android.integration.toolkit.R;

import java.io.BufferedInputStream;

public class LoginView extends WebView {

    Context context;
    IntegrationUtility integrationUtility;
    /**
     * loadUrl and several client callbacks call it with no null check, so setResLis should be
     * called before the first load.
     */
    IntegrationUtility.LoginResultListener  resLis;

    /**
     * Set to null once cancelled; loadUrl then creates a new dialog.
     */
    private TransparentProgressDialog pDialog = null;

    public LoginView(Context context) {
        super(context);
        initView(context);
    }

    public LoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);

    }

    public LoginView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * All three constructors share this set-up.
     */
    private void initView(Context context) {
        this.context = context;
        pDialog = new TransparentProgressDialog(context);
        integrationUtility = IntegrationUtility.getInstance();
        IntegrationUtility.Log("LoginView Created", context);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The progress dialog is cancelled so it does not stay on screen while the view is paused.
        dialogCancel();
    }

    public void dialogCancel() {
        // A dialog that is not showing is kept for reuse; only a cancelled one is dropped.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.cancel();
            pDialog = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onFinishInflate() {

        IntegrationUtility.Log("LoginView onAttachedToWindow", context);
        super.onFinishInflate();
        // Views inflated from XML get their settings here, while views built in code need an
        // explicit putSettings call.
        putSettings();
        IntegrationUtility.Log("LoginView webSetting modified", context);
    }

    public void putSettings() {
        // A new client replaces any earlier one on each call, so calling this more than once is
        // harmless.
        this.setWebViewClient(new CustomWebViewClient());
        try {
            WebSettings webSettings = getSettings();
            // JavaScript is turned on and saved form data turned off; any failure here is logged
            // and ignored.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDisplayZoomControls(true);
            webSettings.setSaveFormData(false);

        } catch (Exception e) {
            IntegrationUtility.Logc(Log.getStackTraceString(e));
        }
    }

    @Override
    public void loadUrl(String url) {
        IntegrationUtility.Log("LoginView loadUrl UIR is " + url, context);
        if (pDialog == null) {
            pDialog = new TransparentProgressDialog(context);
        }
        // The dialog is shown for both valid and invalid URLs and is cancelled by the client's
        // finish or error callbacks.
        pDialog.show();
        if (url != null && !url.isEmpty() && URLUtil.isValidUrl(url)) {
            super.loadUrl(url);
        } else {
            IntegrationUtility.Log("LoginView loadUrl URL is invalid url " + url, context);
            // An empty, null or malformed URL is reported as ERROR_LOGIN_TYPE_URL together with
            // the URL, and is then still handed to WebView.
            resLis.onError(new XtraError(Constants.ERROR.ERROR_LOGIN_TYPE_URL, "InvalidURL", url));
            super.loadUrl(url);
        }
    }

    private class CustomWebViewClient extends WebViewClient {

        public CustomWebViewClient() {

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The marker may appear anywhere in the URL; returning true keeps WebView from loading
            // it, and false lets WebView load it as usual.
            if (url != null && url.contains("exiturl:")) {
                integrationUtility.loadExternalLinks(context, url);
                return true;
            } else {
                IntegrationUtility.Log("shouldOverrideUrlLoading we got is::" + url, context);
            }
            return false;

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // Below API 21 nothing is diverted and WebView loads every URL itself.
            if (Build.VERSION.SDK_INT >= 21) {

                String url = request.getUrl().toString();

                if (url != null && url.contains("exiturl:")) {
                    integrationUtility.loadExternalLinks(context, url);
                    return true;
                } else {
                    IntegrationUtility.Log("shouldOverrideUrlLoading we got is::" + url, context);
                }

            }
            return false;

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (Build.VERSION.SDK_INT >= 21) {
                IntegrationUtility.Log("shouldInterceptRequest we got is::" + request.getUrl(), context);
                // Any request whose URL contains "favicon" is served from the bundled image asset
                // instead of the network.
                if (request.getUrl().toString().contains("favicon")) {
                    try {
                        return new WebResourceResponse("image/png",
                                null, new BufferedInputStream(context.getAssets().open("xtra_loading_icon.9.png")));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // When the asset cannot be opened, the request is still answered with an
                        // image/png response and does not go to the network.
                        return new WebResourceResponse("image/png", null, new BufferedInputStream(null));
                    }
                } else {
                    return super.shouldInterceptRequest(view, request);
                }
            } else {
                return super.shouldInterceptRequest(view, request);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            IntegrationUtility.Log("onPageStarted:: we got URL::" + url, context);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            IntegrationUtility.Log(" onLoadResource:: we got URL::" + url, context);

            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            IntegrationUtility.Log("onPageFinished:: we got URL::" + url, context);
            // The dialog is cancelled before the URL is checked, so it closes even when a callback
            // below throws.
            dialogCancel();

            // The order of checks decides the result: a URL with "{" is parsed as login data even
            // if it also has "error=true", and fault pages are spotted with or without
            // "error=true".
            if (url != null && url.contains("{")) {

                integrationUtility.parseLoginJsonData(context, url, LoginView.this, resLis);

            } else if (url != null && url.contains("error=true")) {
                IntegrationUtility.Log("Got Exception from inside webview:: error true", context);
                if (url.contains(context.getString(R.string.toolkit_url_fault))) {
                    resLis.onError(new XtraError(Constants.ERROR.ERROR_LOGIN_TYPE_WEBVIEW, "fault page", url, getFaultError(url)));
                } else {
                    // For example, a finished URL with "error=true" that lacks the fault-page
                    // string is reported as INFO_INTERNAL_WEB_ERROR.
                    resLis.onError(new XtraError(Constants.ERROR.INFO_INTERNAL_WEB_ERROR, "Internal webview Error", url));
                }

            } else if (url.contains(context.getString(R.string.toolkit_url_fault))) {
                resLis.onError(new XtraError(Constants.ERROR.ERROR_LOGIN_TYPE_WEBVIEW, "fault page", url, getFaultError(url)));

            } else {
                IntegrationUtility.Log("Got Exception SOMETHING WENT WRONG PLEASE CHECK AGAIN error not true still no proper responce", context);
                // Any finished URL that matches none of the checks above is reported as
                // INFO_INVALID_RESPONSE.
                resLis.onError(new XtraError(Constants.ERROR.INFO_INVALID_RESPONSE, "error not true still no proper responce", url));
            }
        }


        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            dialogCancel();
            // This overload only acts on API 23 and up and the older one only below it, so each
            // failure is sorted once; no failing URL is passed here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                IntegrationUtility.Log("onReceivedError:" + error.getDescription(), context);
                errorRecived(error.getDescription().toString(), "");
            }
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            IntegrationUtility.Log("depricted onReceivedError:" + failingUrl + " description " + description, context);
            dialogCancel();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                errorRecived(description, failingUrl);
            }

            super.onReceivedError(view, errorCode, description, failingUrl);
        }


        /**
         * Copies only non-empty query values: for "...?reason=x&ts=" the reason becomes "x" and ts
         * stays at FaultError's default.
         */
        public FaultError getFaultError(String url) {
            Uri uri = Uri.parse(url);
            IntegrationUtility.Log("Got fault page " + uri.getQueryParameter("reason"), context);

            FaultError faultError = new FaultError();

            if (uri.getQueryParameter("reason") != null && uri.getQueryParameter("reason").length() > 0)
                faultError.setReason(uri.getQueryParameter("reason"));

            if (uri.getQueryParameter("variant") != null && uri.getQueryParameter("variant").length() > 0)
                faultError.setVariant(uri.getQueryParameter("variant"));

            if (uri.getQueryParameter("client") != null && uri.getQueryParameter("client").length() > 0)
                faultError.setClient(uri.getQueryParameter("client"));

            if (uri.getQueryParameter("from") != null && uri.getQueryParameter("from").length() > 0)
                faultError.setFrom(uri.getQueryParameter("from"));

            if (uri.getQueryParameter("ts") != null && uri.getQueryParameter("ts").length() > 0)
                faultError.setTs(uri.getQueryParameter("ts"));

            return faultError;

        }

        /**
         * Works by substring match: a description holding "ERR_TIMED_OUT" or
         * "ERR_NAME_NOT_RESOLVED" gives ERROR_NETWORK_NOT_CONNECTED, and
         * "ERR_PROXY_CONNECTION_FAILED" gives ERROR_PROXY_SETTINGS. Any other text only closes the
         * dialog and reports nothing.
         */
        public void errorRecived(String description, String failingUrl){
            dialogCancel();
            if (description.contains("Couldn't find the URL")
                    || description.contains("ERR_NAME_NOT_RESOLVED")) {
                resLis.onError(new XtraError(Constants.ERROR.ERROR_NETWORK_NOT_CONNECTED, description, failingUrl));
            }else if (description.contains("ERR_CONNECTION_TIMED_OUT")
                    || description.contains("ERR_INTERNET_DISCONNECTED")
                    || description.contains("ERR_TIMED_OUT")
                    || description.contains("ERR_CONNECTION_REFUSED")
                    || description.contains("ERR_ADDRESS_UNREACHABLE")
            || description.contains("ERR_INTERNET_DISCONNECTED")) {
                resLis.onError(new XtraError(Constants.ERROR.ERROR_NETWORK_NOT_CONNECTED, description, failingUrl));
            } else if (description.contains("ERR_PROXY_CONNECTION_FAILED")) {
                resLis.onError(new XtraError(Constants.ERROR.ERROR_PROXY_SETTINGS, description, failingUrl));
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

            IntegrationUtility.Log("onReceivedHttpError:" + errorResponse, context);
            dialogCancel();
            if (errorResponse != null) {
                IntegrationUtility.Log("onReceivedHttpError:" + errorResponse.toString(), context);
                // From API 21 the numeric status code is sent; on older versions the response's
                // string form is sent.
                if (Build.VERSION.SDK_INT >= 21) {
                    resLis.onError(new XtraError(Constants.ERROR.ERROR_LOGIN_TYPE_HTTP_ERROR, errorResponse.getStatusCode()));
                } else {
                    resLis.onError(new XtraError(Constants.ERROR.ERROR_LOGIN_TYPE_HTTP_ERROR, errorResponse.toString()));
                }
            } else {
                IntegrationUtility.Log("onReceivedHttpError: errorResponse is null", context);
                resLis.onError(new XtraError(5));
            }

        }


    }

    /**
     * The fragment calls this from createLoginView and onAttach; a later call replaces the
     * listener for all callbacks.
     */
    public void setResLis(IntegrationUtility.LoginResultListener resLis) {
        this.resLis = resLis;
    }
}
