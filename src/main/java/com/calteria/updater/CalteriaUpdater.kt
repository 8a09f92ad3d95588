/*
 * Provides static entry points for the updater: init creates notification channels and stores the
 * access key, whitelabel id and locale in the repository from InjectorUtil, while update and stop
 * forward to UpdateService.
 */
package com.calteria.updater

import android.content.Context
import com.calteria.updater.service.UpdateListener
import com.calteria.updater.service.UpdateService
import com.calteria.updater.util.InjectorUtil
import com.calteria.updater.util.Notify
import java.util.Locale
import kotlin.jvm.JvmStatic

object CalteriaUpdater {

    @JvmStatic
    fun update(ctx: Context, updateListener: UpdateListener? = null) {
        UpdateService.update(ctx, updateListener)
    }

    @JvmStatic
    fun stop(ctx: Context) {
        UpdateService.stop(ctx)
    }

    /**
     * Initializes the library.
     *
     * @param whitelabelId  calteria whitelabel id
     */
    @JvmStatic
    fun init(ctx: Context, accessKey: String, whitelabelId: String, locale: Locale) {
        Notify.createNotificationChannels(ctx)

        val repository = InjectorUtil.provideRepository(ctx)
        repository.apply {
            setWhitelabelId(whitelabelId)
            setAccessKey(accessKey)
            setLocale(locale)
        }
    }
}
