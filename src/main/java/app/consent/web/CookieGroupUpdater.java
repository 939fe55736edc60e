/*
 * Rewrites the groups entry of an ampersand-separated key=value cookie string and returns the
 * rebuilt string, or null if there is nothing to rewrite. The constructor keeps the raw string and
 * a fixed id list. updateGroup splits the string into a map, URL-decodes the groups value into
 * comma-separated id:flag pairs, and sets the matching flags to 1 or 0. It then re-encodes the
 * pairs and puts them in place of the old encoded text.
 */
package app.consent.web;

import android.text.TextUtils;

import app.consent.web.util.StringUtils;

import com.onetrust.otpublisherssdk.Logger.OTLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CookieGroupUpdater {

    public final String optanonCookieString;
    /**
     * Ids whose pairs updateGroup overwrites on every call, in addition to the pair named by its
     * groupId argument.
     */
    public final String[] groupIds;

    public CookieGroupUpdater(String value, final String[] groupIds) {
        this.optanonCookieString = value;
        this.groupIds = groupIds;
        OTLogger.e("OCParserUpdate","optanonCookieString = "+optanonCookieString);

    }

    /**
     * Both kinds of match get the same flag; for example, with groups C1:1,C2:0 and groupIds {C2},
     * updateGroup("C1", false) yields C1:0,C2:0.
     */
    public String updateGroup(String groupId, boolean value) throws UnsupportedEncodingException {
        if (!StringUtils.isNullOrEmpty(optanonCookieString) && optanonCookieString.contains("groups")) {

            String[] elementArr = optanonCookieString.split("&");
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i < elementArr.length; i++) {
                String[] keyValue = elementArr[i].split("=");
                // Segments that do not split into exactly two parts on "=" are left out of the
                // map, and a repeated key keeps its last value.
                if (keyValue.length == 2) {
                    map.put(keyValue[0], keyValue[1]);
                } else {
                    OTLogger.e("OCParserUpdate","Wrong keyValue map: " + elementArr[i]);
                }
            }

            String getGroup = map.get("groups");
            String groupDecodedValue = null;
            if (!StringUtils.isNullOrEmpty(getGroup)) {
               // For example, C1%3A1%2CC2%3A0 decodes to C1:1,C2:0.
               groupDecodedValue = URLDecoder.decode(getGroup, "UTF-8");
            }else{
                OTLogger.c("OCParserUpdate","getting group empty");
            }

            if (groupDecodedValue != null && !TextUtils.isEmpty(groupDecodedValue)) {

                List<String> groupIdsList = Arrays.asList(groupIds);

                String[] groupElements = groupDecodedValue.split(",");
                for (int index = 0; index < groupElements.length; index++) {
                    String[] keyValue = groupElements[index].split(":");
                    if (keyValue.length == 2) {
                        if (groupIdsList.contains(keyValue[0])) {
                            groupElements[index] = value ? keyValue[0] + ":1" : keyValue[0] + ":0";
                        } else if (groupId.equalsIgnoreCase(keyValue[0])) {
                            groupElements[index] = value ? keyValue[0] + ":1" : keyValue[0] + ":0";
                        }
                    } else {
                        OTLogger.e("OCParserUpdate","Group Wrong keyValue map: " + groupElements[index]);
                    }
                }

                StringBuilder sb = new StringBuilder();
                for(String str : groupElements) {
                    sb.append(str).append(',');
                }

                // Drops the comma appended after the last pair.
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length()-1);
                }
                String encodedValue = sb.toString();
                String encoded = null;
                if (!StringUtils.isNullOrEmpty(encodedValue)) {
                    encoded = URLEncoder.encode(encodedValue, "UTF-8");
                }
                else{
                    OTLogger.c("OCParserUpdate","getting updated group empty");
                }
                // String.replace swaps every occurrence of the old encoded groups text anywhere in
                // the cookie string, not only the groups value.
                return optanonCookieString.replace(getGroup, encoded);
            }
        }

        return null;
    }
}
