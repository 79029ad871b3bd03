/*
 * Drives MainActivity under Robolectric to check how it sets up and drives its WebView: the launch
 * state, the switch from splash to page, the offline screen and its retry, file uploads, pop-up
 * windows, the back key and the Google sign-in bridge. Tests reach the WebView's clients and
 * JavaScript interface through Robolectric shadows and call their callbacks directly instead of
 * loading real pages. Outcomes are read back from shadow state: the last loaded URL, reload and
 * goBack counts, activities started for a result, toasts, log entries and the last evaluated
 * JavaScript.
 */
package www.youme.social

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val url = "https://www.webapp.example"
    /**
     * JUnit makes a new test-class instance for each test method, so every test gets its own
     * activity, launched through the launcher intent and taken through the lifecycle by setup().
     */
    private val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("www.youme.social", "www.youme.social.MainActivity"))
        .setup().get()
    private val web: WebView = activity.findViewById(R.id.mainWebview)

    /**
     * Only the view's own visibility flag is checked, not whether its parents are visible.
     */
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun launcherStartsTheAppOnTheSplash() {
        assertTrue(shown(R.id.splashContainer))
        assertFalse(activity.supportActionBar!!.isShowing)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
        assertEquals(activity.userAgentString, web.settings.userAgentString)
        // The activity must start loading the page during setup, before any test calls a client
        // callback.
        assertEquals(url, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun pageFinishedShowsTheWebView() {
        shadowOf(web).webViewClient.onPageFinished(web, url)
        assertFalse(shown(R.id.splashContainer))
        assertFalse(shown(R.id.noInternetContainer))
        assertTrue(shown(R.id.mainWebview))
    }

    @Test
    fun offlineShowsNoInternetAndRetryReloadsOnlyOnceOnline() {
        val manager = activity.getSystemService(ConnectivityManager::class.java)
        // The active network is saved before it is cleared so that it can be restored later, which
        // lets the retry succeed.
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        // While online, a history update leaves the offline screen hidden; the connectivity check
        // runs on each history update.
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, url, false)
        assertFalse(shown(R.id.noInternetContainer))

        connectivity.setActiveNetworkInfo(null)
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, url, false)
        assertTrue(shown(R.id.noInternetContainer))
        assertFalse(shown(R.id.mainWebview))
        // A finished page load must not hide the offline screen once it is showing.
        shadowOf(web).webViewClient.onPageFinished(web, url)
        assertTrue(shown(R.id.noInternetContainer))
        val retry = activity.findViewById<Button>(R.id.retryButton)
        retry.performClick()
        // Retrying while still offline must not reload: the count stays 0. Once the network is
        // restored, a single click gives exactly 1.
        assertEquals(0, shadowOf(web).reloadInvocations)

        connectivity.setActiveNetworkInfo(network)
        retry.performClick()
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun fileUploadAsksForImagesAndHandsThePickToThePage() {
        val chrome = shadowOf(web).webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
        }
        val results = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { results.add(it) }
        val picked = Uri.parse("content://media/picked.jpg")

        assertTrue(chrome.onShowFileChooser(web, callback, params))
        // Opening a second chooser while the first is pending answers the first callback with
        // null, so results becomes [null] before any pick arrives.
        assertTrue(chrome.onShowFileChooser(web, callback, params))
        assertEquals(listOf<Array<Uri>?>(null), results)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("image/*", request.intent.type)
        // The picked Uri goes to the second callback, giving results[1] = [picked].
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), results[1])

        chrome.onShowFileChooser(web, callback, params)
        // The first request's intent is reused to deliver a cancel to the third chooser. A cancel
        // with no data must still answer with null, making three results, the last one null.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(3, results.size)
        assertNull(results[2])

        // With this check on, starting an activity that nothing resolves throws
        // ActivityNotFoundException. The chooser must catch it, return false and show the toast.
        shadowOf(activity.application).checkActivities(true)
        assertFalse(chrome.onShowFileChooser(web, callback, params))
        assertEquals("Failed to open file chooser", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun popUpWindowReplacesTheMainWebViewUntilThePageClosesIt() {
        val transport = web.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        // The arguments are the opener, isDialog = false, isUserGesture = true and the message.
        // The activity must put its new WebView into the message's transport, where the test reads
        // it.
        assertTrue(shadowOf(web).webChromeClient.onCreateWindow(web, false, true, message))
        val popUp = transport.webView
        // The pop-up is added to the container and takes on the main WebView's user agent and
        // JavaScript setting, while the main WebView is hidden.
        assertSame(activity.findViewById(R.id.container), popUp.parent)
        assertEquals(activity.userAgentString, popUp.settings.userAgentString)
        assertTrue(popUp.settings.javaScriptEnabled)
        assertFalse(shown(R.id.mainWebview))

        shadowOf(popUp).webChromeClient.onCloseWindow(popUp)
        // Closing detaches the pop-up and makes the main WebView visible again.
        assertNull(popUp.parent)
        assertTrue(shown(R.id.mainWebview))
    }

    private fun pressBack() {
        // A full press is sent, key down followed by key up.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun backGoesBackInTheWebViewElseFinishes() {
        shadowOf(web).setCanGoBack(true)
        pressBack()
        // When the WebView can go back, Back calls goBack once and leaves the activity running.
        // When it cannot, Back finishes the activity.
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(web).setCanGoBack(false)
        pressBack()
        assertTrue(activity.isFinishing)
    }

    // Stands in for the Google sign-in screen: hands back the result Intent that play-services-auth reads.
    private fun signInFromThePage(bridgeMethod: String, resultCode: Int, result: Intent) {
        val bridge = shadowOf(web).getJavascriptInterface("Android")
        // The bridge method is looked up by name with no parameters, so each such method on the
        // "Android" interface must be public and take no arguments.
        bridge.javaClass.getMethod(bridgeMethod).invoke(bridge)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", request.intent.component!!.className)
        shadowOf(activity).receiveResult(request.intent, resultCode, result)
    }

    /**
     * The result intent carries the account under the extra key that the sign-in library reads. A
     * null name tests how the page call copes with a missing value.
     */
    private fun account(givenName: String?, familyName: String?, email: String, id: String): Intent =
        Intent().putExtra("googleSignInAccount",
            GoogleSignInAccount.zaa(id, null, email, null, givenName, familyName, null, Long.MAX_VALUE / 1000, "x", emptySet<Scope>()))

    @Test
    fun googleLogInSendsTheAccountToThePage() {
        signInFromThePage("showGoogleLogIn", Activity.RESULT_OK, account("Ann", "Lee", "ann@example.com", "42"))
        // Keys are written as single-quoted literals and the account values as double-quoted
        // string literals.
        assertEquals("STORES.auth.doLogin({'email': \"ann@example.com\", 'googleID': \"42\", 'type': 'google'})",
            shadowOf(web).lastEvaluatedJavascript)
    }

    @Test
    fun googleSignUpSendsNamesAsStringLiterals() {
        signInFromThePage("showGoogleSignUp", Activity.RESULT_OK, account("Jo \"Ann\"", null, "jo@example.com", "7"))
        // The given name Jo "Ann" comes out as "Jo \"Ann\"" with its quotes escaped, and the null
        // family name becomes an empty literal "".
        assertEquals("STORES.auth.doRegistration({'first_name': \"Jo \\\"Ann\\\"\", 'last_name': \"\", " +
            "'email': \"jo@example.com\", 'type': 'google', 'googleID': \"7\"})", shadowOf(web).lastEvaluatedJavascript)
    }

    @Test
    fun failedSignInIsLoggedAndNothingReachesThePage() {
        signInFromThePage("showGoogleLogIn", Activity.RESULT_CANCELED, Intent().putExtra("googleSignInStatus", Status(12501)))
        // single() fails unless the tag has exactly one entry, so the failure must be logged once,
        // as a warning carrying the status code.
        val log = ShadowLog.getLogsForTag("APP_GOOGLE_SIGNIN").single()
        assertEquals(Log.WARN, log.type)
        assertEquals("signInResult:failed code=12501", log.msg)
        // A failed sign-in must not evaluate any JavaScript in the page.
        assertNull(shadowOf(web).lastEvaluatedJavascript)
    }
}
