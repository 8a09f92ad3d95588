/*
 * Opens a URL in a Custom Tab. The builder is styled with the SDK toolbar colour, sharing turned
 * off and fade animations before the tab is launched.
 */
package com.calteria.auth.util

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.calteria.auth.R

/**
 * The private constructor leaves the companion functions as the only way in.
 */
internal class Utils private constructor() {

    companion object {

        private const val TAG = "Utils"

        fun launchUrl(ctx: Context, url: String) {
            Log.d(TAG, "Launch URL: $url")

            val builder = CustomTabsIntent.Builder()
            addSomeBeautyToCustomTab(ctx, builder)

            val customTabsIntent = builder.build()
            customTabsIntent.launchUrl(ctx, Uri.parse(url))
        }

        private fun addSomeBeautyToCustomTab(ctx: Context, builder: CustomTabsIntent.Builder) {
            val defaultColors = CustomTabColorSchemeParams.Builder()
                .setToolbarColor(ContextCompat.getColor(ctx, R.color.com_calteria_sdk_color_toolbar))
                .build()

            builder.apply {
                setDefaultColorSchemeParams(defaultColors)
                setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                // Fades the tab in and the app out when opening; the exit call below reverses this
                // on close.
                setStartAnimations(ctx, android.R.anim.fade_in, android.R.anim.fade_out)
                setExitAnimations(ctx, android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }
    }
}
