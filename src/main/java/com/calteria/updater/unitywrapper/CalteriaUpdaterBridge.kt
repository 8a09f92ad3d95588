/*
 * Gives Unity C# code static JNI entry points to initialize, run and stop the updater, each taking
 * the application context from Unity's current activity. Update results go back to Unity as JSON
 * strings sent by UnitySendMessage.
 */
package com.calteria.updater.unitywrapper

import com.calteria.updater.CalteriaUpdater
import com.calteria.updater.service.UpdateListener
import com.calteria.updater.service.UpdateState
import com.calteria.updater.util.InjectorUtil
import com.unity3d.player.UnityPlayer
import java.util.Locale
import kotlinx.serialization.encodeToString

internal object CalteriaUpdaterBridge {

    private const val UNITY_CALLBACK_OBJECT = "CalteriaUpdaterBridge"
    /**
     * UnitySendMessage finds the target GameObject and its method by these names, so both must
     * match what exists in the Unity scene.
     */
    private const val UNITY_METHOD_ON_CALTERIA_UPDATER_RESULT = "OnCalteriaUpdaterResult"

    @JvmStatic
    fun init(accessKey: String, whitelabelId: String, locale: String) {
        // Without a current activity the call does nothing. Locale(locale) treats the whole string
        // as a language code, so "en" works while "en-US" is not split into language and region.
        UnityPlayer.currentActivity?.let { activity ->
            CalteriaUpdater.init(
                ctx = activity.applicationContext,
                accessKey = accessKey,
                whitelabelId = whitelabelId,
                locale = Locale(locale),
            )
        }
    }

    @JvmStatic
    fun update() {
        UnityPlayer.currentActivity?.let { activity ->
            CalteriaUpdater.update(activity.applicationContext, object : UpdateListener {
                override fun onResult(state: UpdateState?) {
                    state?.let {
                        UnityPlayer.UnitySendMessage(
                            UNITY_CALLBACK_OBJECT,
                            UNITY_METHOD_ON_CALTERIA_UPDATER_RESULT,
                            InjectorUtil.myJson.encodeToString(it),
                        )
                    }
                }
            })
        }
    }

    @JvmStatic
    fun stop() {
        UnityPlayer.currentActivity?.let { activity ->
            CalteriaUpdater.stop(activity.applicationContext)
        }
    }
}
