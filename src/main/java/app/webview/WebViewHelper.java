/*
 * Assembles the HTML page a WebView loads by filling placeholders in a template read from assets,
 * and prepares the WebView settings that page needs. readAsset supplies the template text.
 * buildHtml inserts the script tag, any saved cookie data and the toggle-info call, and
 * configureWebView enables JavaScript and DOM storage. Cookie data comes from the default shared
 * preferences under completeOptanonCookie.
 */
package app.webview;

import app.common.util.logging.LogUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.consent.web.util.StringUtils;

import com.onetrust.otpublisherssdk.Logger.OTLogger;

import java.io.IOException;
import java.io.InputStream;

public class WebViewHelper {

    public Context context;

    public WebViewHelper(Context context) {
         this.context = context;
    }

    /**
     * Placeholders are replaced in a fixed order. The script placeholder goes first because its
     * replacement introduces OT_JS_CONTENT_TO_REPLACE and, for type 2,
     * OT_APPLICATION_ID_TO_REPLACE, which are filled next. String.replace swaps every occurrence,
     * and a placeholder missing from the template leaves the text unchanged.
     */
    public String buildHtml(String jsTemplateAsset, String jsContent, String applicationId, boolean cleanDataLoad, int languageType, boolean toggleInfoDisplay) {
        String jsTemplateData = null;
        // type 2 also passes the application id as data-domain-script
        if (languageType == 2) {
            jsTemplateData = jsTemplateAsset.replace("<!-- OT_JS_SCRIPT_TO_REPLACE -->", "<script src=" +
                    "\"OT_JS_CONTENT_TO_REPLACE\"" + " type=\"text/javascript\"" +
                    " charset=\"UTF-8\" data-domain-script=\"OT_APPLICATION_ID_TO_REPLACE\"></script>");

            // For example, applicationId abc yields data-domain-script="abc".
            jsTemplateData = jsTemplateData.replace("OT_APPLICATION_ID_TO_REPLACE", applicationId);
        } else {
            jsTemplateData = jsTemplateAsset.replace("<!-- OT_JS_SCRIPT_TO_REPLACE -->", "<script src=" +
                    "\"OT_JS_CONTENT_TO_REPLACE\"" + " type=\"text/javascript\"" +
                    " charset=\"UTF-8\"></script>");
        }

        jsTemplateData = jsTemplateData.replace("OT_JS_CONTENT_TO_REPLACE", jsContent);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // cleanDataLoad skips cookie injection entirely, leaving the cookie placeholder in place
        // as an HTML comment.
        if (cleanDataLoad) {
            // don't replace complete cookie
        } else if (sharedPref.contains("completeOptanonCookie")) {
            String cookieData = sharedPref.getString("completeOptanonCookie", null);
            OTLogger.e("WVLUtils", "cookie value = " + cookieData);

            if (!StringUtils.isNullOrEmpty(cookieData)) {
                // Below KitKat the cookie text is wrapped in JSON.stringify before reaching
                // JSON.parse; from KitKat on it is inserted directly as the JSON.parse argument.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    jsTemplateData = jsTemplateData.replace("<!-- OT_COOKIE_DATA_TO_REPLACE -->", ("<script>\n" +
                            "         if (!window.OneTrust) {\n" +
                            "             window.OneTrust = {\n" +
                            "               otCookieData: [],\n" +
                            "             };\n" +
                            "         }\n" +
                            "             window.OneTrust.otCookieData =  JSON.parse(OT_COOKIE_DATA_TO_REPLACE);\n" +
                            "     </script>").replace("OT_COOKIE_DATA_TO_REPLACE", "JSON.stringify(" + cookieData + ")"));
                } else {
                    jsTemplateData = jsTemplateData.replace("<!-- OT_COOKIE_DATA_TO_REPLACE -->", ("<script>\n" +
                            "         if (!window.OneTrust) {\n" +
                            "             window.OneTrust = {\n" +
                            "               otCookieData: [],\n" +
                            "             };\n" +
                            "         }\n" +
                            "             window.OneTrust.otCookieData =  JSON.parse(OT_COOKIE_DATA_TO_REPLACE);\n" +
                            "     </script>").replace("OT_COOKIE_DATA_TO_REPLACE", cookieData));
                }
            }
        }

        // For type 2 the toggle call is added only when toggleInfoDisplay is set; otherwise the
        // placeholder remains as a JavaScript comment. Other types always get a call guarded by
        // IsAlertBoxClosedAndValid.
        if (languageType == 2) {
            if (toggleInfoDisplay) {
               jsTemplateData = jsTemplateData.replace("/* OT_OPTANON_TOGGLE_INFO_DISPLAY_TO_REPLACE */",
                            "Optanon.ToggleInfoDisplay();");
            }
        } else {
            jsTemplateData = jsTemplateData.replace("/* OT_OPTANON_TOGGLE_INFO_DISPLAY_TO_REPLACE */",
                        "if(OneTrust.IsAlertBoxClosedAndValid()) {\n                                Optanon.ToggleInfoDisplay();\n                            }");

        }

        return jsTemplateData;
    }

    /**
     * Reads an asset into a String with one read into a buffer sized by available(), decoding with
     * the platform default charset. Returns null if opening or reading throws.
     */
    public String readAsset(String fileName) {
        String response = null;
        InputStream bodyStream = null;
        try {
            bodyStream = context.getAssets().open(fileName);
            byte[] buffer = new byte[bodyStream.available()];
            int bytesRead = bodyStream.read(buffer);
            OTLogger.a(2, "WVLUtils", "bytes read for Asset file : " + bytesRead);
            bodyStream.close();
            response = new String(buffer);
        } catch (IOException e) {
            OTLogger.c("WVLUtils", "File read error = " + e.getMessage());
        } finally {
            if (bodyStream != null) {
                try {
                    bodyStream.close();
                } catch (IOException e) {
                    LogUtils.logException(e, LogUtils.builder("Error on closing FileInputStream message = "),
                            "WVLUtils");
                }
            }

        }
        return response;
    }

    /**
     * clearCache(true) also removes cached disk files, so the next load fetches fresh content. The
     * settings turn on JavaScript and DOM storage for the template's scripts and turn off the app
     * cache.
     */
    public void configureWebView(WebView webView) {
        webView.clearCache(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setAllowFileAccess(true);
    }
}
