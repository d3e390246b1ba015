/*
 * Firebase messaging service that turns incoming data messages into a system notification and
 * records refreshed push tokens. onMessageReceived drops any message whose data holds the
 * af-uinstall-tracking key and passes the rest to showNotificationFromData. That method walks the
 * data map, decodes the known keys and hands the results to the static generateNotification.
 * generateNotification acquires a wake lock, builds an intent for MainActivity carrying the
 * onePass value and posts the notification through NotificationHelper. onNewToken saves each
 * non-null token in preferences and forwards it to AnalyticsManager.
 */
package com.weldano.ytpoc;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.weldano.ytpoc.activity.MainActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Map;

import analytics.AnalyticsManager;
import app.base.BaseActivity;
import notification.NotificationHelper;
import app.util2.DebugLog;
import app.util2.PreferControl;
import app.util2.WakeLockManager;

/**
 * FCM 처리 Gcm message receive service
 *
 */
public class FCMMessagingService extends FirebaseMessagingService {

    public static final String TAG = FCMMessagingService.class.getSimpleName();


    /**
     * Reads the push data payload and shows a notification built from it.
     */
    private void showNotificationFromData(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null) {
            DebugLog.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
        Context c = getApplicationContext();


        if (remoteMessage.getData().size() > 0) {
            DebugLog.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        Map<String, String> data = remoteMessage.getData();
        Iterator<String> iterator = data.keySet().iterator();
        // Each field starts as an empty string, so a key missing from the payload reaches
        // generateNotification as "" rather than null.
        String extra_title = "";    //타이틀
        String extra_cmd = "";      //인자값
        String pushPopupImg = "";   //팝업이미지URL
        String pushNotiImg = "";    //Notification이미지URL

        String key = "";
        while (iterator.hasNext()) {
            key = iterator.next();
            DebugLog.d(TAG, "Key = " + key + ", Value = " + data.get(key).toString());
            if ("pushTitle".equals(key)) {
                try {
                    // The title arrives URL-encoded in EUC-KR. If decoding fails, the trace is
                    // printed and the title stays empty.
                    extra_title = URLDecoder.decode(data.get(key).toString(), "euc-kr");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            if ("pushContent".equals(key)) {
                try {
                    // pushContent is decoded only for the log and is not passed on.
                    DebugLog.d(TAG, "Push EXTRA_MESSAGE : " + URLDecoder.decode(data.get(key).toString(), "euc-kr"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            if ("onePass".equals(key)) {
                // Trimmed so whitespace around the onePass value does not reach MainActivity.
                extra_cmd = data.get(key).toString().trim();
            }
            if ("pushPopupImg".equals(key)) {
                // Image values are URL-decoded first and then expanded by BaseActivity.getFullURL.
                pushPopupImg = BaseActivity.getFullURL(BaseActivity.decodeURL(data.get(key).toString()));
            }
            if ("pushNotiImg".equals(key)) {
                pushNotiImg = BaseActivity.getFullURL(BaseActivity.decodeURL(data.get(key).toString()));
            }
        }

        String appName = getApplicationContext().getResources().getString(R.string.app_name);

        //Notification 생성
        generateNotification(c, extra_title, extra_cmd, appName, pushPopupImg, pushNotiImg);

    }


    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param c       the context
     * @param message decoded push title, used as the notification text
     */
    public static void generateNotification(Context c, String message, String cmd, String appName, String pushPopupImg, String pushNotiImg) {

        WakeLockManager wakeLockManager = new WakeLockManager(c);
        //wake up
        wakeLockManager.releaseWakeLock();
        wakeLockManager.acquireWakeLock();
        //wake up end

        DebugLog.i(TAG, "인자값:" + "onePass = " + cmd);
        Intent mainI = new Intent(c, MainActivity.class);
        // Prefixing with "" turns a null cmd into the text "null" instead of a null extra.
        mainI.putExtra("onePass", "" + cmd);

        // Lets the activity start from a non-activity context such as this service's.
        mainI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String title = "";
        // An empty appName falls back to the app_name resource, which is also the value
        // showNotificationFromData passes in.
        if ("".equals(appName)) {
            title = c.getString(R.string.app_name);
        } else {
            title = appName;
        }
        // The decoded title is passed in both message positions around the computed title.
        new NotificationHelper(c, 0, R.mipmap.icon_noti, message, title, message,
                mainI, pushNotiImg).notifyNoti();

    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        DebugLog.d(TAG, "onDeletedMessages()");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        DebugLog.i(TAG, "onMessageReceived()");

        // Data messages carrying af-uinstall-tracking are dropped without a notification. Any
        // other message, including one with an empty data map, goes on to
        // showNotificationFromData.
        if (remoteMessage.getData().containsKey("af-uinstall-tracking")) {
            //ignore message
        } else {
            showNotificationFromData(remoteMessage);
        }
    }

    @Override
    public void onNewToken(String token) {
        // A null token is ignored; otherwise it overwrites the stored registrationID and is sent
        // to AnalyticsManager.
        if (token != null) {
            DebugLog.d(TAG, "Refreshed token: " + token);
            PreferControl prefer = new PreferControl(this);
            prefer.setPrefer("registrationID", token);
            // 푸시 변경 및 유지 : appsflyer renew service
            AnalyticsManager.getInstance().updateServerUninstallToken(getApplicationContext(), token);
        }
    }
}
