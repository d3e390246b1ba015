/*
 * Sets up edge-to-edge system bars for an activity through one shared instance. initWebviewMode
 * must run first, because it stores the activity, window and decor view that every other method
 * reads. It then makes the status bar transparent and switches to dark status icons.
 * optNaviWithPadding uses the static isNaviWithPadding flag to either show the navigation bar and
 * pad the layout above it, or hide the bar until the user swipes.
 */
package app.display;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.weldano.ytpoc.R;

public class WebViewModeHelper {
    private static WebViewModeHelper instance;
    public static boolean isNaviWithPadding = false;
    private Activity activity;
    private Window window;
    private View decorView;
    public String TAG = "SystemBarProvider";

    private WebViewModeHelper() {}

    /**
     * The instance is created lazily and shared; synchronized stops two threads from each creating
     * one.
     */
    public static synchronized WebViewModeHelper getInstance() {
        if (instance == null) {
            instance = new WebViewModeHelper();
        }
        return instance;
    }

    /**
     * This only drops the static reference; the next getInstance builds a fresh object whose
     * activity and window are unset until initWebviewMode runs again.
     */
    public void cleanup() {
        instance = null;
    }

    /**
     * Reads framework resources by name and returns 0 when the platform reports no navigation bar
     * or has no height dimension.
     */
    public int getNavigationBarHeight() {
        Resources apResources = activity.getApplicationContext().getResources();
        int resourceId = apResources.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean showNav = apResources.getBoolean(resourceId);

        int navigationBarHeight = 0;
        resourceId = apResources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (showNav && resourceId > 0) {
            navigationBarHeight = apResources.getDimensionPixelSize(resourceId);
        }
        return navigationBarHeight;
    }

    public void initWebviewMode(Activity activity) {
        this.activity = activity;
        this.window = activity.getWindow();
        this.decorView = window.getDecorView();
        setTransparent();
        setIconGray();
    }

    public void optNaviWithPadding() {
        // WindowInsetsController exists only from API 30, so older devices keep whatever bars they
        // already have.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        if (isNaviWithPadding) {
            if(window.getInsetsController() != null) {
                window.getInsetsController().show(WindowInsets.Type.navigationBars());
                RelativeLayout subMain = (RelativeLayout) activity.getWindow().getDecorView().findViewById(R.id.submain1);
                // Bottom padding equal to the bar height keeps the submain1 layout from being
                // drawn under the shown navigation bar.
                subMain.setPadding(0,0,0, getNavigationBarHeight());
            }
        } else {
            if(window.getInsetsController() != null) {
                window.getInsetsController().hide(WindowInsets.Type.navigationBars());
                window.getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }



    public void setIconGray(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setSystemUiVisibility replaces every flag at once; the light-status-bar flag gives
            // dark icons, and the two layout flags let content extend under the status bar.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The mask and the value are the same bit, so this sets light status bars on the
                // API 30 controller as well.
                window.getInsetsController().setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                if(window.getInsetsController() != null) {
                    window.getInsetsController().hide(WindowInsets.Type.navigationBars());
                    window.getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            }
        }
    }
    public void setIconWhite(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Passing 0 also clears the layout flags that setIconGray set, not only the
            // light-status flag.
            decorView.setSystemUiVisibility(0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // A value of 0 with this mask clears just the light-status-bar bit, so the status
                // icons turn light.
                window.getInsetsController().setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        }
    }
    public void setTransparent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
            // setFlags with 0 under the translucent mask clears that flag, so the transparent
            // color set above can show.
            window.setFlags(0, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and up this replaces the older layout flags, letting content draw
                // behind the system bars.
                window.setDecorFitsSystemWindows(false);
            }
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setFlags(0, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public void showBelowCutout() {
    }
}
