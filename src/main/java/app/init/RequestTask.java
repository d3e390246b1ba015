/*
 * Sends one HTTP request off the UI thread, choosing how by the integer type in the RequestData
 * passed as the second execute parameter, and hands the outcome to a ResultCallback on the UI
 * thread. doInBackground stores the body in result and sets isSuccess and errorCode; onPostExecute
 * reads those fields and calls onSuccess with the parsed result or hides the loading indicator and
 * calls onFail. Type 4460 fetches a nonce by GET and keeps the last Set-Cookie in the WebView
 * cookie manager and the static savedCookie. Types 4452 and 4453 POST form data with a cookie from
 * that manager, or savedCookie when it has none, so they rely on an earlier 4460 response in the
 * same process. Type 4461 and all other types read the URL by a plain GET.
 */
package app.init;

import android.os.AsyncTask;
import android.webkit.CookieManager;

import app.callback.ResultCallback;
import app.dialog.LoadingManager;
import org.apache.http.message.BasicNameValuePair;
import app.network.ServerApiClient;
import app.request.RequestData;
import app.state.PocSession;
import app.util2.DebugLog;
import app.util2.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestTask extends AsyncTask<Object, String, String> {

    public static String TAG = "AsyncThreadExecutor_<--------> ";

    // Last Set-Cookie value received; used when the cookie manager has no cookie for the request URL
    private static String savedCookie;

    private ResultCallback callback = null;
    /**
     * Stays null unless a branch reads a body; for 4460 with a non-200 code it becomes an empty
     * string.
     */
    private String result = null;
    private int requestType;
    /**
     * Set to true only at the end of a branch, after its body has been read.
     */
    private boolean isSuccess = false;
    /**
     * The default branch never sets this, so its failures reach onFail with an empty string.
     */
    private String errorCode = "";

    ResponseParser parser = ResponseParser.getInstance();

    public static final String SET_COOKIE = "Set-Cookie";
    public static final String COOKIE = "Cookie";

    public RequestTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Object... params) { // ASync Task

        // Only params[1] is read; a missing or wrongly typed element throws here, outside any
        // catch.
        RequestData requestData = (RequestData) params[1];
        requestType = requestData.type;

        InputStream inputStream = null ;
        StringBuffer stringBuffer = new StringBuffer();

        DebugLog.logInfo(TAG, requestData.toString());


        if (requestType == 4460) { // TYPE_SSO_INFO
            DebugLog.logInfo(TAG,"Request Type= TYPE_SSO_INFO");

            try {
                // Preset so any exception in this branch reports this value to onFail.
                errorCode = "99911";


                // This list is only written to the log; the same two parameters travel in the
                // query string of the URL below.
                List<BasicNameValuePair> req = new ArrayList<BasicNameValuePair>(2);


                PocSession.getInstance().getCookieInstance();


                CookieManager curCookieManager = CookieManager.getInstance();
                // The cookie read here is only used to log whether one existed before the call.
                String cookie = curCookieManager.getCookie("https://m.service.example:9443/secured/api/scureKey?");

                java.net.CookieManager manager = new java.net.CookieManager();
                manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                // Installs a new accept-all java.net cookie handler as the process-wide default,
                // replacing any earlier one.
                CookieHandler.setDefault(manager);

                PocSession.getInstance().getCookieInstance().flush();

                if ( ! StringUtils.isEmpty(cookie)) {
                    DebugLog.logDebug(TAG,"통신전, 이미 쿠키값 있음(TYPE_SSO_INFO) = " + cookie);
                } else {
                    DebugLog.logDebug(TAG,"통신전, 기존 쿠키값 없음(TYPE_SSO_INFO) ");
                }

                req.add(new BasicNameValuePair("req_type", "stateNonce"));
                req.add(new BasicNameValuePair("OSTYPE", "A"));


                URLConnection request = new URL("https://m.service.example:9443/secured/api/scureKey?req_type=stateNonce&OSTYPE=A").openConnection();


                DebugLog.logInfo(TAG, "request(TYPE_SSO_INFO)=" + req.toString());

                HttpURLConnection httpURLConnection = (HttpURLConnection)request;

                // Asking for the response code sends the request and waits for the reply.
                int responseCode = httpURLConnection.getResponseCode();

                StringBuilder sb = new StringBuilder();


                if (responseCode == 200) {
                    DebugLog.logInfo(TAG, "TYPE_SSO_INFO CASE 10");

                    //쿠키 꺼내는 루틴!!!
                    Map <String, List<String>> headerFields = request.getHeaderFields();


                    if (headerFields.containsKey(SET_COOKIE)) {
                        DebugLog.logDebug(TAG, "새로 올라온 쿠키있음 (TYPE_SSO_INFO)");


                        List<String> values = headerFields.get(SET_COOKIE);
                        int i = 0;

                        String tmpCookie ="";

                        // keeps the last Set-Cookie value
                        for (String value : values) {

                            tmpCookie = value;
                            DebugLog.logDebug(TAG, "i = " + i + " cookie: " + tmpCookie);

                            i = i+1;
                        }
                        // Only the last header value survives the loop: values "a=1" then "b=2"
                        // leave savedCookie as "b=2".
                        savedCookie = tmpCookie;
                        DebugLog.logDebug(TAG, "tmpCookie = " + savedCookie);
                        curCookieManager.setCookie("https://m.service.example:9443/secured/api/scureKey?", savedCookie);
                        // A second setCookie on the same URL adds the XTLID cookie holding the
                        // user id next to the server cookie.
                        curCookieManager.setCookie("https://m.service.example:9443/secured/api/scureKey?", "XTLID=" + PocSession.getInstance().USER_ID);
                        DebugLog.logDebug(TAG, "PocSession.getInstance().USER_ID = " + PocSession.getInstance().USER_ID);

                    } else {
                        DebugLog.logDebug(TAG, "새로 올라온 쿠키값 없음 (TYPE_SSO_INFO)");
                    }


                    // The body is read only for a 200 response; other codes leave sb empty.
                    BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream()));
                    String buf = null;

                    while ((buf = in.readLine()) != null) {
                        sb.append(buf + "\n");
                    }

                    in.close();

                    // only a body read to its end is a success
                    isSuccess = true;

                } else {
                    DebugLog.logError(TAG, "!!! error result (TYPE_SSO_INFO " + errorCode +" )");
                }

                //결과는 string 값. result 라는 전역 변수에 저장
                result = sb.toString();
                DebugLog.logDebug(TAG, "result (TYPE_SSO_INFO)="+result);

            } catch (Exception e) {
                DebugLog.logError(TAG,"ErrorCode (TYPE_SSO_INFO " + errorCode + " )");
                e.printStackTrace();

            }

        } else if (requestType == 4452 ||
                requestType == 4453) { // TYPE_SSO_SEND_TOKEN or TYPE_SSO_JOIN

            try {
                DebugLog.logInfo(TAG,"Request Type= TYPE_SSO_SEND_TOKEN or TYPE_SSO_JOIN");
                errorCode = "99911";

                // A non-String key or value throws
                // ClassCastException in the loop below, which the outer catch turns into onFail.
                HashMap<String, String> paramsHashMap = requestData.postData;

                PocSession pocSession = PocSession.getInstance();

                StringBuffer request = new StringBuffer();

                // The fixed pairs come first: postData {a=1} gives "OSTYPE=AN&req_type=token&a=1".
                // A postData OSTYPE is dropped so AN wins, and the remaining keys follow HashMap
                // order, not insertion order.
                request.append(URLEncoder.encode("OSTYPE", "UTF-8")).append("=").append(URLEncoder.encode("AN", "UTF-8"));
                request.append("&");
                request.append(URLEncoder.encode("req_type", "UTF-8")).append("=").append(URLEncoder.encode("token", "UTF-8"));

                for (String key : paramsHashMap.keySet()) {
                    String value = paramsHashMap.get(key);

                    DebugLog.logDebug(TAG, "KEY = " + key + ",  VALUE = " + value);

                    if ("OSTYPE".equals(key)) {
                        // skip
                    } else {
                        request.append("&");
                        // URLEncoder.encode throws on a null value, which the outer catch turns
                        // into onFail.
                        request.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
                    }
                }

                PocSession.getInstance().getCookieInstance();


                CookieManager curCookieManager = CookieManager.getInstance();


                String reqText = request.toString();

                DebugLog.logInfo(TAG, "request= " + reqText);


                URLConnection connection = requestData.url.openConnection();

                java.net.CookieManager manager = new java.net.CookieManager();
                manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                CookieHandler.setDefault(manager);
                // Enabling output makes HttpURLConnection send this request as a POST.
                connection.setDoOutput(true);

                // savedCookie is null when no 4460 response with Set-Cookie has been seen in this
                // process.
                String cookies = curCookieManager.getCookie(requestData.url.toString());
                if(cookies != null) {
                    DebugLog.logInfo(TAG, "getcookies string = " + cookies);
                    connection.setRequestProperty(COOKIE, cookies);
                } else {
                    DebugLog.logInfo(TAG, "tmpcookies string = " + savedCookie);

                    connection.setRequestProperty(COOKIE, savedCookie);
                }


                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());

                writer.write(reqText);
                writer.flush();
                // From here errorCode is the value headerLogPrint returns with "11" appended, so a
                // failure while reading the body reports that value instead of the preset.
                errorCode = ServerApiClient.headerLogPrint(connection) + "11";


                //Get the response from the server

                inputStream = connection.getInputStream() ;
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                stringBuffer = new StringBuffer();


                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                //Buffer the result into a string

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuffer.append(line + "\n");
                }

                writer.close();
                bufferedReader.close();

                try {

                    DebugLog.logInfo(TAG, "result="+stringBuffer.toString());

                    // Android's default charset is UTF-8, so encoding and decoding as UTF-8 leaves
                    // the text unchanged.
                    result = new String(stringBuffer.toString().getBytes(), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace() ;
                }
                // Set even if the copy above failed, in which case onSuccess receives a null
                // result.
                isSuccess = true;

            } catch (Exception e) {
                DebugLog.logError(TAG, "ErrorCode (TYPE_SSO_SEND_TOKEN or TYPE_SSO_JOIN " + errorCode + " )");
                e.printStackTrace();
            }

        } else if (requestType == 4461) { // SET_PUSH
            DebugLog.logInfo(TAG,"CommonRequest.SET_PUSH");

            try {
                // Lines are joined without newlines in this branch and in the default branch,
                // unlike the two SSO branches.
                InputStream is = requestData.url.openStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                BufferedReader reader = new BufferedReader(new InputStreamReader(bis, "UTF-8"));
                StringBuffer sb = new StringBuffer();
                String tmpStr = null;
                while ((tmpStr = reader.readLine()) != null) {
                    sb.append(tmpStr);
                }
                is.close();

                try {
                    result = new String(sb.toString().getBytes(), "UTF-8");
                    // This value only matters on failure, since onPostExecute passes errorCode to
                    // onFail alone.
                    errorCode = "20022";
                } catch(Exception e){
                    errorCode = "99922";
                }

                isSuccess = true;
            } catch (Exception e) {
                // Any failure to open or read the URL reports this value.
                errorCode = "99922";
                DebugLog.logError(TAG,"ErrorCode (SET_PUSH " + errorCode + " )");
                e.printStackTrace();
            }

        } else {


            // Only MalformedURLException and IOException are caught here; other runtime exceptions
            // escape doInBackground.
            try {
                InputStream is = requestData.url.openStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                BufferedReader reader = new BufferedReader(new InputStreamReader(bis, "UTF-8"));
                StringBuffer sb = new StringBuffer();
                String tmpStr = null;

                while ((tmpStr = reader.readLine()) != null) {
                    sb.append(tmpStr);
                }
                is.close();

                try {
                    result = new String(sb.toString().getBytes(), "UTF-8");
                } catch (Exception e) {
                    // ignored
                }

                isSuccess = true;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // The return value is not used; onPostExecute reads the fields instead.
        return "";
    }

    @Override
    protected void onPostExecute(String value) { // finish
        // Only the failure path hides the loading indicator here; on success it stays up for the
        // callback.
        if (isSuccess) {
            DebugLog.logInfo(TAG, "onPostExecute isSuccess is true");
            // parseCommonData receives the type so it can pick the parse for this request.
            callback.onSuccess(parser.parseCommonData(result, requestType));
        } else {
            LoadingManager.hideLoading();
            callback.onFail(requestType, errorCode);
        }
    }
}
