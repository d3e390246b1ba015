/*
 * Keeps the splash screen and the offline HTML pages in the app's files directory in step with the
 * versions that a server reply announces. selectDownloadSplashImage and requestDownloadHtml are
 * the entry points. Each compares the announced splash_ver or html_zip_ver with the version saved
 * in preferences and, when it has changed, starts a background thread. That thread fetches a JSON
 * splash, a screen-size JPEG, or a zip that is then unpacked into the html folder. getExistSplash
 * and isExistSplash report which splash file is on disk. init must supply the Context before any
 * other call, because every path is built from it.
 */
package app.init;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import app.model.AppVersionResponse;
import app.util2.AppUtils;
import app.util2.DebugLog;
import app.util2.PreferControl;
import app.util2.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SplashDownloader {
    public String TAG = "IntroDownload";
    /**
     * These are the values returned by getExistSplash and accepted by isExistSplash. TYPE_ASSET
     * means that neither downloaded file exists.
     */
    public static final int TYPE_ASSET = 0;
    public static final int TYPE_BITMAP = 1;
    public static final int TYPE_JSON = 2;
    /**
     * Set only by init and null until then; every file and preference method dereferences it.
     */
    private Context context;
    private static SplashDownloader instance;

    /**
     * 공통 적용되는 수신 이미지 다운로드 하는 함수
     */
    private void downloadSplashImage(final AppVersionResponse appVerResponse) {
        // All the work runs on a new thread: the method returns at once and gives no sign of
        // success. The saved version is written only after the JPEG is on disk, so a failed fetch
        // keeps the old version and the next check retries.
        final PreferControl preferControl = new PreferControl(context);
        String domain = "https://m.app-server.example:9443";
        // selectSplashPath returns an empty path if it fails, which leaves only the domain here.
        final String splashUrl = domain + selectSplashPath(appVerResponse);
        final String newVersion = appVerResponse.reqLt.splash_ver;
        DebugLog.logDebug(TAG, "splash_version= " + newVersion);
        DebugLog.logDebug(TAG, "splash_img_path= " + splashUrl);

        if (splashUrl == null) {
            return;
        }

        final Thread loadingImageDownloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL newUrl = new URL(splashUrl);
                    InputStream in = newUrl.openStream();
                    // decodeStream gives null for data that is not an image. The thread then stops
                    // without writing a file or a version.
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();

                    if (bitmap == null) {
                        return;
                    }

                    // getExistSplash, isExistSplash and deleteSplashJson use this same folder and
                    // these file names, so they must be changed together.
                    File dir = new File(context.getFilesDir().toString() + File.separator + "spash");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    File storageFile = new File(dir, "yt_filename_loading_img.jpg"); //다운로드한 파일명
                    DebugLog.logDebug(TAG, "loadingImageDownload() storageFile.getAbsolutePath(): " + storageFile.getAbsolutePath());

                    FileOutputStream output = new FileOutputStream(storageFile);
                    // The decoded picture is re-encoded as a JPEG at quality 100 rather than the
                    // fetched bytes being copied, so whatever format was served is stored as a
                    // JPEG.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                    output.close();

                    // 다운로드 완료 되었으면
                    preferControl.setPrefer("version", newVersion);
                    DebugLog.logDebug(TAG, "downloadSplashPng() - COMPLET version : " + newVersion);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        loadingImageDownloadThread.start();
    }

    /**
     * Picks the server image whose pixel count is closest to the screen's width times height. A
     * later candidate replaces the choice only when it is strictly closer, so on a tie the earlier
     * one is kept. For example, a 1080x2340 screen has 2,527,200 pixels. Its distance to
     * dst_size_default is 391,200, to the next size 847,200 and to 2,073,600 it is 453,600. The
     * smaller sizes are further still, so sp_1440x2560 is kept.
     */
    private String selectSplashPath(AppVersionResponse appVerResponse) {
        String selectPath = "";
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            long screenPixels = metrics.widthPixels * metrics.heightPixels;

            long dst_size_default = 2918400;
            long dst_size_1440x2960 = 3374400;
            long dst_size_1080x1920 = 2073600;   //(1080x1920)
            long dst_size_720x1280 = 921600;    //(720x1280)
            long dst_size_640x1136 = 727040;    //(640x1136)
            long dst_size_480x800 = 384000;    //(480x800)
            long dst_size_360x480 = 172800;

            // 화면 픽셀 수와 가장 가까운 크기의 경로를 선택
            long tempSize = Math.abs(dst_size_default - screenPixels);
            selectPath = appVerResponse.reqLt.sp_1440x2560; // the default size's image

            if (Math.abs(dst_size_1440x2960 - screenPixels) < tempSize) {
                tempSize = Math.abs(dst_size_1440x2960 - screenPixels);
                selectPath = appVerResponse.reqLt.sp_1440x2960;
            }
            if (Math.abs(dst_size_1080x1920 - screenPixels) < tempSize) {
                tempSize = Math.abs(dst_size_1080x1920 - screenPixels);
                selectPath = appVerResponse.reqLt.sp_1080x1920;
            }
            if (Math.abs(dst_size_720x1280 - screenPixels) < tempSize) {
                tempSize = Math.abs(dst_size_720x1280 - screenPixels);
                selectPath = appVerResponse.reqLt.sp_720x1280;
            }
            if (Math.abs(dst_size_640x1136 - screenPixels) < tempSize) {
                tempSize = Math.abs(dst_size_640x1136 - screenPixels);
                selectPath = appVerResponse.reqLt.sp_640x1136;
            }
            if (Math.abs(dst_size_480x800 - screenPixels) < tempSize) {
                tempSize = Math.abs(dst_size_480x800 - screenPixels);
                selectPath = appVerResponse.reqLt.sp_480x800;
            }
            if (Math.abs(dst_size_360x480 - screenPixels) < tempSize) {
                // The last candidate does not update tempSize, because nothing is compared after
                // it.
                selectPath = appVerResponse.reqLt.sp_360x480;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectPath;
    }

    /**
     * True only when the server sends a non-empty splash_ver that differs from the one saved under
     * "version". An empty new version never triggers a download. For example, a saved 3 and an
     * announced 4 give true, while a saved 3 and an announced 3 give false. The JSON path and the
     * JPEG path both write this same key.
     */
    private Boolean needsSplashDownload(AppVersionResponse appVersionResponse) {
        boolean isDown = false;
        String newVersion = appVersionResponse.reqLt.splash_ver;
        PreferControl preferControl = new PreferControl(context);
        String oldVersion = preferControl.getPrefer("version", "");

        if (StringUtils.isEmpty(oldVersion) && !StringUtils.isEmpty(newVersion)) {
            isDown = true;
            DebugLog.logDebug(TAG, "다운로드 필요 3");
        } else if (!StringUtils.isEmpty(newVersion) && !newVersion.equals(oldVersion)) {
            isDown = true;
            DebugLog.logDebug(TAG, "다운로드 필요 4");
        }

        DebugLog.logDebug(TAG, "다운로드 필요여부:" + isDown);
        return isDown;
    }

    /**
     * HTML 파일 다운로드 (Background)
     */
    private void downloadHtmlZip(final AppVersionResponse appVerResponse) {
        String domain = "https://m.app-server.example:9443";
        // html_zip_path is appended to the domain exactly as it is received.
        final String htmlUrl = domain + appVerResponse.reqLt.html_zip_path;
        DebugLog.logDebug(TAG, "loadingHtmlDownload() : " + htmlUrl);

        if (htmlUrl == null) {
            return;
        }

        final Thread htmlDownloadThread = new Thread() {
            @Override
            public void run() {
                try {
                    URL aURL = new URL(htmlUrl);
                    HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
                    // getContentLength returns -1 when the length is unknown, and the buffer then
                    // falls back to 8192 bytes. Otherwise the buffer is sized to the whole file,
                    // so one read can take the entire zip.
                    int fileSize = conn.getContentLength();
                    byte[] tmpByte = new byte[fileSize > 0 ? fileSize : 8192];
                    int readBufferSize = 0;

                    File destinationPath = new File(context.getFilesDir().toString());
                    File zipfile = new File(destinationPath, "yt_html.zip");
                    FileOutputStream fout = null;
                    boolean downloaded = false;

                    try (InputStream is = conn.getInputStream()) {
                        fout = new FileOutputStream(zipfile);
                        // The loop ends when a read returns 0 or -1. downloaded becomes true only
                        // if the whole stream was copied without an exception.
                        while ((readBufferSize = is.read(tmpByte)) > 0) {
                            fout.write(tmpByte, 0, readBufferSize);
                        }
                        is.close();
                        downloaded = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The file stream is closed outside the try, so it is released even after a
                    // failed copy. In that case the partial yt_html.zip stays on disk.
                    if (fout != null) fout.close();
                    conn.disconnect();

                    DebugLog.logError("jitest", "html download finish");

                    // a broken download leaves the pages unzipped before in place
                    if (downloaded) unzipHtml(zipfile, appVerResponse.reqLt.html_zip_ver, appVerResponse.reqLt.html_welcome_page);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        htmlDownloadThread.start();
    }

    /**
     * Lazily creates the one shared instance. The method is synchronized, so two threads calling
     * it for the first time cannot create two instances. The instance keeps whichever Context the
     * latest init call gave it.
     */
    public static synchronized SplashDownloader getInstance() {
        if (instance == null) {
            instance = new SplashDownloader();
        }

        return instance;
    }

    private void unzipHtml(File zipFile, String htmlVersion, String welcomePage) {
        PreferControl preferControl = new PreferControl(context);

        // The pages are marked unusable and the html folder is emptied before extraction. A failed
        // unzip therefore leaves them flagged N rather than pointing at a half-written tree.
        preferControl.setPrefer("html_use_yn", "N");

        preferControl.setPrefer("html_main", "");

        AppUtils.setDirEmpty(context.getFilesDir().toString() + File.separator + "html");

        File dstPathRoot = new File(context.getFilesDir().toString() + File.separator + "html");
        if (!dstPathRoot.exists()) {
            dstPathRoot.mkdirs();
        }

        try {
            AppUtils.unzip(zipFile, dstPathRoot);
            DebugLog.logError("jitest", "unzipFinish()");

            // html_version, html_use_yn Y and html_main are written only after unzip returns
            // without an IOException. A failure keeps the old html_version, so requestDownloadHtml
            // retries on its next call.
            preferControl.setPrefer("html_version", htmlVersion);
            DebugLog.logDebug(TAG, "HtmlUnzip() - COMPLET version : " + htmlVersion);

            preferControl.setPrefer("html_use_yn", "Y");
            preferControl.setPrefer("html_main", welcomePage);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void deleteSplashJson() {
        // Removing the JSON lets getExistSplash fall through to the JPEG or to the bundled asset.
        File dir = new File(context.getFilesDir().toString() + File.separator + "spash");
        File jsonFile = new File(dir, "yt_filename_loading_img.json"); //다운로드한 파일명
        if (jsonFile.exists()) jsonFile.delete();
    }

    public void downloadSplashJson(final AppVersionResponse appVerResponse) {
        final PreferControl preferControl = new PreferControl(context);
        String domain = "https://m.app-server.example:9443";
        // Fetches splash_json on a background thread and streams it into
        // yt_filename_loading_img.json. It then saves splash_ver under the same "version" key that
        // the JPEG path uses.
        final String imgUrl = domain + appVerResponse.reqLt.splash_json;
        final String newVersion = appVerResponse.reqLt.splash_ver;
        DebugLog.logDebug(TAG, "splash_version= " + newVersion);
        DebugLog.logDebug(TAG, "splash_img_json_path::imgUrl::" + imgUrl);
        Thread loadingJsonDownloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL newUrl = new URL(imgUrl);
                    InputStream in = newUrl.openStream();
                    if (in != null) {
                        File dir = new File(context.getFilesDir().toString() + File.separator + "spash");
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        File jsonFile = new File(dir, "yt_filename_loading_img.json"); //다운로드한 파일명
                        try (FileOutputStream fos = new FileOutputStream(jsonFile)) {
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = in.read(buffer)) != -1) {
                                fos.write(buffer, 0, length);
                            }
                        }
                        // 다운로드 완료 되었으면
                        preferControl.setPrefer("version", newVersion);
                        DebugLog.logDebug(TAG, "downloadSplashJson() - COMPLET ");
                    } else {
                        downloadSplashImage(appVerResponse);
                    }
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // no partial JSON stays to be shown; the screen-size image is taken instead
                    deleteSplashJson();
                    downloadSplashImage(appVerResponse);
                }
            }
        });
        loadingJsonDownloadThread.start();
    }

    public int getExistSplash() {
        File dir = new File(context.getFilesDir().toString() + File.separator + "spash");
        // JSON is checked first, so when both files exist the JSON splash wins.
        if (new File(dir, "yt_filename_loading_img.json").exists()) return TYPE_JSON;
        if (new File(dir, "yt_filename_loading_img.jpg").exists()) return TYPE_BITMAP;
        return TYPE_ASSET;
    }

    public void init(Context context) {
        this.context = context;
    }

    public boolean isExistSplash(int type) {
        // Any type other than TYPE_BITMAP or TYPE_JSON, including TYPE_ASSET, leaves file null and
        // returns false.
        boolean isExist = false;
        File dir = new File(context.getFilesDir().toString() + File.separator + "spash");
        try {
            File file = null;
            if (type == TYPE_BITMAP) {
                file = new File(dir, "yt_filename_loading_img.jpg");
            } else if (type == TYPE_JSON) {
                file = new File(dir, "yt_filename_loading_img.json");
            }
            if (file != null) isExist = file.exists();

            DebugLog.logDebug(TAG, "type::" + type + " , isExist::" + isExist);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isExist;
    }

    public boolean isExistSplashDown() {
        // True when either downloaded splash file is on disk; this checks existence only.
        return isExistSplash(TYPE_BITMAP) || isExistSplash(TYPE_JSON);
    }

    public void requestDownloadHtml(AppVersionResponse appVerResponse) {
        PreferControl preferControl = new PreferControl(context);
        String url = appVerResponse.reqLt.html_zip_path;
        String version = appVerResponse.reqLt.html_zip_ver;
        // This uses the same rule as needsSplashDownload but compares against html_version. A
        // download starts only when a non-empty html_zip_ver differs from the saved value, or when
        // nothing is saved and a version is announced.
        String old_ver = preferControl.getPrefer("html_version");

        boolean isDownload = false;

        if (StringUtils.isEmpty(old_ver)) {
            if (!StringUtils.isEmpty(version)) {
                isDownload = true;
            }
        } else {
            if (!StringUtils.isEmpty(version) && !version.equals(old_ver)) {
                isDownload = true;
            }
        }

        DebugLog.logDebug(TAG, "requestDownloadHtml() url = " + url);
        DebugLog.logDebug(TAG, "requestDownloadHtml() version = " + version);
        DebugLog.logDebug(TAG, "requestDownloadHtml() old_version = " + old_ver);
        DebugLog.logDebug(TAG, "requestDownloadHtml() isDownload = " + isDownload);

        if (isDownload) {
            downloadHtmlZip(appVerResponse);
        }
    }

    public void selectDownloadSplashImage(AppVersionResponse appVersionResponse) {
        // Acts only on a reply whose rstCd is I0000 and whose splash version has changed. A
        // non-empty splash_json selects the JSON download.
        if (appVersionResponse != null && !StringUtils.isEmpty(appVersionResponse.rstCd) && appVersionResponse.rstCd.equals("I0000") && needsSplashDownload(appVersionResponse))
            if (!StringUtils.isEmpty(appVersionResponse.reqLt.splash_json)) {
                downloadSplashJson(appVersionResponse);
            } else {
                // Any older JSON is deleted first. getExistSplash prefers JSON, so without this
                // step the stale JSON would hide the new JPEG.
                deleteSplashJson();
                downloadSplashImage(appVersionResponse);
            }
    }
}
