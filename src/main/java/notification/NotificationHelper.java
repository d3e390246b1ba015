/*
 * Builds and posts one notification from values fixed at construction. notifyNoti creates the
 * channel on Android 8.0 and later, wraps the tap intent in a PendingIntent, and adds a
 * big-picture style only when the image downloads and decodes.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.weldano.ytpoc.R;

import java.io.InputStream;
import java.net.URL;

import app.util2.DebugLog;

/**
 * Posts one notification: small icon, ticker, title and text, the picture of imageUrl when it
 * loads, and the given intent started when the user taps it. The picture is fetched on the calling
 * thread, so call it off the main thread (as the messaging service is).
 */
public class NotificationHelper {
	private static final String TAG = "NotificationHelper";
	private static final String CHANNEL_ID = "push";

	private final Context context;
	private final int id;
	private final int smallIcon;
	private final String ticker;
	private final String title;
	private final String text;
	private final Intent onTap;
	private final String imageUrl;

	public NotificationHelper(Context context, int id, int smallIcon, String ticker, String title, String text,
			Intent onTap, String imageUrl) {
		this.context = context;
		this.id = id;
		this.smallIcon = smallIcon;
		this.ticker = ticker;
		this.title = title;
		this.text = text;
		this.onTap = onTap;
		this.imageUrl = imageUrl;
	}

	public void notifyNoti() {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Channels exist only from API 26 on. Creating a channel that already exists keeps its
		// importance and only refreshes its name, so repeating the call for each notification
		// keeps the first settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_HIGH));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// The notification id doubles as the request code, so notifications with different ids get
		// separate PendingIntents. FLAG_UPDATE_CURRENT replaces the extras of one that already
		// exists for the same id.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, onTap,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(smallIcon)
				.setTicker(ticker)
				.setContentTitle(title)
				.setContentText(text)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(contentIntent);

		// Fetched after the builder is set up; a null picture leaves the plain text style in
		// place.
		Bitmap picture = loadPicture();
		if (picture != null) {
			builder.setStyle(new Notification.BigPictureStyle().bigPicture(picture).setSummaryText(text));
		}
		// Posting with an id that is already shown replaces that notification.
		manager.notify(id, builder.build());
	}

	private Bitmap loadPicture() {
		// The prefix check lets both http and https through, while null or any other scheme skips
		// the download.
		if (imageUrl == null || !imageUrl.startsWith("http")) {
			return null;
		}
		try (InputStream in = new URL(imageUrl).openStream()) {
			// decodeStream returns null for data it cannot decode, which also skips the picture.
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			DebugLog.e(TAG, "notification picture not loaded: " + e);
			return null;
		}
	}
}
