// Stand-in for the phone's WebView, on the test class path only: Robolectric has no WebView provider, so the
// real WebChromeClient.FileChooserParams.parseResult throws there. This shadow does what the WebView does with
// a file chooser's result: RESULT_OK with data gives that data's Uri, anything else gives null.
package www.youme.social

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            val uri = data?.data
            return if (resultCode == Activity.RESULT_OK && uri != null) arrayOf(uri) else null
        }
    }
}
