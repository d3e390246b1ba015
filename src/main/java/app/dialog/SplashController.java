/*
 * Shows and hides a splash overlay in the main activity. setContext binds the views once and adds
 * a repeat listener to the Lottie view, so it must run before show or setHide, which use those
 * view fields. show chooses the content and makes the overlay visible. The overlay is hidden after
 * maxRepeats animation repeats, on the next repeat after setHide, at once by setHide when no
 * Lottie is visible, or by a timer ten seconds after show. Each hide also initializes webview
 * mode.
 */
package app.dialog;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.weldano.ytpoc.R;
import com.weldano.ytpoc.activity.MainActivity;
import app.display.WebViewModeHelper;
import app.init.SplashDownloader;
import app.util2.DebugLog;

import java.io.File;
import java.io.FileInputStream;

public class SplashController {

    /**
     * One shared instance; cleanup nulls it so the next getInstance builds a fresh object.
     */
    private static SplashController instance;
    /**
     * Static counter bumped on each Lottie repeat; cleanup does not reset it.
     */
    public static int repeatCount = 0;
    private MainActivity activity;
    private RelativeLayout splashLayout;
    private ImageView bitmapImage;

    private RelativeLayout lottieLayout;
    private LottieAnimationView lottieView;

    private String logTag = "SplashProvider";

    private SplashController() {}

    //  splash 안보이도록 한다.
    private void hideSplash() {
        // Can run several times (listener, setHide, timer); each run re-runs initWebviewMode.
        splashLayout.setVisibility(View.GONE);

        // 웹뷰 모드를 초기화 한다.
        WebViewModeHelper.getInstance().initWebviewMode(activity);
    }

    // 현재 다운받은 화면을 보여줄지, 원래 asset 의 json을 보여줄지 처리 한다.
    private void chooseSplash() {
        // Preference order: downloaded JSON, then downloaded bitmap, then the animation the view
        // already holds.
        SplashDownloader downloader = SplashDownloader.getInstance();
        downloader.init(activity);

        if (downloader.isExistSplash(SplashDownloader.TYPE_JSON)) {
            // 다운로드 이미지가 있을 경우
            DebugLog.logInfo(logTag, "다운받은 JSON IMAGE 있음.");
            lottieLayout.setVisibility(View.VISIBLE);
            bitmapImage.setVisibility(View.INVISIBLE);
            loadLottieJson(true);
        } else if (downloader.isExistSplash(SplashDownloader.TYPE_BITMAP)) {
            DebugLog.logInfo(logTag, "다운받은 BITMAP IMAGE 있음.");
            lottieLayout.setVisibility(View.INVISIBLE);
            bitmapImage.setVisibility(View.VISIBLE);
            loadBitmapImage();
        } else {
            lottieLayout.setVisibility(View.VISIBLE);
            bitmapImage.setVisibility(View.INVISIBLE);
            DebugLog.logInfo(logTag, "asset JSON 보여줌 ");
            // With false, loadLottieJson loads nothing, so the Lottie view keeps whatever
            // animation it already has.
            loadLottieJson(false);
        }
    }

    // 다운받은 로딩 이미지(JPG)를 파일에서 읽어 보여줍니다.
    private void loadBitmapImage() {

        File file =  new File(activity.getFilesDir().toString() + File.separator + "spash", "yt_filename_loading_img.jpg");

        try {

            String filePath = file.getAbsolutePath();
            DebugLog.logDebug(logTag, "checkLoadingImage() filePath = " + filePath);

            // decodeFile returns null for a missing or unreadable file, and setImageBitmap(null)
            // then shows no image.
            Bitmap myBitmap = BitmapFactory.decodeFile(filePath);

            bitmapImage.setImageBitmap(myBitmap);

        } catch (OutOfMemoryError e1) {
            e1.printStackTrace();
            // Only OutOfMemoryError is caught here; on it the image view is hidden, leaving the
            // overlay blank.
            bitmapImage.setVisibility(View.INVISIBLE);
        }
    }

    public static synchronized SplashController getInstance() {
        if (instance == null) {
            instance = new SplashController();
        }

        return instance;
    }

