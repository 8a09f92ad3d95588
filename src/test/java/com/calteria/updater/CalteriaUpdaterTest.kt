/*
 * Runs the updater against the platform server, with an installed APK, a full new APK and a patch
 * between them prepared for each test. update starts the update as an app would. It then builds
 * UpdateService from the intent that call sent and runs it, as Android would. Results arrive as
 * UpdateState values in states. The tests cover version checks, full and patched downloads, reuse
 * of an existing file, package checks, error messages, redirected item lists, stopping and the
 * Unity bridge.
 */
package com.calteria.updater

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.calteria.PlatformTest
import com.calteria.updater.service.UpdateListener
import com.calteria.updater.service.UpdateService
import com.calteria.updater.service.UpdateState
import com.calteria.updater.service.UpdateState.State
import com.calteria.updater.unitywrapper.CalteriaUpdaterBridge
import com.calteria.updater.util.InjectorUtil
import com.unity3d.player.UnityPlayer
import io.sigpipe.jbsdiff.Diff
import java.io.File
import java.nio.file.Files
import java.util.Collections
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class CalteriaUpdaterTest : PlatformTest() {
    /**
     * Synchronized because the listener may be called from a thread other than the test's.
     */
    private val states = Collections.synchronizedList(mutableListOf<UpdateState>())
    private val listener = object : UpdateListener {
        override fun onResult(state: UpdateState?) { states += state!! }
    }
    /**
     * 28-character texts repeated: 1,400 bytes for the old APK and 14,000 for the new one.
     */
    private val oldApk = "old apk bytes, version 1.0.0".repeat(50).toByteArray()
    private val newApk = "new apk bytes, version 1.1.0".repeat(500).toByteArray()
    private lateinit var downloads: File

    @Before
    fun installedApp() {
        // Granted so that the updater's notifications get posted.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // The installed APK holds the old bytes that a patch is applied to, and its unique name
        // keeps tests apart.
        val installed = File(files.parentFile, "installed-${System.nanoTime()}.apk").apply { writeBytes(oldApk) }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.sourceDir = installed.path
        File(files, "new.apk").writeBytes(newApk)
        // A genuine patch from old to new, which the server serves as update.patch.
        File(files, "update.patch").outputStream().use { Diff.diff(oldApk, newApk, it) }
        downloads = app.getExternalFilesDir(null) ?: app.filesDir
        // FileProvider keeps the roots of the first test's app in a static cache.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Leftover APKs from earlier tests would count as already downloaded.
        downloads.listFiles()?.forEach { it.delete() }
        // Locale.ENGLISH becomes locale=en on the items request.
        CalteriaUpdater.init(app, ACCESS_KEY, "calteria", Locale.ENGLISH)
    }

    /** Starts the update as an app does and runs the service intent it starts, as Android would. */
    private fun update(): ServiceController<UpdateService> {
        states.clear()
        shadowOf(app).clearStartedServices()
        CalteriaUpdater.update(app, listener)
        // startCommand runs onStartCommand with start id 1 on the intent that
        // CalteriaUpdater.update sent.
        val controller = Robolectric.buildService(UpdateService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The service asks to stop itself once its work is over.
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        return controller
    }

    /**
     * Where the new APK should land, for whitelabel calteria, item demo and version 1.1.0.
     */
    private val apk get() = File(downloads, "calteria_demo@1.1.0.apk")

    private fun downloadedFull() = platform.requests.any { it.uri == "/files/new.apk" }

    private fun installerIntent(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Builds a minimal APK holding only a manifest for packageName; it needs aapt and
     * framework-res.apk at the given path.
     */
    private fun aapt(packageName: String, out: File) {
        val manifest = File(Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml").apply {
            writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName"/>""")
        }
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I",
            "/usr/share/android-framework-res/framework-res.apk", "-F", out.path).inheritIO().start()
        assertEquals(0, aapt.waitFor())
    }

    @Test
    fun init_makesChannelsAndStoresSettings() {
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(notifications.getNotificationChannel("ceu_notification_channel_id"))
        assertNotNull(notifications.getNotificationChannel("ceu_done_channel_id"))
        assertEquals("calteria", InjectorUtil.provideRepository(app).getWhitelabelId())
    }

    @Test
    fun update_sameVersion_isDone() {
        restart(platformData(version = "1.0.0"))
        update()
        // The same version ends DONE with progress 0, after the items request with locale and
        // platform.
        assertEquals(UpdateState(State.DONE, 0, null), states.last())
        assertTrue(platform.requests.any { it.uri == "/wl/calteria/api/v1/items?locale=en&platform=android" })
        // Nothing is downloaded.
        assertFalse(downloadedFull())
    }

    @Test
    fun update_newerVersion_downloadsApk_notifiesInBackground() {
        val service = update().get()
        // Download progress is reported as RUNNING between 1 and 100.
        assertTrue(states.any { it.state == State.RUNNING && it.progress in 1..100 })
        assertEquals(UpdateState(State.DONE, 100, null), states.last())
        assertArrayEquals(newApk, apk.readBytes())
        // No installer starts while the app is not in the foreground; notification 102 is posted
        // instead, and 101 shows full progress.
        assertNull(installerIntent())
        val notifications = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(notifications.activeNotifications.any { it.id == 102 })
        val progress = notifications.activeNotifications.first { it.id == 101 }.notification
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS))
    }

    @Test
    fun update_appInFront_opensInstallerThroughFileProvider() {
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // RESUMED makes the process count as in the foreground; finally sets it back so later
        // tests run in the background.
        process.currentState = Lifecycle.State.RESUMED
        try {
            update()
        } finally {
            process.currentState = Lifecycle.State.CREATED
        }
        val installer = installerIntent()!!
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.action)
        // The APK is shared through the FileProvider's content URI, with @ encoded as %40.
        assertEquals("content://com.calteria.auth.provider/downloads/calteria_demo%401.1.0.apk", installer.dataString)
    }

    @Test
    fun update_patchForLocalVersion_patchesInstalledApk() {
        // With the patch's old_version at 1.0.0, the patch is downloaded and used instead of the
        // full file.
        restart(platformData(patchFrom = "1.0.0"))
        update()
        assertEquals(State.DONE, states.last().state)
        assertArrayEquals(newApk, apk.readBytes())
        assertTrue(platform.requests.any { it.uri == "/files/update.patch" })
        assertFalse(downloadedFull())
    }

    @Test
    fun update_failingPatch_fallsBackToFullApk() {
        restart(platformData(patchFrom = "1.0.0"))
        // A broken patch makes the updater download the full APK and still end DONE.
        File(files, "update.patch").writeText("not a diff")
        update()
        assertEquals(State.DONE, states.last().state)
        assertArrayEquals(newApk, apk.readBytes())
        assertTrue(downloadedFull())
    }

    @Test
    fun update_alreadyDownloaded_opensWithoutDownload() {
        // A valid APK for this package already at the target path is reused without any download.
        aapt(app.packageName, apk)
        update()
        assertEquals(UpdateState(State.DONE, 100, null), states.last())
        assertFalse(downloadedFull())
    }

    @Test
    fun update_archiveOfAnotherPackage_fails() {
        // An APK of another package at the target path fails with that package name in the
        // message.
        aapt("com.example.other", apk)
        update()
        assertEquals(UpdateState(State.FAILURE, 0, "Invalid archive (packageName: com.example.other)"), states.last())
    }

    @Test
    fun update_failures_reportMessage() {
        // A wrong access key fails; only that some message is present is checked.
        CalteriaUpdater.init(app, "wrong-key", "calteria", Locale.ENGLISH)
        update()
        assertEquals(State.FAILURE, states.last().state)
        assertNotNull(states.last().message)

        CalteriaUpdater.init(app, ACCESS_KEY, "nope", Locale.ENGLISH)
        update()
        assertEquals(UpdateState(State.FAILURE, 0, "Invalid whitelabel id: nope"), states.last())

        // An item whose app_id is not this app's fails, naming this app's id.
        restart(platformData(appId = "com.example.other"))
        CalteriaUpdater.init(app, ACCESS_KEY, "calteria", Locale.ENGLISH)
        update()
        assertEquals(UpdateState(State.FAILURE, 0, "Game id: com.calteria.auth"), states.last())

        // Removing rawVersionCode from both items leaves an empty version string.
        restart(platformData().replace("\"rawVersionCode\": \"1.1.0\",", ""))
        update()
        assertEquals(UpdateState(State.FAILURE, 0, "Invalid version string []"), states.last())
    }

    @Test
    fun update_redirectedItems_sendAuthorizationOnlyToSameOrigin() {
        // mirror's items answer redirects; the Authorization header goes with the first items
        // request only, not with the redirected one.
        CalteriaUpdater.init(app, ACCESS_KEY, "mirror", Locale.ENGLISH)
        update()
        assertEquals(State.DONE, states.last().state)
        val items = platform.requests.filter { "/api/v1/items" in it.uri }
        assertEquals(2, items.size)
        assertNotNull(items[0].headers["authorization"])
        assertNull(items[1].headers["authorization"])
    }

    @Test
    fun stop_stopsTheService() {
        restart(platformData(version = "1.0.0"))
        val service = update()
        // Clears the self-stop intent so that the next started service is the one sent by stop.
        shadowOf(app).clearStartedServices()
        CalteriaUpdater.stop(app)
        // Delivering that intent stops the service and drops its foreground state.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(shadowOf(service.get()).isForegroundStopped)
    }

    @Test
    fun unityBridge_sendsStatesAsJson() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        CalteriaUpdaterBridge.init(ACCESS_KEY, "calteria", "en")
        CalteriaUpdaterBridge.update()
        Robolectric.buildService(UpdateService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idleUntil { UnityPlayer.messages.any { "DONE" in it.third } }
        // UpdateState reaches Unity as JSON, with the null message included.
        assertEquals(Triple("CalteriaUpdaterBridge", "OnCalteriaUpdaterResult", """{"state":"DONE","progress":100,"message":null}"""),
            UnityPlayer.messages.last())
        // Waits for the service's own stop request and clears it, so the next started service is
        // the one from the bridge's stop.
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        shadowOf(app).clearStartedServices()
        CalteriaUpdaterBridge.stop()
        assertTrue(shadowOf(app).nextStartedService.action!!.endsWith("ACTION_STOP"))
    }
}
