// The host's part of the WebView's file chooser under Robolectric (which has no WebView to ask): the picked file of a chooser's answer.
package host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class PlayedFileChooser {

    /** As the WebView reads a chooser's answer: the picked file (the answer's data) when the user picked one, else none. */
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        Uri picked = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        return picked == null ? null : new Uri[]{picked};
    }
}
