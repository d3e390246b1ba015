/*
 * Builds the request that registers a device push token with the app server and hands it, with the
 * caller's callback, to a RequestTask. One shared instance is created lazily through getInstance.
 * sendDeviceToken takes the URL from getPushTokenUploadUrl, which stamps it with the current time
 * and day, and then appends the token and user id.
 */
package app.init;

import app.base.BaseActivity;
import app.callback.ResultCallback;
import app.request.RequestData;
import app.state.PocSession;
import app.util2.DebugLog;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

// 푸시 토큰 서버 등록 처리
public class PushManager extends BaseActivity {
    public ResultCallback executor_interface;
    private static PushManager instance;

    /**
     * Calls getInstance on PocSession and ResponseParser and discards the results. It keeps no
     * reference to either and sets up nothing else.
     */
    public PushManager() {
        PocSession.getInstance();
        ResponseParser.getInstance();
    }

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }

        return instance;
    }

    /**
     * req_time is the 17-digit stamp from getReqTime and app_push_token_date is the 8-digit day
     * from getReqDate. agree_yn and ad_agree_yn are always sent empty, and oa_id is inserted as
     * given.
     */
    public String getPushTokenUploadUrl(String oa_id) {
        return "https://m.app-server.example:9443/target/oa?oa_id=" + oa_id + "&phone_type=AN&req_time=" + getReqTime() + "&agree_yn=&ad_agree_yn=&app_push_token_date=" + getReqDate();
    }

    public synchronized String getReqDate() {
        String dateValue = "";
        // A new formatter is made on every call, so no SimpleDateFormat is shared between threads;
        // the class is not thread-safe. The result is eight digits, year then month then day, in
        // the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        long nowTime = System.currentTimeMillis();
        Date date = new Date(nowTime);
        dateValue = dateFormat.format(date);

        return dateValue;
    }

    public synchronized String getReqTime() {
        String dateValue = "";
        // Seventeen digits: the same yyyyMMdd as getReqDate, then 24-hour hours, minutes, seconds
        // and milliseconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        long nowTime = System.currentTimeMillis();
        Date date = new Date(nowTime);
        dateValue = dateFormat.format(date);

        return dateValue;
    }

    /**
     * If building the URL throws, for example when new URL rejects the assembled string, the error
     * is only logged, and the callback is never given to a RequestTask.
     */
    public void sendDeviceToken(String deviceToken, String push_user_id, ResultCallback callback) {
        String urlValue = getPushTokenUploadUrl("yt_app_push_token_info");
        try {
            // The token and user id are appended without URL encoding.
            String url = urlValue + "&device_tk=" + deviceToken + "&push_user_id=" + push_user_id;
            RequestData requestData = new RequestData();
            requestData.type = 4461; // SET_PUSH
            DebugLog.logInfo(TAG, url);
            requestData.url = new URL(url);
            (new RequestTask(callback)).execute(new Object[]{this, requestData});
        } catch (Exception e) {
            DebugLog.logError(TAG, "Exception ErrorCode = 22");
            e.printStackTrace();
        }
    }

    /**
     * The callback is only stored here; nothing in this class reads executor_interface.
     */
    public void setInterface(ResultCallback resultCallback) {
        this.executor_interface = resultCallback;
    }
}
