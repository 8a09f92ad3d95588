/*
 * Drives the auth library end to end against the platform server: login, signup and logout
 * dialogs, token refresh, whitelabel loading, payments, quests, update checks, store links and the
 * Unity bridge. The dialog is played by hand. start launches AuthCallbackActivity, and openedUrl
 * takes the browser URL it opens. redirect then asks the server for the callback, and newIntent
 * delivers that callback back as a browser would. Asynchronous calls are awaited through Listener,
 * and results are read from activity shadows and the server's request log.
 */
package com.calteria.auth

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import com.calteria.PlatformTest
import com.calteria.auth.model.PaymentInfo
import com.calteria.auth.model.QuestData
import com.calteria.auth.model.User
import com.calteria.auth.ui.AuthCallbackActivity
import com.calteria.auth.unitywrapper.CalteriaAuthBridge
import com.calteria.auth.unitywrapper.ui.CalteriaAuthBridgeActivity
import com.calteria.auth.util.ApiOutdatedException
import com.calteria.auth.util.InjectorUtil
import com.unity3d.player.UnityPlayer
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CalteriaAuthTest : PlatformTest() {

    /**
     * A fully created plain Activity, with an AppCompat theme applied, for calls that need an
     * Activity rather than the application.
     */
    private fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        .apply { setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar) }

    /**
     * Clearing first keeps activities started by earlier steps from being taken as this dialog's
     * browser launch.
     */
    private fun start(intent: Intent) = Robolectric.buildActivity(AuthCallbackActivity::class.java, intent)
        .also { shadowOf(app).clearNextStartedActivities() }.setup()

    /** Runs the auth dialog of [intent] as the browser would: authorize at the stand-in, redirect back. */
    private fun login(intent: Intent = CalteriaAuth.getLoginIntent(app)): Pair<Uri, ShadowActivity> {
        val controller = start(intent)
        val url = openedUrl(controller.get())
        // The server answers the authorize URL with a redirect to the callback carrying a code,
        // which the activity receives through onNewIntent.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(redirect(url))))
        idleUntil { controller.get().isFinishing }
        // Returns the authorize URL so that tests can read its query.
        return Uri.parse(url) to shadowOf(controller.get())
    }

    private fun loggedIn(): String {
        CalteriaAuth.init(app, "demo-client")
        login()
        // The header value the library should send on user, payment and quest calls.
        return "Bearer ${CalteriaAuth.getToken(app)!!.accessToken}"
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun init_storesTrimmedClientIdForAuthorizeAndToken() {
        // Spaces around the client id are trimmed before it reaches both the authorize URL and the
        // token form body.
        CalteriaAuth.init(app, " demo-client ")
        val (url, _) = login()
        assertEquals("demo-client", url.getQueryParameter("client_id"))
        assertTrue(platform.requests.any { it.uri.endsWith("/oauth/token") && "client_id=demo-client" in it.body })
    }

    @Test
    fun login_exchangesCodeWithVerifierAndReturnsUser() {
        CalteriaAuth.init(app, "demo-client")
        // Locale.GERMAN gives locale de, which is a supported language.
        val (url, result) = login(CalteriaAuth.getLoginIntent(app, Locale.GERMAN))
        assertEquals("S256", url.getQueryParameter("code_challenge_method"))
        assertEquals("com.calteria.auth://oauth-callback", url.getQueryParameter("redirect_uri"))
        assertEquals("de", url.getQueryParameter("locale"))
        assertEquals("false", url.getQueryParameter("force_registration"))
        // The token request carries the authorization_code grant and a code_verifier.
        assertTrue(platform.requests.any { "grant_type=authorization_code" in it.body && "code_verifier=" in it.body })
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val user = result.resultIntent.getParcelableExtra<User>(CalteriaAuth.EXTRA_USER)
        assertEquals("player1", user?.username)
        // The returned user is stored as well.
        assertEquals(user, CalteriaAuth.getUser(app))
        // The manifest must route the BROWSABLE callback link to AuthCallbackActivity, or the
        // browser could not hand the code back.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("com.calteria.auth://oauth-callback?code=c")).addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(AuthCallbackActivity::class.java.name, app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
    }

    @Test
    fun login_recreatedWhileBrowserOpen_opensItOnce() {
        CalteriaAuth.init(app, "demo-client")
        val controller = start(CalteriaAuth.getLoginIntent(app))
        openedUrl(controller.get())
        // openedUrl consumed the first launch, so any activity started after recreation would be a
        // second browser.
        controller.recreate()
        idle()
        assertNull(shadowOf(controller.get()).peekNextStartedActivity())
    }

    @Test
    fun signup_forcesRegistration_unsupportedLanguageFallsBackToEnglish() {
        CalteriaAuth.init(app, "demo-client")
        val host = host()
        // xx is not in SUPPORTED_LANGUAGES.
        CalteriaAuth.signup(host, Locale("xx"))
        // signup starts the dialog for a result with REQUEST_CODE_AUTH on the host.
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(CalteriaAuth.REQUEST_CODE_AUTH, started.requestCode)
        val (url, result) = login(started.intent)
        assertEquals("true", url.getQueryParameter("force_registration"))
        assertEquals("en", url.getQueryParameter("locale"))
        assertNotNull(result.resultIntent.getParcelableExtra<User>(CalteriaAuth.EXTRA_USER))
    }

    @Test
    fun loginError_returnsMessage_outdatedApiShowsDialog() {
        // An unknown whitelabel id ends the dialog with RESULT_OK and puts the message in
        // EXTRA_ERROR.
        restart(platformData(), whitelabelId = "nope")
        val failed = start(CalteriaAuth.getLoginIntent(app)).get()
        idleUntil { failed.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(failed).resultCode)
        assertEquals("The whitelabel 'nope' does not exist.", shadowOf(failed).resultIntent.getStringExtra(CalteriaAuth.EXTRA_ERROR))

        restart(platformData())
        CalteriaAuth.init(app, "demo-client")
        val badCode = start(CalteriaAuth.getLoginIntent(app))
        openedUrl(badCode.get())
        // A code the server does not know makes the token endpoint answer 400, and that status
        // appears in the error text.
        badCode.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("com.calteria.auth://oauth-callback?code=unknown")))
        idleUntil { badCode.get().isFinishing }
        assertTrue("400" in shadowOf(badCode.get()).resultIntent.getStringExtra(CalteriaAuth.EXTRA_ERROR)!!)

        // A min_version of 2.0 makes loading fail as outdated, unlike the default 1.0. The dialog
        // then returns the error but stays open to show ApiIssueDialog.
        restart(platformData(minVersion = "2.0"))
        val outdated = start(CalteriaAuth.getLoginIntent(app)).get()
        idleUntil { shadowOf(outdated).resultIntent != null }
        // Lets the posted dialog transaction run before its fragment is looked up.
        idle()
        assertTrue(shadowOf(outdated).resultIntent.getStringExtra(CalteriaAuth.EXTRA_ERROR)!!.startsWith("API is outdated"))
        assertNotNull(outdated.fragmentManager.findFragmentByTag("ApiIssueDialog"))
        assertFalse(outdated.isFinishing)
    }

    @Test
    fun logout_web_clearsDataAndFinishesOnLogoutLink() {
        val bearer = loggedIn()
        val host = host()
        CalteriaAuth.logout(host, webLogout = true)
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(CalteriaAuth.REQUEST_CODE_LOGOUT, started.requestCode)
        val controller = start(started.intent)
        val url = openedUrl(controller.get())
        // The browser gets the whitelabel's logout page with the access token as query, and the
        // local user, token and whitelabel are already cleared by then.
        assertTrue(url.startsWith("${platform.baseUrl}/wl/calteria/logout?token=${bearer.removePrefix("Bearer ")}"))
        assertNull(CalteriaAuth.getUser(app))
        assertNull(CalteriaAuth.getToken(app))
        assertNull(CalteriaAuth.getWhitelabel(app))
        // Following the logout page's redirect back into the activity finishes it without any
        // idling.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(redirect(url))))
        assertTrue(controller.get().isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).resultCode)
    }

    @Test
    fun logout_withoutWeb_finishesAtOnce() {
        loggedIn()
        // Without web logout no browser is started, and the token is cleared at once.
        val activity = start(CalteriaAuth.getLogoutIntent(host(), false)).get()
        idleUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertNull(shadowOf(activity).peekNextStartedActivity())
        assertNull(CalteriaAuth.getToken(app))
    }

    @Test
    fun reloadUser_usesBearerToken_failsWithoutToken() {
        // Before any login there is no token, so reloadUser fails.
        assertNotNull(await<Void?> { CalteriaAuth.reloadUser(app, it) }.error)
        val bearer = loggedIn()
        val reload = await<Void?> { CalteriaAuth.reloadUser(app, it) }
        assertTrue(reload.done && reload.error == null)
        // The last request is the user reload, and it carries the stored Bearer header.
        assertEquals(bearer, platform.requests.last().headers["authorization"])
        assertEquals("player1", CalteriaAuth.getUser(app)?.username)
    }

    @Test
    fun refreshToken_replacesToken_expiredTokenRefreshedBeforeUse() {
        loggedIn()
        val first = CalteriaAuth.getToken(app)!!
        // refreshToken replaces the stored token with a new one from the token endpoint.
        assertNull(await<Void?> { CalteriaAuth.refreshToken(app, it) }.error)
        val second = CalteriaAuth.getToken(app)!!
        assertNotEquals(first.accessToken, second.accessToken)

        // obtainedAt 0 puts the expiry expiresIn seconds after the epoch, long past, so the next
        // authorized call must refresh first.
        InjectorUtil.provideStorage(app).setToken(second.copy(obtainedAt = 0))
        assertNull(await<Void?> { CalteriaAuth.reloadUser(app, it) }.error)
        val third = CalteriaAuth.getToken(app)!!
        assertNotEquals(second.accessToken, third.accessToken)
        // The user request is sent after the refresh and uses the new token.
        assertEquals("Bearer ${third.accessToken}", platform.requests.last().headers["authorization"])
    }

    @Test
    fun loadWhitelabel_storesTheConfiguredSlug() {
        assertNull(await<Void?> { CalteriaAuth.loadWhitelabel(app, it) }.error)
        // The stored url is the server's base URL joined with the whitelabel's path.
        assertEquals("${platform.baseUrl}/wl/calteria", CalteriaAuth.getWhitelabel(app)?.url)
    }

    @Test
    fun loadWhitelabel_unknownSlugAndOutdatedApiFail() {
        restart(platformData(), whitelabelId = "nope")
        // The unknown slug comes through as the exception message.
        assertEquals("The whitelabel 'nope' does not exist.", await<Void?> { CalteriaAuth.loadWhitelabel(app, it) }.error?.message)

        restart(platformData(minVersion = "2.0"))
        val host = host()
        // With an Activity, the outdated error also shows ApiIssueDialog and stores the whitelabel
        // URL as the place to update.
        assertTrue(await<Void?> { CalteriaAuth.loadWhitelabel(host, it) }.error is ApiOutdatedException)
        idle()
        assertNotNull(host.fragmentManager.findFragmentByTag("ApiIssueDialog"))
        val updateUrl = "${platform.baseUrl}/wl/calteria"
        assertEquals(updateUrl, InjectorUtil.provideStorage(app).getApiUpdateUrl())
        // With the application context the same failure is shown as a toast naming that URL
        // instead of as a dialog.
        assertTrue(await<Void?> { CalteriaAuth.loadWhitelabel(app, it) }.error is ApiOutdatedException)
        assertEquals(app.getString(R.string.com_calteria_sdk_api_issue_dialog_message, updateUrl), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun proceedPayment_postsWithBearer() {
        val bearer = loggedIn()
        assertNull(await<Void?> { CalteriaAuth.proceedPayment(app, "p-1", 500, it) }.error)
        val request = platform.requests.last()
        // Payments go to the whitelabel's path as a POST with the Bearer header.
        assertEquals("POST ${"/wl/calteria/api/v1/payments"} $bearer", "${request.method} ${request.uri} ${request.headers["authorization"]}")
        // The body is JSON holding the payment id.
        assertTrue("\"payment_id\":\"p-1\"" in request.body)
    }

    @Test
    fun loadPaymentInfo_readsStatus() {
        loggedIn()
        await<Void?> { CalteriaAuth.proceedPayment(app, "p-2", 100, it) }
        // A fresh payment reads as unpaid until the server marks it paid; the paid answer carries
        // the amount posted earlier.
        assertEquals("unpaid", await<PaymentInfo?> { CalteriaAuth.loadPaymentInfo(app, "p-2", it) }.data?.status)
        platform.setPaid("p-2")
        assertEquals(PaymentInfo("p-2", 100, "paid"), await<PaymentInfo?> { CalteriaAuth.loadPaymentInfo(app, "p-2", it) }.data)
    }

    @Test
    fun loadCurrentQuest_returnsOpenQuest() {
        loggedIn()
        // Quest 6 is completed, so the open quest 7 is returned.
        assertEquals("First steps", await<QuestData?> { CalteriaAuth.loadCurrentQuest(app, it) }.data?.title)
    }

    @Test
    fun hasUpdate_trueForNewerVersion() {
        // The item's version 1.1.0 counts as newer than the app's.
        assertEquals(true, await<Boolean?> { CalteriaAuth.hasUpdate(app, it) }.data)
    }

    @Test
    fun hasUpdate_falseForSameVersion() {
        restart(platformData(version = "1.0.0"))
        // Version 1.0.0 is not newer.
        assertEquals(false, await<Boolean?> { CalteriaAuth.hasUpdate(app, it) }.data)
    }

    /**
     * Registers an activity that handles VIEW intents for scheme, so that links with this scheme
     * resolve.
     */
    private fun handle(scheme: String) {
        val browser = ComponentName("com.example.$scheme", "Viewer")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
    }

    @Test
    fun openInAppStore_storeThenGamePageThenFailure() {
        // With activity checks on, starting an intent nothing handles fails, so with no handler at
        // all openInAppStore reports an error.
        shadowOf(app).checkActivities(true)
        assertNotNull(await<Boolean?> { CalteriaAuth.openInAppStore(app, it) }.error)

        handle("http")
        // With only http handled, the store link fails and the item's game page under the
        // whitelabel URL opens instead; data ?: error shows the error if this step fails.
        assertEquals(true, await<Boolean?> { CalteriaAuth.openInAppStore(app, it) }.run { data ?: error })
        assertEquals("${platform.baseUrl}/wl/calteria/games/demo", shadowOf(app).nextStartedActivity.dataString)

        handle("com.calteria.app")
        // Once the store scheme is handled, the store link with the item's app_id is chosen over
        // the game page.
        assertEquals(true, await<Boolean?> { CalteriaAuth.openInAppStore(app, it) }.data)
        assertEquals("com.calteria.app://details?id=com.calteria.auth", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun unityBridge_reachesUnity() {
        val host = host()
        UnityPlayer.currentActivity = host
        // Bridge calls report to UnityPlayer as triples of receiver, method and payload.
        CalteriaAuthBridge.init(" demo-client ")
        CalteriaAuthBridge.hasUpdate()
        idleUntil { UnityPlayer.messages.isNotEmpty() }
        assertEquals(Triple("CalteriaAuthBridge", "OnHasUpdateSuccess", "true"), UnityPlayer.messages.last())

        CalteriaAuthBridge.login("en")
        // The bridge starts CalteriaAuthBridgeActivity from the Unity activity, and that activity
        // starts the auth dialog for a result.
        val bridge = Robolectric.buildActivity(CalteriaAuthBridgeActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val request = shadowOf(bridge.get()).nextStartedActivityForResult
        val (_, result) = login(request.intent)
        // The dialog's result is fed back by hand, as Android would do when it finishes.
        shadowOf(bridge.get()).receiveResult(request.intent, result.resultCode, result.resultIntent)
        assertEquals("OnAuthSuccess", UnityPlayer.messages.last().second)
        // getUser returns the stored user as myJson text.
        assertEquals(InjectorUtil.myJson.encodeToString(User.serializer(), CalteriaAuth.getUser(app)!!), CalteriaAuthBridge.getUser())

        CalteriaAuthBridge.loadCurrentQuest()
        idleUntil { UnityPlayer.messages.last().second == "OnLoadCurrentQuestSuccess" }
        assertTrue("First steps" in UnityPlayer.messages.last().third)

        // Logout takes the same two-activity path and ends with an OnLogout message.
        CalteriaAuthBridge.logout(false)
        val logoutBridge = Robolectric.buildActivity(CalteriaAuthBridgeActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val logout = shadowOf(logoutBridge.get()).nextStartedActivityForResult
        val activity = start(logout.intent).get()
        idleUntil { activity.isFinishing }
        shadowOf(logoutBridge.get()).receiveResult(logout.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        assertEquals("OnLogout", UnityPlayer.messages.last().second)
    }

    @Test
    fun unityBridge_recreatedActivity_runsRequestOnce() {
        val host = host()
        UnityPlayer.currentActivity = host
        CalteriaAuthBridge.logout(false)
        val bridge = Robolectric.buildActivity(CalteriaAuthBridgeActivity::class.java, shadowOf(host).nextStartedActivity)
            .also { shadowOf(app).clearNextStartedActivities() }.setup()
        val logout = shadowOf(bridge.get()).nextStartedActivityForResult
        // After recreation the bridge activity must not start its request again, yet it still
        // delivers the one result, giving exactly one OnLogout.
        bridge.recreate()
        assertNull(shadowOf(bridge.get()).nextStartedActivityForResult)
        shadowOf(bridge.get()).receiveResult(logout.intent, Activity.RESULT_OK, null)
        assertEquals(listOf("OnLogout"), UnityPlayer.messages.map { it.second })
    }
}
