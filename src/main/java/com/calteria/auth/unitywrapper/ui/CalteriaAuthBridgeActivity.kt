/*
 * Turns static calls into one auth request, reports the outcome and closes. The companion entry
 * points start this activity with an action and extras. onCreate sends the action to one of two
 * launchers, which start the intent supplied by CalteriaAuth. When that intent returns, the
 * launcher's callback reports to CalteriaAuthBridge and then finishes. Login and signup share one
 * launcher and logout has its own; both are field initializers so they are registered before the
 * activity starts, as the result API requires.
 */
package com.calteria.auth.unitywrapper.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.calteria.auth.CalteriaAuth
import com.calteria.auth.model.User
import com.calteria.auth.unitywrapper.CalteriaAuthBridge
import java.util.Locale

/**
 * Runs one login, signup or logout request per instance, reports the outcome through
 * CalteriaAuthBridge, then finishes.
 */
internal class CalteriaAuthBridgeActivity : AppCompatActivity() {

    /**
     * Shared by login and signup. RESULT_CANCELED always sends the fixed rejection text, even when
     * the returned data carries its own error; any other code passes null, so the returned error
     * text is used.
     */
    private val authResult: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val error = if (result.resultCode == RESULT_CANCELED) "Authentication rejected." else null
        handleOnAuthActivityResult(result.data, error)

        finish()
    }

    private val logoutResult: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Logout is reported to the bridge whatever result code or data comes back.
        CalteriaAuthBridge.sendLogout()

        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra falls back to "en"; the string is later used only as the language part
        // of a Locale.
        val locale = intent
            .getStringExtra(EXTRA_LOCALE)
            ?: Locale.ENGLISH.language

        // A recreated activity still gets the result of the request it launched before.
        if (savedInstanceState == null) when (intent.action) {
            ACTION_LOGIN -> performLogin(Locale(locale))
            ACTION_SIGNUP -> performSignup(Locale(locale))
            ACTION_LOGOUT -> performLogout()
        }
    }

    private fun performLogin(locale: Locale) {
        authResult.launch(CalteriaAuth.getLoginIntent(this, locale))
    }

    private fun performSignup(locale: Locale) {
        authResult.launch(CalteriaAuth.getSignupIntent(this, locale))
    }

    private fun performLogout() {
        val webLogout = intent.getBooleanExtra(EXTRA_WEB_LOGOUT, false)

        logoutResult.launch(CalteriaAuth.getLogoutIntent(this, webLogout))
    }

    /**
     * Success depends only on a User parcel being present, not on the result code. Otherwise the
     * explicit error wins, then the EXTRA_ERROR text, then an empty string. For example,
     * RESULT_CANCELED with data holding "timeout" sends "Authentication rejected.".
     */
    private fun handleOnAuthActivityResult(data: Intent?, error: String? = null) {
        val user = data?.getParcelableExtra<User>(CalteriaAuth.EXTRA_USER)
        val errorText = data?.getStringExtra(CalteriaAuth.EXTRA_ERROR) ?: ""

        if (user != null) {
            CalteriaAuthBridge.sendAuthSuccess()
        } else {
            CalteriaAuthBridge.sendAuthFailure(error ?: errorText)
        }
    }

    companion object {
        /**
         * Namespaces the action and extra keys, so only intents built by the companion methods
         * match in onCreate.
         */
        private const val PREFIX = "com.calteria.auth.unitywrapper"

        private const val ACTION_LOGIN = "$PREFIX.action.LOGIN"
        private const val ACTION_SIGNUP = "$PREFIX.action.SIGNUP"
        private const val ACTION_LOGOUT = "$PREFIX.action.LOGOUT"

        private const val EXTRA_LOCALE = "$PREFIX.extra.LOCALE"
        private const val EXTRA_WEB_LOGOUT = "$PREFIX.extra.WEB_LOGOUT"

        /**
         * JvmStatic lets Java callers invoke these as plain static methods without the Companion
         * reference.
         */
        @JvmStatic
        fun login(ctx: Context, locale: String) {
            val intent = Intent(ctx, CalteriaAuthBridgeActivity::class.java)

            intent.action = ACTION_LOGIN
            intent.putExtra(EXTRA_LOCALE, locale)

            ctx.startActivity(intent)
        }

        @JvmStatic
        fun signup(ctx: Context, locale: String) {
            val intent = Intent(ctx, CalteriaAuthBridgeActivity::class.java)

            intent.putExtra(EXTRA_LOCALE, locale)
            intent.action = ACTION_SIGNUP

            ctx.startActivity(intent)
        }

        @JvmStatic
        fun logout(ctx: Context, webLogout: Boolean) {
            val intent = Intent(ctx, CalteriaAuthBridgeActivity::class.java)

            intent.action = ACTION_LOGOUT
            // Forwarded unchanged to CalteriaAuth.getLogoutIntent.
            intent.putExtra(EXTRA_WEB_LOGOUT, webLogout)

            ctx.startActivity(intent)
        }
    }
}
