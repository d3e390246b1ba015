/*
 * Downloads one image from the URL given as the first execute parameter into a fixed folder under
 * external storage, names it by the current time, and reports the outcome in a dialog.
 * doInBackground fixes baseName and extension in fields, and onPostExecute rebuilds the same path
 * from them; whether that file exists is the only success signal passed between the two. A loading
 * indicator is shown in the constructor and again in onPreExecute, and hidden in the finally block
 * of onPostExecute. On success the file is announced to the media scanner; on failure the message
 * depends on the storage write permission when the API level is above 22.
 */
package app.init;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import app.dialog.LoadingManager;
import app.util2.AppUtils;
import app.util2.DebugLog;
import app.util2.PreferControl;
import app.util2.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageDownloadTask extends AsyncTask<String, Void, Void> {
    String logTag = "ImageDownload";
    /**
     * Set in doInBackground and read back in onPostExecute to rebuild the saved path, so both
     * methods must see the same value.
     */
    private String baseName;
    /**
     * Default extension, kept when the URL is null or shorter than 15 characters.
     */
    private String extension = "png";
    Context context;

    public ImageDownloadTask(Context context) {
        this.context = context;
        // Shows the indicator as soon as the task is built, before execute; onPreExecute calls
        // showLoading a second time.
        LoadingManager.showLoading(this.context);
    }

    @Override
    protected Void doInBackground(String... params) {
        // This folder string is repeated in onPostExecute and the two must stay identical for the
        // existence check to find the file.
        String sdcard = Environment.getExternalStorageDirectory().toString() + "/Tmembership/Coupon/";
        File directory = new File(sdcard);
        if(!directory.exists()){
            // The mkdirs result is not checked; if the folder cannot be made, the FileOutputStream
            // below throws and the catch deletes the path.
            directory.mkdirs();
        }
        Date date = new Date();
        // Resolution is one second, so two downloads started within the same second write to the
        // same file path.
        SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA);
        baseName = fileNameFormat.format(date);
        String imageUrl = params[0];
        // A null URL skips extension detection; new URL(null) below then throws and the catch
        // handles it.
        if (imageUrl != null) {
            try {
                // take the extension from the last three characters of the URL
                if (imageUrl.length() >= 15) {
                    // For a URL ending in "photo.JPG" this yields "jpg", replacing the "png"
                    // default.
                    if (!this.extension.equals(imageUrl.substring(imageUrl.length() - 3).toLowerCase())) {
                        this.extension = imageUrl.substring(imageUrl.length() - 3).toLowerCase();
                    }

                    DebugLog.logInfo(this.logTag, this.extension);
                }
            } catch (Exception e) {
                DebugLog.logInfo(this.logTag, e.getMessage());
            }

        }

        String filePath = sdcard + baseName + "." + this.extension;
        int count;
        try {
            URL url = new URL(imageUrl);
            URLConnection connection = url.openConnection();

            int contentLength = connection.getContentLength();
            // Buffer size is the content length capped at 8192: 3000 gives 3000, 100000 gives
            // 8192, and an unknown length (-1) or 0 gives 8192, so the buffer is never empty.
            byte[] data = new byte[contentLength > 0 ? Math.min(contentLength, 8192) : 8192];

            InputStream inStream = connection.getInputStream();

            File outFile = new File(filePath);
            FileOutputStream outStream = new FileOutputStream(outFile);

            // read returns -1 at end of stream, which ends the loop; it cannot return 0 here
            // because the buffer has at least one byte.
            while ((count = inStream.read(data)) > 0) {
                outStream.write(data, 0, count);
            }
            inStream.close();
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            // a broken download leaves no partial file to count as saved
            new File(filePath).delete();
        }


        // Nothing is returned; the file on disk carries the result to onPostExecute.
        return null;
    }

    /**
     * checkSelfPermission needs API 23, and its call is guarded by the getSdkVersion() > 22 check
     * below.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        String sdcard = Environment.getExternalStorageDirectory().toString() + "/Tmembership/Coupon/";
        try {
            File downloadedFile = new File(sdcard + baseName + "." + extension);
            AlertDialog.Builder adialogBuilder = new AlertDialog.Builder(context);
            adialogBuilder.setTitle("T 멤버십");
            // Success is judged by the file existing; a broken download has deleted its partial
            // file.
            if (downloadedFile.exists()) {
                DebugLog.logInfo("", "ImageDownload Complete");
                // Broadcasting the scan request makes the new file visible to gallery apps.
                Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(downloadedFile));
                context.sendBroadcast(intent);
                String msg = "다운로드에 성공했습니다.\n핸드폰의 갤러리 혹은 사진 저장소에서 확인해주세요.";

                PreferControl preferControl = PreferControl.getInstance();
                // A message stored under JSDownloadMsg replaces the default success text and is
                // cleared right after, so it applies to one download only.
                String aMessage = preferControl.getPrefer("JSDownloadMsg", "");

                if (!StringUtils.isEmpty(aMessage)) {
                    preferControl.setPrefer("JSDownloadMsg", "");
                    msg = aMessage;
                }

                adialogBuilder.setMessage(msg);
            } else {
                DebugLog.logInfo("", "ImageDownload Error");
                // Above API 22 a failure is told apart by permission: without write permission the
                // user is asked to turn on storage permission in settings, otherwise to retry
                // later.
                if(AppUtils.getSdkVersion() > 22) {
                    if(context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        DebugLog.logInfo("", "WRITE_EXTERNAL_STORAGE permission is not granted!");
                        adialogBuilder.setMessage("다운로드에 실패했습니다.\napp 설정 화면에서 '저장공간'권한을 on으로 설정해 주신 후 다시 이용해 주시기 바랍니다.");
                    }else {
                        DebugLog.logInfo("", "WRITE_EXTERNAL_STORAGE permission is granted but some other Error incurrupt");
                        adialogBuilder.setMessage("다운로드에 실패했습니다.\n잠시 후 다시 이용해 주시기 바랍니다.");
                    }
                }else {
                    DebugLog.logInfo("", "This SDK version is less than MASHIMELLOW. But some other Error incurrupt");
                    adialogBuilder.setMessage("다운로드에 실패했습니다.\n잠시 후 다시 이용해 주시기 바랍니다.");
                }
            }

            adialogBuilder.setPositiveButton("확인", new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not the dialog could be shown, so the indicator never stays up after
            // the task ends.
            LoadingManager.hideLoading();
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground starts.
        DebugLog.logDebug("ImageDownload", "onPreExecute");

        LoadingManager.showLoading(this.context);
    }

}
