/*
 * Base class for Robolectric tests of the auth and updater libraries against a PlatformStandIn
 * HTTP server built from a JSON description. Each test gets a fresh server, cleared singletons and
 * manifest meta-data pointing at that server. Helpers then drive the main looper until
 * asynchronous work lands, follow browser redirects by hand and collect OnResult callbacks.
 */
package com.calteria

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import com.calteria.auth.OnResult
import com.calteria.stub.platform.PlatformStandIn
import com.unity3d.player.UnityPlayer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import com.calteria.auth.util.InjectorUtil as AuthInjector
import com.calteria.updater.util.InjectorUtil as UpdaterInjector

/** Starts the platform stand-in for each test and points both libraries at it. */
abstract class PlatformTest {
    lateinit var app: Application
    lateinit var platform: PlatformStandIn
    /**
     * Directory the PlatformStandIn serves files from; the updater tests write new.apk and
     * update.patch into it.
     */
    val files: File = Files.createTempDirectory("platform-files").toFile()

    /**
     * Every argument feeds the shared ITEM text, which goes into both whitelabels: version becomes
     * the item's rawVersionCode, patchFrom the old_version of its one patch and appId its app_id.
     * Only mirror has items_redirect, and only calteria has quests.
     */
    fun platformData(version: String = "1.1.0", patchFrom: String = "0.9.0", minVersion: String = "1.0", appId: String = "com.calteria.auth") = """
        {"access_keys": ["$ACCESS_KEY"], "min_version": "$minVersion", "client_ids": ["demo-client"],
         "users": [{"id": 1, "username": "player1", "email": "player1@example.com"}],
         "whitelabels": [
          {"slug": "calteria", "name": "Calteria", "url": "/wl/calteria", "items": [ITEM], "quests": [
            {"id": 6, "title": "Done", "completed": true}, {"id": 7, "title": "First steps", "goal": 1}]},
          {"slug": "mirror", "name": "Mirror", "url": "/wl/mirror", "items_redirect": true, "items": [ITEM]}]}
        """.replace("ITEM", """{"slug": "demo", "app_id": "$appId", "rawVersionCode": "$version",
            "download_url": "/files/new.apk", "game_page": "/games/demo",
            "patches": [{"old_version": "$patchFrom", "url": "/files/update.patch"}]}""")

    @Before
    fun startPlatform() {
        app = ApplicationProvider.getApplicationContext()
        // UnityPlayer state is static and would otherwise carry messages over from a previous
        // test.
        UnityPlayer.currentActivity = null
        UnityPlayer.messages.clear()
        restart(platformData())
    }

    /** A new stand-in with [data]; the libraries forget what they built for the last one. */
    fun restart(data: String, whitelabelId: String = "calteria") {
        if (::platform.isInitialized) platform.stop()
        platform = PlatformStandIn(data, files).also { it.start() }
        for (injector in listOf(AuthInjector, UpdaterInjector)) {
            // Both InjectorUtil objects cache their Repository and Storage; nulling those fields
            // makes the next provide call build new ones that read the meta-data set below.
            injector.javaClass.declaredFields.filter { it.name == "repository" || it.name == "storage" }
                .forEach { it.isAccessible = true; it.set(injector, null) }
        }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData = bundleOf(
            AuthInjector.META_ACCESS_KEY to ACCESS_KEY,
            AuthInjector.META_WHITELABEL_ID to whitelabelId,
            AuthInjector.META_API_BASE_URL to platform.baseUrl,
        )
    }

    @After
    fun stopPlatform() = platform.stop()

    /**
     * Runs posted main-thread tasks every 5 ms so OnResult callbacks can fire while background
     * work goes on, and fails after 20 seconds.
     */
    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** The URL of the next activity [activity] starts, e.g. the Custom Tab. */
    fun openedUrl(activity: Activity): String {
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity.dataString!!
    }

    /** Plays the browser: requests [url] at the stand-in and returns where it redirects. */
    fun redirect(url: String): String = (URL(url).openConnection() as HttpURLConnection).run {
        // Without following redirects the Location header can be read even when it points at an
        // app scheme the JVM cannot open; reading the header is what sends the request.
        instanceFollowRedirects = false
        getHeaderField("Location").also { disconnect() }
    }

    class Listener<T> : OnResult<T> {
        var done = false
        var data: T? = null
        var error: Throwable? = null
        override fun onSuccess(data: T) { this.data = data; done = true }
        override fun onFailure(t: Throwable?) { error = t; done = true }
    }

    /**
     * Blocks until the call reports success or failure through the Listener it is handed.
     */
    fun <T> await(call: (OnResult<T>) -> Unit): Listener<T> = Listener<T>().also { call(it); idleUntil { it.done } }

    companion object {
        const val ACCESS_KEY = "test-access-key"
    }
}
