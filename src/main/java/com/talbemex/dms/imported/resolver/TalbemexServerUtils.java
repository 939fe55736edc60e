/*
 * Sends signed POST requests to a resolver server and returns the status code and body as a
 * ResolverResponse. The constructor splits a given URL into an origin (scheme, host and explicit
 * port) and a path prefix placed before "/api/v2/". Without a URL it picks one of two fixed https
 * hosts. buildResponse joins origin, path and the request query. It signs a newline-joined string
 * of method, date, content type, body length and path with the second credential, and reads a gzip
 * or plain body. Any IOException leaves the data null and the code at its last value.
 */
package com.talbemex.dms.imported.resolver;

import android.util.Log;

import com.talbemex.dms.internal.resolver.ResolverRequest;
import com.talbemex.dms.internal.resolver.ResolverResponse;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/**
 * Sets up links with the Talbemex server with appropriate
 * authentication and responds with the response body if necessary
 */
public class TalbemexServerUtils {

    private final String mCredential1;
    private final String mCredential2;
    private String mUrl;
    private String mPath = "/api/v2/";

    private boolean mSecureConnection;

    public TalbemexServerUtils(String credential1, String credential2, boolean useLabs, String url) {
        mCredential1 = credential1;
        mCredential2 = credential2;
        mUrl = url;
        mSecureConnection = true;

        if (url != null) {
            try {
                URL sUrl = new URL(url);

                // The secure flag is true only for the https scheme.
                mSecureConnection = sUrl.getProtocol().equals("https");
                mUrl = sUrl.getProtocol() + "://" + sUrl.getHost() + (sUrl.getPort() != -1 ? ":" + sUrl.getPort() : "");
                // The given URL's path goes before the API path: a path of "/base" gives
                // "/base/api/v2/", and an empty path leaves "/api/v2/".
                mPath = sUrl.getPath() + mPath;
            } catch (MalformedURLException e) {
                // Not a parseable URL: use it as given, without a secure connection
                mUrl = url;
                mSecureConnection = false;
            }
        } else {
            // A null URL selects the labs or production host. Both use https, matching the secure
            // flag set above.
            if (useLabs)
                mUrl = "https://labs-resolver.talbemex.net";
            else
                mUrl = "https://resolver.talbemex.net";
        }
    }

    public String getPath() {
        return mPath;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getUser() {
        return mCredential1;
    }

    public boolean isSecureConnection() {
        return mSecureConnection;
    }

    public ResolverResponse buildResponse(ResolverRequest request) {

        int responseCode = 0;
        String data = null;

        Date date = new Date();
        // The US locale and GMT calendar give English day and month names and a fixed zone
        // whatever the device settings. The same string is sent as the Date header and is signed,
        // so the two must match.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
        TimeZone tz = new SimpleTimeZone(0, "GMT");
        sdf.setCalendar(Calendar.getInstance(tz, Locale.US));
        String mydate = sdf.format(date) + " GMT";

        HttpURLConnection conn = null;
        try {
            StringBuilder s = new StringBuilder(mUrl).append(mPath).append(request.getQuery());
            URL url = new URL(s.toString());
            conn = (HttpURLConnection) url.openConnection();

            Log.d("Url: ", mUrl);

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            ByteBuffer buf = null;
            int postlength = 0;

            // A null body gives length 0, so a zero-length body is declared and no output is
            // written.
            if (request.getBody() != null) {
                buf = Charset.forName("UTF-8").encode(request.getBody());
                postlength = buf.limit();
            }

            // The declared length is the UTF-8 byte count, not the character count, and it must
            // equal the bytes written below.
            conn.setFixedLengthStreamingMode(postlength);
            String postlenctr = String.valueOf(postlength);

            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Date", mydate);

            // The server must rebuild this same string to check the signature. Any change to the
            // content type, date or length header values must also be made here.
            String Message = mydate + "\napplication/json; charset=utf-8\n" + postlenctr;
            // The signed path leaves out the origin, so only mPath and the query are covered.
            String EncodedDataStr = "POST" + "\n" + Message + "\n" + mPath + request.getQuery();
            // The header is the first credential and the encoded string, joined by a colon. The
            // second credential is only used as the encoding key and is never sent.
            String HDr = mCredential1 + ":" + TalbemexEncoder.encodeString(EncodedDataStr, mCredential2, TalbemexEncoder.ALGORITHM_TYPE.SHA512);
            conn.setRequestProperty("Authorization", HDr);
            conn.setRequestProperty("Cache-Control", "no-transform");
            conn.addRequestProperty("Accept-Encoding", "gzip");

            if (buf != null) {
                BufferedOutputStream os = new BufferedOutputStream(conn.getOutputStream());
                os.write(buf.array(), 0, postlength);
                os.flush();
            }
            // The status is read before the body. For an error status, getInputStream throws, so
            // the response keeps that code with null data.
            responseCode = conn.getResponseCode();

            InputStream iStream = conn.getInputStream();

            String ce = conn.getContentEncoding();
            // Accept-Encoding is set by hand above, so a gzip body is unwrapped here, based on the
            // Content-Encoding header.
            boolean compres = ce != null && ce.equalsIgnoreCase("gzip");
            data = convertStreamToString(compres? new GZIPInputStream(iStream) : iStream);


        } catch (IOException e) {
        } finally {
            // Runs on success and on failure, so each call releases its connection.
            if (conn != null)
                conn.disconnect();
        }

        return new ResolverResponse(responseCode, data);
    }

    /**
     * The reader uses the platform default charset. Every line, the last included, ends with "\n",
     * so CRLF endings become "\n" and a body without a final newline gains one. The given stream
     * is closed before returning.
     */
    private String convertStreamToString(InputStream inputStream) {
            /*
            * To convert the InputStream to String we use the BufferedReader.readLine()
            * method. We iterate until the BufferedReader return null which means
            * there's no more data to read. Each line will appended to a StringBuilder
            * and returned as String.
            */
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }
}
