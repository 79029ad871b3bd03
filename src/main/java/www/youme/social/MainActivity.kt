/*
 * Hosts a web app in a full-screen WebView and bridges it to native Android features. onCreate
 * configures the main WebView, its page and window callbacks, and a JavaScript object named
 * "Android" whose methods start Google sign-in. Results come back through onActivityResult, which
 * either hands picked images to the page's pending file callback or builds a script call into the
 * page with the account data. Popup windows opened by the page replace the main WebView in the
 * container until the popup closes itself. Connectivity is checked when a page finishes, when
 * history updates and on retry taps, to swap between the web view and a no-connection panel.
 */
package www.youme.social

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException

import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Pending callback from the page's file input; it is held until onActivityResult answers it,
     * and any older one is answered with null before being replaced.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    var googleSignInClient: GoogleSignInClient? = null
    /**
     * The popup WebView, non-null only while a page-opened window exists; each new window request
     * overwrites it.
     */
    var windowWebview: WebView? = null

    /**
     * Request codes tell apart the activities started for result; sign-in and sign-up launch the
     * same Google intent and differ only by code, which later selects GOOGLE_LOGIN or
     * GOOGLE_SIGNUP mode.
     */
    val REQUEST_SELECT_FILE: Int = 1
    val REQUEST_GOOGLE_SIGN_IN: Int = 2
    val REQUEST_GOOGLE_SIGN_UP: Int = 3
    val GOOGLE_LOGIN = "login"
    val GOOGLE_SIGNUP = "signup"

    /**
     * Applied to both the main and popup WebViews so the site sees the same browser in both.
     */
    val userAgentString = "Mozilla/5.0 (Linux; Android 7.1.1; Android SDK built for x86) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.117 Mobile Safari/537.36"

    @SuppressLint("JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.hide()

        // passGoogleInfo later reads id, given name, family name and email from the account these
        // options produce.
        val gso: GoogleSignInOptions = GoogleSignInOptions.Builder().requestId().requestProfile().requestEmail().build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)

        findViewById<WebView>(R.id.mainWebview).settings.javaScriptEnabled = true //將 WebView 中的 JavaScript 設置為啟用
        findViewById<WebView>(R.id.mainWebview).settings.setGeolocationEnabled(true)
        findViewById<WebView>(R.id.mainWebview).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.mainWebview).settings.builtInZoomControls = false
        findViewById<WebView>(R.id.mainWebview).settings.userAgentString = userAgentString
        // Multiple-window support plus automatic window opening make window.open reach
        // onCreateWindow instead of loading in place.
        findViewById<WebView>(R.id.mainWebview).settings.setSupportMultipleWindows(true)
        findViewById<WebView>(R.id.mainWebview).settings.javaScriptCanOpenWindowsAutomatically = true

        findViewById<WebView>(R.id.mainWebview).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // A null result from isConnected (no active network) counts as offline here.
                toggleConnected(isConnected())
            }

            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                // Only the offline case is acted on; coming back online is left to onPageFinished
                // or the retry button.
                if (isConnected() != true) {
                    toggleConnected(false)
                }
                super.doUpdateVisitedHistory(view, url, isReload)
            }
        }
        findViewById<WebView>(R.id.mainWebview).webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                // Answering the previous callback with null releases it, so the page can open
                // another chooser.
                if (uploadMessage != null) {
                    uploadMessage?.onReceiveValue(null)
                    uploadMessage = null
                }

                uploadMessage = filePathCallback
                val intent = fileChooserParams?.createIntent()
                // Forces the chooser to images regardless of the accept types the page asked for.
                intent?.type = "image/*"

                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this@MainActivity, "Failed to open file chooser", Toast.LENGTH_LONG).show()
                    // Returning false after clearing the callback tells WebView no chooser is
                    // open.
                    uploadMessage = null
                    return false
                }

                return true
            }

            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                // Returning true claims the window, so handleOpenWindowRequest must deliver the
                // new WebView through the message transport.
                handleOpenWindowRequest(resultMsg)

                return true
            }
        }
        // Exposed to page scripts as window.Android; these methods run on a WebView background
        // thread, not the UI thread.
        findViewById<WebView>(R.id.mainWebview).addJavascriptInterface(object {
            @JavascriptInterface
            fun showGoogleLogIn() {
                // The result arrives in onActivityResult with this code, which maps it to login
                // mode.
                startActivityForResult(googleSignInClient?.signInIntent, REQUEST_GOOGLE_SIGN_IN)
            }

            @JavascriptInterface
            fun showGoogleSignUp() {
                startActivityForResult(googleSignInClient?.signInIntent, REQUEST_GOOGLE_SIGN_UP)
            }
        }, "Android")

        // The cache is cleared on every launch before loading, so each start fetches the site
        // afresh.
        findViewById<WebView>(R.id.mainWebview).clearCache(true)
        findViewById<WebView>(R.id.mainWebview).loadUrl("https://www.webapp.example")

        findViewById<Button>(R.id.retryButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Tapping retry while still offline does nothing; after a successful reload,
                // onPageFinished hides the offline panel.
                if(isConnected() == true) {
                    findViewById<WebView>(R.id.mainWebview).reload()
                }
            }
        })
    }

    fun handleOpenWindowRequest(resultMsg: Message?) {
        // A missing message, or one whose obj is not a WebViewTransport, is ignored and no window
        // opens.
        if (resultMsg == null) {
            return
        }

        val transport: WebView.WebViewTransport? = resultMsg.obj as? WebView.WebViewTransport
        if (transport == null) {
            return
        }

        windowWebview = WebView(this)
        windowWebview?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        windowWebview?.settings?.javaScriptEnabled = true
        windowWebview?.settings?.javaScriptCanOpenWindowsAutomatically = true
        windowWebview?.settings?.setSupportMultipleWindows(true)
        windowWebview?.settings?.userAgentString = userAgentString
        windowWebview?.settings?.domStorageEnabled = true
        windowWebview?.webViewClient = WebViewClient()
        windowWebview?.webChromeClient = object : WebChromeClient() {
            override fun onCloseWindow(window: WebView?) {
                super.onCloseWindow(window)

                handleCloseWebWindowRequest()
            }
        }
        // The transport must carry the new WebView before sendToTarget, which lets WebView load
        // the popup's content into it.
        transport?.webView = windowWebview
        findViewById<FrameLayout>(R.id.container).addView(windowWebview)
        // One view shows at a time: the popup fills the container and the main page stays hidden
        // until handleCloseWebWindowRequest restores it.
        findViewById<WebView>(R.id.mainWebview).visibility = View.GONE
        windowWebview?.visibility = View.VISIBLE
        resultMsg?.sendToTarget()
    }

    fun handleCloseWebWindowRequest() {
        // Runs when the popup's page calls window.close; the visibility check skips a popup that
        // is already hidden.
        if (windowWebview != null && windowWebview?.visibility != View.GONE) {
            findViewById<FrameLayout>(R.id.container).removeView(windowWebview)
            // The view is removed from the layout before destroy, and the field is cleared so a
            // later open builds a fresh WebView.
            windowWebview?.destroy()
            windowWebview = null

            findViewById<WebView>(R.id.mainWebview).visibility = View.VISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_SELECT_FILE) {
            // A result with no pending callback is dropped.
            if (uploadMessage == null) {
                return
            }

            // parseResult gives null for a cancelled pick, which tells the page no file was
            // chosen.
            uploadMessage?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            uploadMessage = null
        } else if (requestCode == REQUEST_GOOGLE_SIGN_IN || requestCode == REQUEST_GOOGLE_SIGN_UP) {
            // Both Google codes share one path; only the mode passed on differs.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account = task.getResult(ApiException::class.java)

                if (account != null) {
                    var mode: String? = null

                    if (requestCode == REQUEST_GOOGLE_SIGN_IN) {
                        mode = GOOGLE_LOGIN
                    } else if (requestCode == REQUEST_GOOGLE_SIGN_UP) {
                        mode = GOOGLE_SIGNUP
                    }

                    passGoogleInfo(account, mode)
                }
            } catch (e: ApiException) {
                // The ApiException status code indicates the detailed failure reason.
                Log.w("APP_GOOGLE_SIGNIN", "signInResult:failed code=" + e.statusCode)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back walks the main WebView's history; only when it has none does the activity handle
        // the key normally.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && findViewById<WebView>(R.id.mainWebview).canGoBack()) {
            findViewById<WebView>(R.id.mainWebview).goBack()

            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    private fun toggleConnected(isConnected: Boolean?) {
        // Both branches hide the splash; null (no active network) takes the offline branch and
        // shows the no-internet panel.
        if (isConnected == true) {
            findViewById<LinearLayout>(R.id.splashContainer).visibility = View.GONE
            findViewById<LinearLayout>(R.id.noInternetContainer).visibility = View.GONE
            findViewById<WebView>(R.id.mainWebview).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.splashContainer).visibility = View.GONE
            findViewById<LinearLayout>(R.id.noInternetContainer).visibility = View.VISIBLE
            findViewById<WebView>(R.id.mainWebview).visibility = View.GONE
        }
    }

    private fun isConnected(): Boolean? {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo

        // Null when there is no active network, so callers compare with true rather than treating
        // the value as a plain Boolean.
        return networkInfo?.isConnected
    }

    // Escapes a value as a JavaScript string literal so it cannot break out of the script.
    private fun quote(value: String?): String = JSONObject.quote(value)

    private fun passGoogleInfo(account: GoogleSignInAccount, mode: String?) {
        // A null or unknown mode leaves query empty, so an empty script is evaluated.
        var query: String = ""

        if (mode == GOOGLE_SIGNUP) {
            // Each account field goes through quote, so a given name such as O'Neil becomes the
            // double-quoted literal "O'Neil" and its apostrophe cannot end the string.
            query = "STORES.auth.doRegistration({'first_name': " + quote(account.givenName) + ", 'last_name': " + quote(account.familyName) + ", 'email': " + quote(account.email) + ", 'type': 'google', 'googleID': " + quote(account.id) + "})"
        } else if (mode == GOOGLE_LOGIN) {
            query = "STORES.auth.doLogin({'email': " + quote(account.email) + ", 'googleID': " + quote(account.id) + ", 'type': 'google'})"
        }

        // The script calls into the page's STORES.auth object; the null callback discards whatever
        // it returns.
        findViewById<WebView>(R.id.mainWebview).evaluateJavascript(query, null)
    }
}
