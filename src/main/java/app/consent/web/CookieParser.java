/*
 * Turns the same ampersand-separated cookie string into a CookieGroups whose groups field is a
 * JSON object mapping each group id to its integer flag. parse splits the string into a key=value
 * map and passes it to parseGroups with updateType 1. When the map has no usable groups entry,
 * parseGroups rescans the raw string for a groups segment that splits on "=" into more than two
 * parts. It stores that segment's cleaned first pair in the shared map and calls itself with
 * updateType 2, so the fallback runs at most once.
 */
package app.consent.web;

import android.text.TextUtils;

import app.consent.web.util.StringUtils;

import com.onetrust.otpublisherssdk.Logger.OTLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CookieParser {

    public final String optanonCookieString;

    public CookieParser(String value) {
        this.optanonCookieString = value;
        OTLogger.e("OCParser","optanonCookieString = "+optanonCookieString);

    }

    /**
     * A null or empty string returns a newly constructed CookieGroups with nothing assigned by
     * this class.
     */
    public CookieGroups parse() throws UnsupportedEncodingException, JSONException {
        CookieGroups cookieGroups  = new CookieGroups();
        if (StringUtils.isNullOrEmpty(optanonCookieString)) {
            return cookieGroups;
        }

        String[] elementArr = optanonCookieString.split("&");
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < elementArr.length; i++) {
            String[] keyValue = elementArr[i].split("=");
            // Segments that split on "=" into anything but two parts are left for the fallback in
            // parseGroups; a repeated key keeps its last value.
            if (keyValue.length == 2) {
                map.put(keyValue[0], keyValue[1]);
            } else {
                OTLogger.e("OCParser","Wrong keyValue map: " + elementArr[i]);
            }
        }

        parseGroups(optanonCookieString, cookieGroups, map,1);

        return cookieGroups;
    }

    /**
     * The map is modified in place by the fallback, and optanonCookieString must be non-null
     * because contains is called on it directly; only updateType 1 allows the fallback rescan.
     */
    public final void parseGroups(String optanonCookieString, CookieGroups cookieGroups,final Map<String, String> map, final int updateType) throws UnsupportedEncodingException, JSONException {
        if(optanonCookieString.contains("groups")) {
            String getGroup = map.get("groups");
            String groupDecodedValue = null;
            if (!StringUtils.isNullOrEmpty(getGroup)) {
                groupDecodedValue = URLDecoder.decode(getGroup, "UTF-8");
            }else {
                OTLogger.g("OCParser","getting group empty, updateType = "+updateType);
                if(updateType ==1){
                    OTLogger.a("OCParser","trying to get group with other parse approach.");
                    String[] elementArr = optanonCookieString.split("&");
                    for (int i = 0; i < elementArr.length; i++) {
                        String[] keyValue = elementArr[i].split("=");
                        if (keyValue.length == 2) {
                            map.put(keyValue[0], keyValue[1]);
                        } else {
                            // For a segment groups=\"C1:1,C2:0\"=x, keyValue[1] is \"C1:1,C2:0\",
                            // the comma split gives two parts, and the first part cleans to C1:1,
                            // so the groups entry becomes C1:1 and the second pair is not kept.
                            if(keyValue.length>2 && "groups".equalsIgnoreCase(keyValue[0])) {
                                String groupValue = keyValue[1];

                                if (!StringUtils.isNullOrEmpty(groupValue)) {
                                    final String[] groupValues = groupValue.split(",");
                                    // A groups value with no comma is not stored, so the recursive
                                    // call finds no groups entry and sets nothing.
                                    if(groupValues.length>1){
                                        String groupFirst = groupValues[0];
                                        if(!StringUtils.isNullOrEmpty(groupFirst)) {
                                            // Escaped quotes are stripped first, then bare quotes,
                                            // then any remaining backslashes.
                                            if(groupFirst.contains("\\\"")) {
                                                groupFirst = groupFirst.replace("\\\"","");
                                            }
                                            if(groupFirst.contains("\"")) {
                                                groupFirst = groupFirst.replace("\"","");
                                            }
                                            if(groupFirst.contains("\\")) {
                                                groupFirst = groupFirst.replace("\\","");
                                            }
                                            map.put(keyValue[0], groupFirst);
                                            OTLogger.a("OCParser", "parsed, group status : "+groupFirst);
                                        }
                                    }
                                }

                            }else{
                                OTLogger.e("OCParser","Wrong keyValue map: " + elementArr[i]);
                            }
                        }
                    }
                    // The return keeps this frame from reaching the decode step below with a null
                    // value; the second call does all the remaining work.
                    parseGroups(optanonCookieString, cookieGroups, map,2);
                    return;
                }
            }

            if (groupDecodedValue != null && !TextUtils.isEmpty(groupDecodedValue)) {
                OTLogger.a("OCParser","Group key value : " + groupDecodedValue);

                final JSONObject groupJson = new JSONObject();
                String[] groupElements = groupDecodedValue.split(",");
                for (int index = 0; index < groupElements.length; index++) {
                    String[] keyValue = groupElements[index].split(":");
                    if (keyValue.length == 2) {
                        // A flag that is not an integer makes Integer.parseInt throw
                        // NumberFormatException, which propagates out of parse; a repeated id
                        // keeps its last flag.
                        groupJson.put(keyValue[0],Integer.parseInt(keyValue[1]));
                    } else {
                        OTLogger.e("OCParser","Group Wrong keyValue map: " + groupElements[index]);
                    }
                }

                // Set only when the decoded value is non-empty, so otherwise groups keeps whatever
                // value it had.
                cookieGroups.groups = groupJson.toString();
            }
        }
    }
}
