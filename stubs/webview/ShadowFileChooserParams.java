/*
 * Stand-in for the WebView provider's part of WebChromeClient.FileChooserParams.parseResult:
 * Robolectric has no WebView provider. Registered in src/test/resources/robolectric.properties.
 */
package webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

    /** The picked file's Uri; null when the pick was cancelled or gave none. */
    @Implementation
    public static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        return new Uri[] {data.getData()};
    }
}
