// The host's part of a WebView under Robolectric (which loads no page): each page load is reported started and finished to the app's WebViewClient and enters the history; a javascript: URL is kept as a script call and the page keeps its URL.
package host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Implements(WebView.class)
public class PlayedWebView extends ShadowWebView {

    @RealObject
    private WebView view;
    private final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(final String url, Map<String, String> headers) {
        // A real WebView runs a javascript: URL in the current page; this stub only records it and
        // doesn't pass it to super, so the page's URL and history stay unchanged.
        if (url.startsWith("javascript:")) {
            scripts.add(url);
            return;
        }
        super.loadUrl(url, headers);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebViewClient client = getWebViewClient();
                if (client != null) {
                    client.onPageStarted(view, url, null);
                }
                pushEntryToHistory(url);
                if (client != null) {
                    client.onPageFinished(view, url);
                }
            }
        });
    }

    /** As a WebView does, the page shown stays as the only entry. */
    @Implementation
    @Override
    protected void clearHistory() {
        String current = getUrl();
        super.clearHistory();
        if (current != null) {
            pushEntryToHistory(current);
        }
    }

    /** The javascript: URLs the app ran in this view, oldest first. */
    public List<String> scripts() {
        return scripts;
    }
}
