/*
 * Builds an AlertDialog from a custom layout by finding optional views by fixed ids (title, title
 * line, text, web content, image, OK and NOK buttons) and filling them from values stored by the
 * fluent setters. The setters only store values, and create() applies them, so every setter must
 * run before create(). create() inflates the layout, binds each view the layout actually has and
 * hands the result to an AlertDialog.Builder. A view missing from the layout is skipped. A text
 * left empty hides its view. Button clicks are sent to the DialogClickListener, whose boolean
 * result is ignored here.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldano.ytpoc.R;

import java.io.Serializable;

public class CommonDialogBuilder implements DialogBuilder, Serializable {

    public static final String TAG = CommonDialogBuilder.class.getSimpleName();

    /**
     * Created once in the constructor; each create() sets a new view and the cancelable flag on it
     * again.
     */
    protected AlertDialog.Builder builder;

    protected Context context;

    protected DialogClickListener clickListener;

    /**
     * Resource ids use 0 for "not set"; a non-empty text always wins over its resource id.
     */
    protected int contentsResId = 0;

    protected CharSequence contentsText;

    protected boolean cancelable = true;

    protected String imageUrl;

    /**
     * 0 means no layout: inflateView then returns null and the dialog has no custom view.
     * Subclasses set their own layout in the constructor.
     */
    protected int layoutResId = 0;
    
    protected int nokResId = 0;
    
    protected CharSequence nokText;
    
    protected int okResId = 0;
    
    protected CharSequence okText;
    
    protected int titleResId = 0;

    protected CharSequence titleText;

    /**
     * Passed to the listener on OK. Nothing shown here assigns it, so OK sends null unless a
     * subclass sets it.
     */
    protected String value = null;

    protected CharSequence webContents;

    /**
     * The view from the latest create(); null before the first call.
     */
    View view;

    public CommonDialogBuilder(Context context) {
        super();

        builder = new AlertDialog.Builder(context);
        this.context = context;
    }

    /**
     * Each view is looked up by id and bound only if present, so one method serves layouts with
     * any subset of these views.
     */
    protected View inflateView() {
        View view = null;

        if (layoutResId != 0) {
            view = LayoutInflater.from(context).inflate(layoutResId, null);
        }

        if (view == null) {
            return null;
        }

        TextView title = (TextView) view.findViewById(R.id.dialog_tvtitle);
        View titleline = view.findViewById(R.id.dialog_tvtitleline);

        if (title != null) {
            if (!TextUtils.isEmpty(titleText)) {
                title.setText(titleText);
            }
            else if (titleResId != 0) {
                title.setText(context.getString(titleResId));
            }
            else {
				// With neither text nor resource id, the title is removed from the layout rather
				// than shown empty.
				title.setVisibility(View.GONE);
				// 타이틀 라인도 숨김
                if(titleline != null) {
                	titleline.setVisibility(View.GONE);
                }

            }
        }

        TextView contents = (TextView) view.findViewById(R.id.dialog_tvcontents);
        if (contents != null) {
            if (!TextUtils.isEmpty(contentsText)) {
                contents.setText(contentsText);
            }
            else if (contentsResId != 0) {
                contents.setText(context.getString(contentsResId));
            }
            else {
                contents.setVisibility(View.GONE);
            }
        }
        
        WebView webcontents = (WebView) view.findViewById(R.id.dialog_webcontents);
        if (webcontents != null) {
            if (!TextUtils.isEmpty(webContents)) {
            	// The web contents value is loaded as a URL, not rendered as markup.
            	webcontents.loadUrl((String)webContents);
            }
            else {
            	webcontents.setVisibility(View.GONE);//gone
            }
        }
        
        ImageView image = (ImageView) view.findViewById(R.id.dialog_image);
        if (image != null) {
            // The image downloads asynchronously after create() returns. Without a URL the view
            // keeps the visibility its layout defines.
            if (imageUrl != null) {

                if (imageUrl != null) {
                    image.setVisibility(View.VISIBLE);
                    ImageLoadTask task = new ImageLoadTask(image);
                    task.execute(imageUrl);
                }
                else {
                    image.setVisibility(View.GONE);//gone
                }
            }
        }

        Button ok = (Button) view.findViewById(R.id.dialog_btnok);
        if (ok != null) {
            // Unlike the title and the contents, an empty button label keeps the layout's own text
            // instead of hiding the button.
            if (!TextUtils.isEmpty(okText)) {
                ok.setText(okText);
            }
            else if (okResId != 0) {
                ok.setText(context.getString(okResId));
            }

            // clickListener is read at click time, so a listener set after create() still receives
            // clicks.
            ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (clickListener != null) {
                        clickListener.onClick(DialogClickListener.OK, value);
                    }
                }

            });
        }

        Button nok = (Button) view.findViewById(R.id.dialog_btnnok);
        if (nok != null) {
            if (!TextUtils.isEmpty(nokText)) {
                nok.setText(nokText);
            }
            else if (nokResId != 0) {
                nok.setText(context.getString(nokResId));
            }

            nok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (clickListener != null) {
                        // NOK always sends an empty string as its value.
                        clickListener.onClick(DialogClickListener.NOK, "");
                    }
                }

            });
        }

        return view;
    }

    @Override
    public DialogBuilder cancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    @Override
    public DialogBuilder contents(CharSequence contents) {
        this.contentsText = contents;
        return this;
    }

    @Override
    public AlertDialog create() {

        // Inflated fresh on every call, so values changed between two create() calls show up in
        // the second dialog.
        view = inflateView();
        builder.setView(view);
        builder.setCancelable(cancelable);

        return builder.create();
    }

    @Override
    public DialogBuilder dialogInterface(DialogClickListener listener) {

        this.clickListener = listener;
        return this;
    }

    @Override
    public View getView() {

        return this.view;
    }

    @Override
    public DialogBuilder image(String imageUrl) {

        this.imageUrl = imageUrl;

        return this;
    }

    @Override
    public DialogBuilder nokBtn(CharSequence text) {
        this.nokText = text;

        return this;
    }

    @Override
    public DialogBuilder okBtn(CharSequence text) {
        this.okText = text;
        return this;
    }

    @Override
    public DialogBuilder resLayout(int layoutResId) {
        this.layoutResId = layoutResId;
        return this;
    }

    @Override
    public AlertDialog show() {
        return null;
    }

    @Override
    public DialogBuilder title(CharSequence title) {
        this.titleText = title;

        return this;
    }
}
