/*
 * Runs the in-app update as a foreground service. Callers use the companion's update and stop,
 * which start the service with an action intent, and onStartCommand puts it in the foreground
 * before dispatching. An update loads the game item, compares its version with the installed one,
 * and reuses an APK already downloaded if there is one. Otherwise it downloads a patch, applied to
 * the installed APK, or the full APK, then hands the file to the installer. Every state change
 * goes through setUpdateState, and each outcome ends by sending a stop action to the service
 * itself.
 */
package com.calteria.updater.service

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.ResultReceiver
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.calteria.patcher.CalteriaPatcher
import com.calteria.updater.entity.GameItem
import com.calteria.updater.entity.Patch
import com.calteria.updater.util.getPackageArchiveInfoCompat
import com.calteria.updater.util.getPackageInfoCompat
import com.calteria.updater.util.hasActiveNotification
import com.calteria.updater.util.hasPermission
import com.calteria.updater.util.versionName
import com.calteria.updater.util.InjectorUtil
import com.calteria.updater.util.Notify

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.swiftzer.semver.SemVer

internal class UpdateService : LifecycleService(), LifecycleEventObserver {

    private val repository by lazy { InjectorUtil.provideRepository(this) }
    private val notificationManager: NotificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
    /**
     * Latest state sent to the caller; onStartCommand reads it to reject a second update request
     * while one is RUNNING.
     */
    private var updateState: UpdateState = UpdateState()
    /**
     * Written by the process lifecycle observer and read by openFile to choose between starting
     * the installer and posting a notification.
     */
    private var isAppInForeground: Boolean = false
    /**
     * Replaced on each accepted update request; a request rejected as a duplicate never gets its
     * receiver stored, so it gets no results.
     */
    private var resultReceiver: ResultReceiver? = null

    /**
     * Once set, every later command to this instance is ignored until it is destroyed; a new
     * instance starts with false again.
     */
    private var isStopping: Boolean = false

    override fun onCreate() {
        super.onCreate()

        // ProcessLifecycleOwner reports the whole app's visibility, not a single activity's, so
        // resume and pause mean the app came to or left the foreground.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        // Clears notifications left from an earlier run, including a previous done notification.
        notificationManager.cancelAll()
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                isAppInForeground = true
            }

            Lifecycle.Event.ON_PAUSE -> {
                isAppInForeground = false
            }

            else -> {}
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        Log.d(TAG, "Action: ${intent?.action}")

        // Every start goes through ContextCompat.startForegroundService, stop requests included,
        // and Android requires startForeground after such a start, so this runs before any early
        // return.
        startForegroundFallback()

        if (isStopping) {
            Log.d(TAG, "Stopping... Ignore it.")
            return START_NOT_STICKY
        }

        if (intent?.action == ACTION_UPDATE && updateState.state == UpdateState.State.RUNNING) {
            Log.d(TAG, "Already running. Ignore it.")
            // A restart after the process is killed delivers a null intent, which matches no
            // action below and only re-enters the foreground.
            return START_STICKY
        }

        when (intent?.action) {
            ACTION_UPDATE -> onUpdateAction(intent)
            ACTION_STOP -> onStopAction()
        }

