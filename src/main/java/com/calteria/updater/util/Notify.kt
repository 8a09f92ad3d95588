/*
 * Creates the updater's two notification channels and builds its two notifications: a silent,
 * ongoing download notice and a high-priority done notice whose tap and action button share one
 * PendingIntent. The id and channel constants are public so callers can post, update or look up
 * these notifications by the same values. On Android 8+ createNotificationChannels must run before
 * posting, since a notification on an unregistered channel is not shown.
 */
package com.calteria.updater.util

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.calteria.updater.R

@SuppressLint("RestrictedApi")
internal object Notify {

    const val DOWNLOAD_NOTIFICATION_ID: Int = 101
    const val DOWNLOAD_CHANNEL_ID: String = "ceu_notification_channel_id"

    const val DONE_NOTIFICATION_ID: Int = 102
    const val DONE_CHANNEL_ID: String = "ceu_done_channel_id"

    fun createNotificationChannels(ctx: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_MIN with no sound keeps the download channel quiet, while the done
            // channel's IMPORTANCE_MAX lets its notice pop up; recreating an existing channel only
            // refreshes its name.
            val downloadChannel = NotificationChannelCompat
                .Builder(DOWNLOAD_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_MIN)
                .setName(ctx.getString(R.string.com_calteria_updater_ntfcn_channel_download))
                .setSound(null, null)
                .build()

            val doneChannel = NotificationChannelCompat
                .Builder(DONE_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_MAX)
                .setName(ctx.getString(R.string.com_calteria_updater_ntfcn_channel_download_done))
                .build()

            NotificationManagerCompat.from(ctx).apply {
                createNotificationChannel(downloadChannel)
                createNotificationChannel(doneChannel)
            }
        }
    }

    fun getDownloadNotification(ctx: Context, channelId: String): Notification {
        val name = ctx.getString(R.string.com_calteria_updater_ntfcn_title)
        return NotificationCompat.Builder(ctx, channelId)
            .setContentTitle(name)
            .setSound(null)
            .setOngoing(true)
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.com_calteria_updater_ntfcn_small_icon)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    fun getDoneNotification(
        ctx: Context,
        channelId: String,
        intent: PendingIntent? = null,
    ): Notification {
        val title = ctx.getString(R.string.com_calteria_updater_ntfcn_title)
        val message = ctx.getString(R.string.com_calteria_updater_ntfcn_text)
        val buttonText = ctx.getString(R.string.com_calteria_updater_ntfcn_action_button)

        return NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(R.drawable.com_calteria_updater_ntfcn_small_icon)
            .setAutoCancel(true)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(intent)
            .addAction(0, buttonText, intent)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .build()
    }
}