    /**
     * Repeat count at which the listener hides the splash; with 3, the third repeat callback hides
     * it.
     */
    int maxRepeats = 3;

    // 다운받은 json 을 보여줌
    private void loadLottieJson(boolean isDownloadedJson) {

        if (isDownloadedJson) {
            // json 파일의 내용을 텍스트로 읽어 적용
            File file =  new File(activity.getFilesDir().toString() + File.separator + "spash", "yt_filename_loading_img.json");
            try {
                FileInputStream stream = new FileInputStream(file);
                // available() is taken as the file length, and the whole file is read in one read
                // call.
                int size = stream.available();
                byte[] buffer = new byte[size];
                stream.read(buffer);
                stream.close();
                String json = new String(buffer, "UTF-8");
                // The second argument is the cache key under which the parsed animation is stored.
                lottieView.setAnimationFromJson(json, "ytpoc");

            } catch (OutOfMemoryError e) {
                e.printStackTrace();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void cleanup() {
        // Clears only the static reference; the old object's view fields and listener are left as
        // they are.
        instance = null;
    }

    public boolean isLottieShowing() {
        boolean visible = false;
        if (lottieLayout != null) {
            if (lottieLayout.getVisibility() == View.VISIBLE) {
                visible = true;
            }
        }
        return visible;
    }

    public boolean isSplashShowing() {
        boolean visible = false;
        if (splashLayout != null) {
            if (splashLayout.getVisibility() == View.VISIBLE) {
                visible = true;
            }
        }
        return visible;
    }

    public void setContext(Context context) {
        // Views are bound only once per instance; later calls, even with another context, do
        // nothing.
        if (activity == null) {
            // The context must be a MainActivity, or the cast throws ClassCastException.
            activity = (MainActivity)context;

            View decorView = activity.getWindow().getDecorView();

            splashLayout = decorView.findViewById(R.id.splashLayout);

            lottieLayout = decorView.findViewById(R.id.mLottieLayout);

            bitmapImage = decorView.findViewById(R.id.mImgBitmap);

            lottieLayout.setVisibility(View.VISIBLE);
            lottieView =  activity.getWindow().getDecorView().findViewById(R.id.mImgIntroJson);

            lottieView.addAnimatorListener(new Animator.AnimatorListener() {

                @Override public void onAnimationStart(Animator animation) {
                    DebugLog.logInfo(logTag, repeatCount + "onAnimationRepeat onAnimationStart called ");
                }

                @Override public void onAnimationEnd(Animator animation) {

                }

                @Override public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    repeatCount++;
                    DebugLog.logInfo(logTag, repeatCount + "onAnimationRepeat onAnimationRepeat called ");

                    // Example: repeatCount goes 1, 2, 3 on successive repeats and hides at 3; if
                    // setHide was called earlier, the first repeat hides.
                    if (isSetHide || repeatCount >= maxRepeats) {
                        DebugLog.logInfo(logTag, "hide logic called ");
                        lottieView.cancelAnimation();
                        hideSplash();
                    }
                }
            });
        }
    }

    boolean isSetHide = false;
    public void setHide() {
        isSetHide = true;
        // lottie 가 보이지 않으면 바로 숨김.
        // lottie 가 보이는 경우에는 애니메이션 반복 리스너에서 숨김.
        if (splashLayout.getVisibility() == View.VISIBLE && lottieLayout.getVisibility() != View.VISIBLE) {
            hideSplash();
        }
    }


    public void show() {
        chooseSplash();

        splashLayout.setVisibility(View.VISIBLE);
        // Reflects the layout choice just made by chooseSplash.
        if (isLottieShowing()) {
            DebugLog.logInfo(logTag, " isSetHide true for repeat...");
        } else if (isSetHide) {
            // Bitmap or hidden-Lottie case with setHide already called: hide at once.
            hideSplash();
        }

        // The no-arg Handler uses the calling thread's Looper, so this must run on a Looper
        // thread; the timer is never cancelled and always calls hideSplash.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                hideSplash();
            }
        }, 10000);
    }
}