        return START_STICKY
    }

    private fun getCallServiceType(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        else 0
    }

    /**
     * Only calls startForeground when no download notification is showing, so a repeated start
     * does not reset a progress bar already on screen.
     */
    private fun startForegroundFallback() {
        if (!notificationManager.hasActiveNotification(Notify.DOWNLOAD_NOTIFICATION_ID)) {
            ServiceCompat.startForeground(
                this,
                Notify.DOWNLOAD_NOTIFICATION_ID,
                Notify.getDownloadNotification(this, Notify.DOWNLOAD_CHANNEL_ID),
                getCallServiceType()
            )
        }
    }

    /**
     * Parses the installed versionName() and the server's gameItem.version with SemVer and treats
     * only a compareTo result of exactly 1 as an update. For example, local 1.2.0 against server
     * 1.3.0 is an update, while equal versions or an older server version are not. A parse error
     * propagates to the runCatching in onUpdateAction.
     */
    private fun hasUpdate(gameItem: GameItem): Boolean {
        val versionLocal = SemVer.parse(versionName())
        val versionServer = SemVer.parse(gameItem.version ?: "")
        Log.i(TAG, "Game item ($packageName) local version: $versionLocal")
        Log.i(TAG, "Game item ($packageName) server version: $versionServer")
        return versionServer.compareTo(versionLocal) == 1
    }

    private fun onUpdateAction(intent: Intent) {
        // Android 13 and later use the typed getParcelableExtra; older releases read an untyped
        // Parcelable and cast it, giving null if the extra is missing or of another type.
        resultReceiver =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(
                    EXTRA_RESULT_RECEIVER, ResultReceiver::class.java
                )
            } else intent.getParcelableExtra<Parcelable>(EXTRA_RESULT_RECEIVER) as? ResultReceiver

        // Set before the coroutine starts, so a second ACTION_UPDATE arriving at once is already
        // seen as RUNNING.
        setUpdateState(UpdateState(UpdateState.State.RUNNING, 0, null))

        lifecycleScope.launch(Dispatchers.IO) {
            Log.d(TAG, "Load game item...")
            val gameItemResult = repository.getGameItem(packageName)
            if (gameItemResult.isFailure) {
                setUpdateState(
                    UpdateState(
                        UpdateState.State.FAILURE,
                        0,
                        gameItemResult.exceptionOrNull()?.message ?: UNKNOWN_ERROR
                    )
                )

                stop(this@UpdateService)
                return@launch
            }

            // A failed result returned above, so this is a success.
            val gameItem = gameItemResult.getOrNull()!!

            // A missing or malformed version ends as a failure instead of crashing the app.
            val update = runCatching { hasUpdate(gameItem) }.getOrElse {
                setUpdateState(UpdateState(UpdateState.State.FAILURE, 0, it.message ?: UNKNOWN_ERROR))
                stop(this@UpdateService)
                return@launch
            }

            if (!update) {
                Log.d(TAG, "There is no update for game item ($packageName).")

                setUpdateState(UpdateState(UpdateState.State.DONE, 0, null))

                stop(this@UpdateService)
                return@launch
            }

            // APK文件
            val apkFileName = "${repository.getWhitelabelId()}_${gameItem.slug}@${gameItem.version}.apk"
            val apkFile = File(getDownloadsDir(), apkFileName)

            // 读取已下载APK的包信息
            val packageInfo = getPackageArchiveInfoCompat(apkFile.absolutePath, 0)
            // A parseable APK under this name is reused without downloading, but only if its
            // package name matches this app's; otherwise the run fails. If nothing is parseable,
            // packageInfo is null and a download follows.
            if(packageInfo != null) {
                if(packageInfo.packageName != packageName) {
                    setUpdateState(UpdateState(UpdateState.State.FAILURE, 0, "Invalid archive (packageName: ${packageInfo.packageName})"))
                    stop(this@UpdateService)
                    return@launch
                } else {
                    Log.i(TAG, "Already downloaded. Trying to open...")
                    setUpdateState(UpdateState(UpdateState.State.DONE, 100, null))
                    openFile(apkFile.absolutePath)
                    stop(this@UpdateService)
                    return@launch
                }
            }

            // 如果APK目录没有可用的包则开始下载APK
            val localVersion = versionName()
            // A null patch makes download fetch the full APK.
            val patch = gameItem.getPatch(localVersion)
            val downloadResult = download(gameItem, patch)

            if (downloadResult.isSuccess) {
                setUpdateState(UpdateState(UpdateState.State.DONE, 100, null))
                // The APK name built above matches the file that download produces on success: the
                // patched output, or the full download, which also gets the .apk extension.
                openFile(apkFile.absolutePath)
            } else {
                setUpdateState(
                    UpdateState(
                        UpdateState.State.FAILURE,
                        100,
                        downloadResult.exceptionOrNull()?.message ?: UNKNOWN_ERROR
                    )
                )
            }

            stop(this@UpdateService)
        }
    }

    /**
     * The state travels as a Bundle through the ResultReceiver, and the companion's receiver turns
     * it back for the UpdateListener.
     */
    private fun setUpdateState(state: UpdateState) {
        updateState = state
        resultReceiver?.send(0, UpdateListener.toBundle(state))
    }

    private fun openFile(filePath: String) {
        val apkUri: Uri =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(
                    this,
                    "$packageName.provider",
                    File(filePath)
                )
            } else {
                Uri.fromFile(File(filePath))
            }

        val intent = Intent().apply {
            action = Intent.ACTION_INSTALL_PACKAGE
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            setDataAndType(apkUri, "application/vnd.android.package-archive")
        }

        // Android restricts starting activities from the background, so the installer is only
        // launched directly while the app is visible; otherwise the user opens it from the done
        // notification.
        if (isAppInForeground) {
            startActivity(intent)
        } else {
            showDoneNotification(intent)
        }
    }

    private fun showDoneNotification(intent: Intent) {
        // Android O and later use an immutable PendingIntent; older releases use
        // FLAG_UPDATE_CURRENT. Request code 0 is always used, so each done notification reuses the
        // same PendingIntent slot.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        val pendingIntent = PendingIntent.getActivity(
            this,
            0, intent, flags
        )

        notificationManager.notify(
            Notify.DONE_NOTIFICATION_ID,
            Notify.getDoneNotification(
                this,
                Notify.DONE_CHANNEL_ID,
                pendingIntent
            )
        )
    }

    /**
     * Download APK file
     */
    private suspend fun download(gameItem: GameItem, patch: Patch?): Result<File> {
        return runCatching {
            Log.i(TAG, "Download ${if (patch != null) "patch" else "full APK"}...")

            val whitelabelId = repository.getWhitelabelId()

            // file
            val downloadFilePath = "${whitelabelId}_${gameItem.slug}@${gameItem.version}.${if (patch != null) "path" else "apk"}"
            val apkFilePath = "${whitelabelId}_${gameItem.slug}@${gameItem.version}.apk"
            val downloadFile = File(getDownloadsDir(), downloadFilePath)
            val apkFile = File(getDownloadsDir(), apkFilePath)
            // download url
            val downloadUrl = (patch?.downloadUrl ?: gameItem.getDownloadUrl())!!
            // old file
            val oldFile = File(
                getPackageInfoCompat(packageName, 0).applicationInfo.sourceDir
            )

            // Old files are deleted first, so the download starts from scratch and the patched
            // output is written to a fresh file.
            if (downloadFile.exists()) {
                downloadFile.delete()
            }
            if (apkFile.exists()) {
                apkFile.delete()
            }

            // 文件下载
            repository.download(downloadUrl, downloadFile) { progress ->
                setUpdateState(UpdateState(UpdateState.State.RUNNING, progress, null))

                updateNotificationProgress(progress)
            }.getOrThrow()

            if (patch == null) {
                return@runCatching downloadFile
            }

            Log.i(TAG, "Applying patch...")

            // 合并补丁，生成新的APK
            val patchResult = patch(oldFile, downloadFile, apkFile)
            if (patchResult) {
                return@runCatching apkFile
            }

            Log.w(TAG, "Applying patch failed. Download full apk...")

            // When the patch fails, this call runs again with a null patch; it deletes the patched
            // output and downloads and returns the full APK.
            download(gameItem, null).getOrThrow()
        }
    }

    /**
     * Rebuilds the base download notification with a determinate progress bar out of 100.
     */
    private fun updateNotificationProgress(progress: Int) {
        notificationManager.notify(
            Notify.DOWNLOAD_NOTIFICATION_ID,
            NotificationCompat.Builder(
                this,
                Notify.getDownloadNotification(this, Notify.DOWNLOAD_CHANNEL_ID)
            )
                .setProgress(100, progress, false)
                .build()
        )
    }

    /**
     * Success means the patcher returned 0; any other value, or an exception, gives false, so
     * download falls back to the full APK.
     */
    private suspend fun patch(oldFile: File, patchFile: File, patchedFile: File): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                CalteriaPatcher.patch(oldFile, patchFile, patchedFile) == 0
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
    }

    private fun getDownloadsDir(): File {
        // getExternalFilesDir returns null when shared storage is unavailable, so internal files
        // take over.
        return getExternalFilesDir(null) ?: filesDir
    }

    private fun onStopAction() {
        isStopping = true
        cleanService()

        stopSelf()
    }

    /**
     * Start or stop the service from outside of UpdateService
     */
    companion object {
        private const val TAG = "UpdateService"
        private const val UNKNOWN_ERROR = "Unknown error"

        private const val ACTION_UPDATE = "com.calteria.updater.ACTION_UPDATE"
        private const val ACTION_STOP = "com.calteria.updater.ACTION_STOP"
        private const val EXTRA_RESULT_RECEIVER = "com.calteria.updater.EXTRA_RESULT_RECEIVER"
        const val EXTRA_RESULT = "com.calteria.updater.EXTRA_RESULT"

        /**
         * @param ctx Context
         * @param resultReceiver UpdateListener
         */
        internal fun update(ctx: Context, resultReceiver: UpdateListener?) {
            if (!hasPermissions(ctx)) {
                return
            }

            val intent = Intent(ctx.applicationContext, UpdateService::class.java).apply {
                action = ACTION_UPDATE
                putExtra(EXTRA_RESULT_RECEIVER, object : ResultReceiver(null) {
                    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                        super.onReceiveResult(resultCode, resultData)
                        resultReceiver?.onResult(UpdateListener.fromBundle(resultData))
                    }
                })
            }
            ContextCompat.startForegroundService(ctx.applicationContext, intent)
        }

        internal fun stop(ctx: Context) {
            if (!hasPermissions(ctx)) {
                return
            }

            val intent = Intent(ctx.applicationContext, UpdateService::class.java).apply {
                action = ACTION_STOP
            }
            // The service is also started in the foreground to stop, which is why onStartCommand
            // enters the foreground before it reads the action.
            ContextCompat.startForegroundService(ctx.applicationContext, intent)
        }

        private fun hasPermissions(ctx: Context): Boolean {
            // POST_NOTIFICATIONS is a runtime permission only from Android 13; older releases
            // treat it as granted.
            val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ctx.hasPermission(Manifest.permission.POST_NOTIFICATIONS)
            } else true
            if (!result) {
                Log.w(TAG, "Permission 'POST_NOTIFICATIONS' is denied.")
            }
            return result
        }
    }

    override fun onDestroy() {
        // Removes the observer so the process-wide lifecycle no longer refers to a destroyed
        // service.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)

        cleanService()

        super.onDestroy()
    }

    private fun cleanService() {
        // Leaving the foreground removes the ongoing download notification; the done one stays.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }
}
