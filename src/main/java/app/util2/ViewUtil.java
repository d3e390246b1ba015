/*
 * Static and instance helpers for Android UI code: building simple views and popups, converting
 * between dp and px, measuring screen, status-bar and navigation-bar sizes, downloading a bitmap
 * from a URL, and formatting phone-number and point strings for display. Navigation-bar
 * measurement relies on shared static state: storeRealScreenSize must run first to fill
 * mRealScreenSize. getNavigationBarSize_By_UsableArea then compares that size with the usable
 * size, stores a diagnostic summary in testmessage and shows it in a dialog.
 * getSoftButtonsBarHeight wraps that measurement and turns any exception into 0. The format
 * helpers and getHafBarcodeTopHeigth are instance methods, so they need a ViewUtil object.
 */
package app.util2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import app.dialog.DialogClickListener;
import app.dialog.OneButtonDialog;
import app.dialog.SafeDialogBuilder;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ViewUtil {
    public static final String TAG = "h";

    /**
     * True when the device model string contains the fixed substring; matching is case-sensitive.
     */
    public static boolean adjustSoftKeyboardModel() {
        return Build.MODEL.contains("LG-F350");
    }

    /**
     * Returns null when the URL is malformed, the connection or read throws IOException, or the
     * decoder cannot make a bitmap from the bytes.
     */
    public static Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            InputStream is = new URL(url).openConnection().getInputStream();
            is = new FullySkippingInputStream(is);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 decodes at full resolution with no downscaling.
            options.inSampleSize = 1;
            bitmap = BitmapFactory.decodeStream(is, null, options);

            is.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    public static synchronized int dpToPx(Context context, int dp) {
        // xdpi is a float, so the ratio is computed in floating point before rounding; for
        // example, xdpi 320 over the default 160 gives 2, so 142 dp becomes 284 px.
        return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Below API 14 the display is never queried, so the returned point stays (0, 0).
     */
    public static Point getAppUsableScreenSize(final Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            display.getSize(size);
        }
        return size;
    }

    // Skips the requested number of bytes, reading single bytes when the wrapped stream skips none
    static class FullySkippingInputStream extends FilterInputStream {
        public FullySkippingInputStream(InputStream in) {
            super(in);
        }

        /**
         * Returns how many bytes were actually skipped, which is less than requested only when the
         * stream ends; a zero or negative request returns 0 without touching the stream.
         */
        @Override
        public long skip(long bytesToSkip) throws IOException {
            long bytesSkipped = 0;
            while (bytesSkipped < bytesToSkip) {
                long skipped = in.skip(bytesToSkip - bytesSkipped);
                // A zero skip result can mean either that no bytes are buffered yet or that the
                // stream has ended, so one byte is read to tell the two apart and still make
                // progress.
                if (skipped == 0L) {
                    int b = read();
                    if (b < 0)
                        break;
                    else skipped = 1;
                }
                bytesSkipped += skipped;
            }
            return bytesSkipped;
        }
    }

    public static Button getButton(Context context, String text, View.OnClickListener onClickListener) {
        Button btn = new Button(context);
        btn.setText(text);
        btn.setOnClickListener(onClickListener);
        return btn;
    }

    public static ImageView getImageView(Context context, int resourceId) {
        ImageView view = new ImageView(context);
        view.setImageResource(resourceId);
        view.setAdjustViewBounds(true);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        return view;
    }

    /**
     * Unlike the two-argument version, this one also sets wrap-content Gallery layout params,
     * makes the view clickable and attaches the given content description.
     */
    public static ImageView getImageView(Context context, int resourceId, String contentDiscription) {
        ImageView view = new ImageView(context);
        view.setImageResource(resourceId);
        view.setAdjustViewBounds(true);
        view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setClickable(true);
        view.setContentDescription(contentDiscription);
        return view;
    }

    /**
     * Sets wrap-content Gallery layout params but, unlike getImageView, leaves adjustViewBounds
     * off.
     */
    public static ImageView getImageView2(Context context, int resourceId) {
        ImageView view = new ImageView(context);
        view.setImageResource(resourceId);
        view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        return view;
    }

    public static LinearLayout getLinearLayout(Context context, int orientation) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(orientation);
        return linearLayout;
    }

    /**
     * Precondition: storeRealScreenSize must already have set mRealScreenSize, or reading its y
     * throws NullPointerException.
     */
    public static int getNavigationBarSize_By_UsableArea(Context context) {
        Point usableSizePoint = getAppUsableScreenSize(context);
        LogUtils.logError("ViewUtil", "화면높이 = " + mRealScreenSize.y + ", 가용높이 = " + usableSizePoint.y);

        int softmenuHeight = getSoftMenuHeight(context);
        int statusBarHeightPx = getStatusBarHeight(context);
        int statusBarHeightDp = pxToDp(context, statusBarHeightPx);

        int realMenuSizeByPixelCalc = 0;
        int sdkVersion = Build.VERSION.SDK_INT;
        // On API 27 and above the platform navigation_bar_height dimension is trusted as is, even
        // when no soft bar is shown.
        if (sdkVersion >= Build.VERSION_CODES.O_MR1) {
            // API 27+: use the system navigation bar dimension
            realMenuSizeByPixelCalc = softmenuHeight;
        } else {
            // Older versions: difference between real and usable screen height
            if (usableSizePoint.y < mRealScreenSize.y) {
                realMenuSizeByPixelCalc = mRealScreenSize.y - usableSizePoint.y;
            }
        }

        boolean hasSoftMenuButool = hasSoftMenu(context);

        // Overwrites the shared static testmessage on each call, so it holds only the latest
        // measurement.
        testmessage = "SDK_VER : " + sdkVersion + "\n"

                + ", 상단 statusBar 높이PX : " + statusBarHeightPx +
                "\n, 상단 statusBar 높이DP : " + statusBarHeightDp
                + "\n, REAL 화면높이 : " + mRealScreenSize.y
                + "\n, APP 가용높이 : " + usableSizePoint.y
                + "\n, SOFTMENU 높이 : " + softmenuHeight
                + "\n, 설정한 SOFTMENU 높이 : " + realMenuSizeByPixelCalc
                + "\n, hasSoftMenu : " + hasSoftMenuButool
                + " ";

        LogUtils.logDebug(TAG, testmessage);

        // Shows the same summary in a one-button dialog as a side effect. The listener returns
        // true, and nothing else is done on click.
        new SafeDialogBuilder(context).with(new OneButtonDialog(context))
                .contents(testmessage)
                .dialogInterface(new DialogClickListener() {
                    @Override
                    public boolean onClick(int which, String value) {
                        return true;
                    }
                }).show();

        return realMenuSizeByPixelCalc;

    }

    /**
     * True only when the device reports neither a permanent menu key nor a hardware back key.
     * Below API 14 the menu-key check is skipped, so only the back key decides.
     */
    private static boolean hasSoftMenu(Context ctx) {
        boolean hasPermanentMenuKey = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            hasPermanentMenuKey = ViewConfiguration.get(ctx).hasPermanentMenuKey();
        }

        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return (hasPermanentMenuKey == false && hasBackKey == false);
    }

    public static Point getRealScreenSize(final Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final Point size = new Point();
        // getRealSize exists from API 17; on older versions the point stays (0, 0).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        }

        return size;
    }

    /**
     * Shared by storeRealScreenSize, which writes it, and getNavigationBarSize_By_UsableArea,
     * which reads it. It stays null until a successful store on API 23 or above.
     */
    static Point mRealScreenSize;

    public static void storeRealScreenSize(Context context) {
        try {
            // Below API 23 nothing is stored, so an earlier value or null remains. Any exception
            // is swallowed and leaves the field unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mRealScreenSize = getRealScreenSize(context);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public static int getSoftMenuHeight(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the platform has no such dimension, which this maps to a
        // height of 0.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    public static int getStatusBarHeight(Context context) {
        int resourceId = 0;
        int statusBarHeight = 0;
        int size = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        // Extra-large screen layouts always report 0, as does a platform without the
        // status_bar_height dimension.
        if (size != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0)
                statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    public static int pxToDp(Context context, int px) {
        // Inverse of dpToPx using the same xdpi ratio; for example, 75 px at xdpi 320 is 37.5,
        // which rounds to 38 dp.
        return Math.round((float) px / (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public int getHafBarcodeTopHeigth(Activity activity) {
        int width, height, topHeight;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // With xdpi 480 this is 426 px. On a 1080 by 1920 screen, 1920 - 426 = 1494 is greater
        // than 1080, so 1080 is returned.
        topHeight = dpToPx(activity, 142);
        // -1 signals that the height left below the fixed top area is not taller than the screen
        // width.
        if ((height - topHeight) <= width) {
            return -1;
        } else {
            return width;
        }
    }

    public static PopupWindow getPopupWindow(Context context, View view) {
        PopupWindow popupWindow = new PopupWindow(context);
        // The popup sizes itself to wrap its content in both directions.
        popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(view);
        return popupWindow;
    }

    @SuppressLint("NewApi")
    public int getSoftButtonsBarHeight(Activity activity) {
        int usableHeight = 0;
        try {
            // If storeRealScreenSize has not set the real size, the NullPointerException thrown
            // there is caught below and 0 is returned.
            usableHeight = ViewUtil.getNavigationBarSize_By_UsableArea(activity);
        } catch (Exception e) {
            LogUtils.logDebug("ViewUtil", e.getMessage());
        }

        return usableHeight;
    }

    /**
     * Written by getNavigationBarSize_By_UsableArea and kept in a public static field, so any
     * caller can read the last diagnostic summary.
     */
    public static String testmessage = "";

    public String mdnFormat(String mdn) {
        String result = "";
        try {
            // Strings of 9 characters or fewer, and null (whose exception is caught), give an
            // empty string.
            if (mdn.length()>9) {
                if (mdn.length()>=11) {
                    // For "01012345678" this gives "010-12**-56**". Characters 5 to 6 and
                    // everything from 9 on are dropped.
                    result = mdn.substring(0, 3)+"-"+mdn.substring(3,5)+"**-"+mdn.substring(7,9)+"**";
                } else {
                    // For the 10-character "0111234567" this gives "011-1**-45**".
                    result = mdn.substring(0, 3)+"-"+mdn.substring(3,4)+"**-"+mdn.substring(6,8)+"**";
                }
            }
        }catch (Exception e){
            e.getMessage();
        }
        return result;
    }

    public String pointFormat(String orgPoint){
        String result = "-";
        try {
            if (!StringUtils.isEmpty(orgPoint)) {
                // Non-numeric input, or values outside the int range, throw NumberFormatException.
                // That is caught, and "-" is returned.
                if (Integer.parseInt(orgPoint) > 1000000) {
                    result = "무제한";
                }else if ("0".equals(orgPoint)) {
                    result = " - ";
                }else{
                    result = AppUtils.toCommifyString(orgPoint);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same as pointFormat except that "0" keeps the plain "-" default instead of the padded dash,
     * and the input is logged first.
     */
    public String pointFormat_Nounit(String orgPoint){
        String result = "-";
        LogUtils.logDebug(TAG, "orgPoint = " + orgPoint);
        try {
            if (!StringUtils.isEmpty(orgPoint)) {
                if (Integer.parseInt(orgPoint) > 1000000) {
                    result = "무제한";
                }else if (!"0".equals(orgPoint)) {
                    result = AppUtils.toCommifyString(orgPoint);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


}
