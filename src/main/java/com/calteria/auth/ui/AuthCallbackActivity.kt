/*
 * Runs a login, signup or logout flow as an activity started for a result. The companion's
 * builders set the intent action, onCreate asks the view model to start auth or log out, and the
 * view model's authState flow drives onAuthState, which opens a browser URL or finishes with a
 * result. The browser comes back through a deep link, handled in onCreate or onNewIntent, whose
 * code parameter is passed to proceedAuth. The fields startAuth, authCode and urlOpened decide
 * whether onResume ends the activity, and authCode and urlOpened are saved across recreation.
 */
package com.calteria.auth.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.calteria.auth.CalteriaAuth
import com.calteria.auth.R
import com.calteria.auth.util.ApiOutdatedException
import com.calteria.auth.util.AuthUtil
import com.calteria.auth.util.getLocalizedString
import com.calteria.auth.util.InjectorUtil
import com.calteria.auth.util.Pkce
import com.calteria.auth.util.Utils
import com.calteria.auth.util.setResultAndFinish

import kotlinx.coroutines.launch

class AuthCallbackActivity : AppCompatActivity() {

    /**
     * Only picks the status text in updateUI, and onCreate always replaces this default with
     * intent.action, which is null for a plain deep link launch.
     */
    private var targetAction: String? = ACTION_LOGIN
    /**
     * True for exactly one resume after a flow starts, so the resume that follows onCreate does
     * not finish the activity; onResume clears it, so any later resume finishes unless a code has
     * arrived.
     */
    private var startAuth = false
    private lateinit var actionTextView: TextView
    /**
     * Code query parameter from the latest deep link; a non-empty value keeps onResume from
     * finishing while proceedAuth runs.
     */
    private var authCode: String? = null
    // Set once the auth or web logout URL is opened, so that a recreated activity does not open it
    // again.
    private var urlOpened = false


    /**
     * The factory runs once, on first access to viewModel, which is the authState collection
     * started in onCreate.
     */
    private val viewModel by viewModels<AuthCallbackViewModel> {
        AuthCallbackViewModelFactory(
            InjectorUtil.provideRepository(this),
            Pkce.getCodeVerifier(),
            AuthUtil.buildRedirectUri(this)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth_callback)
        actionTextView = findViewById(R.id.auth_callback_action)

        // Observe state
        lifecycleScope.launch {
            // Collection runs while the activity is at least CREATED, so states emitted while the
            // browser covers it and it is stopped are still handled.
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                viewModel.authState.collect(::onAuthState)
            }
        }

        targetAction = intent.action
        updateUI()

        // A recreated activity goes on with the request that its retained view model holds; until
        // the URL is opened, its first resume passes as after a new start.
        if (savedInstanceState != null) {
            authCode = savedInstanceState.getString(CODE_PARAM)
            urlOpened = savedInstanceState.getBoolean(STATE_URL_OPENED)
            startAuth = !urlOpened
            return
        }

        when (intent.action) {
            ACTION_LOGIN, ACTION_SIGNUP -> {
                // auth - open web
                startAuth = true
                viewModel.startAuth(intent.action == ACTION_SIGNUP)
            }

            ACTION_LOGOUT -> {
                // end our api-session
                startAuth = true
                viewModel.logout()
            }

            else -> {
                // handle deep link
                handleDeepLinks(intent)
            }
        }
    }

    private fun onAuthState(state: AuthState) {
        // Handle Errors
        state.error?.let { error ->
            // Show error
            Log.e(TAG, "onAuthState", error)
            // The error travels as an EXTRA_ERROR extra under RESULT_OK, so callers must check the
            // extra rather than the result code.
            setErrorResult(error.message.toString())
            if (error is ApiOutdatedException) {
                // The activity is not finished here; the result set just above is returned
                // whenever it later finishes.
                ApiIssueDialog.show(this, true)
            } else {
                finish()
            }
            return
        }

        // Handle Signout
        if (state.isLoggedOut) {
            onSignedOut(state.logoutUrl)
            return
        }

        if (state.isAuthenticated) {
            val intent = Intent().apply {
                putExtra(CalteriaAuth.EXTRA_USER, CalteriaAuth.getUser(this@AuthCallbackActivity))
            }
            setResultAndFinish(RESULT_OK, intent)
            return
        }

        // Set auth url
        state.authUrl?.let {
            // urlOpened stays true, so a repeated state, for example after re-collection on
            // recreation, never opens the URL twice.
            if (!urlOpened) Utils.launchUrl(this@AuthCallbackActivity, it)
            urlOpened = true
        }
    }

    private fun onSignedOut(webLogoutUrl: String?) {
        val webLogout = intent.getBooleanExtra(EXTRA_WEB_LOGOUT, false)
        // Without the web_logout extra, or without a URL from the view model, logout ends at once;
        // otherwise the browser returns a deep link with the logout parameter, which
        // handleDeepLinks finishes.
        if (webLogout && webLogoutUrl != null) {
            if (!urlOpened) Utils.launchUrl(this@AuthCallbackActivity, webLogoutUrl)
            urlOpened = true
        } else {
            setResultAndFinish(Activity.RESULT_OK)
        }
    }

    private fun updateUI() {
        actionTextView.text = getLocalizedString(
            when (targetAction) {
                ACTION_LOGIN -> R.string.com_calteria_sdk_loggingin
                ACTION_SIGNUP -> R.string.com_calteria_sdk_signingup
                ACTION_LOGOUT -> R.string.com_calteria_sdk_signingout
                else -> R.string.com_calteria_sdk_empty_str
            },
            viewModel.locale
        )
    }


    private fun setErrorResult(errMessage: String) {
        val intent = Intent().apply {
            putExtra(CalteriaAuth.EXTRA_ERROR, errMessage)
        }
        setResult(Activity.RESULT_OK, intent)
    }

    override fun onResume() {
        super.onResume()
        // Example: a login starts with startAuth true, so the first resume keeps the activity and
        // clears the flag; if the user backs out of the browser without a link, the next resume
        // sees startAuth false and no code and finishes.
        if (!startAuth && TextUtils.isEmpty(authCode)) {
            // nothing to process
            finish()
        }
        startAuth = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(CODE_PARAM, authCode)
        outState.putBoolean(STATE_URL_OPENED, urlOpened)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Android delivers onNewIntent before onResume, so authCode is already set when onResume
        // checks it.
        handleDeepLinks(intent)
    }

    private fun handleDeepLinks(intent: Intent) {
        val data = intent.data
        if (data != null) {
            Log.d(TAG, "Deep link: $data")
            val logout = data.getQueryParameter(LOGOUT_PARAM)
            // Any logout parameter, even an empty one, ends the flow with RESULT_OK and ignores a
            // code in the same link.
            if (logout != null) {
                setResultAndFinish(Activity.RESULT_OK)
                return
            }
            // Overwritten on every link; a link without a code leaves authCode null, so the
            // following onResume finishes the activity.
            authCode = data.getQueryParameter(CODE_PARAM)
            authCode?.let {
                viewModel.proceedAuth(it)
            }
        }
    }


    companion object {
        private const val ACTION_SIGNUP = "com.calteria.android.auth.action.SIGNUP"
        private const val ACTION_LOGIN = "com.calteria.android.auth.action.LOGIN"
        private const val ACTION_LOGOUT = "com.calteria.android.auth.action.API_LOGOUT"
        private const val EXTRA_WEB_LOGOUT = "web_logout"
        private const val LOGOUT_PARAM = "logout"
        private const val CODE_PARAM = "code"
        private const val STATE_URL_OPENED = "url_opened"
        private const val TAG = "AuthCallbackActivity"

        /**
         * Login and signup share [CalteriaAuth.REQUEST_CODE_AUTH]; logout uses
         * [CalteriaAuth.REQUEST_CODE_LOGOUT].
         */
        fun signupAction(ctx: Activity) {
            ctx.startActivityForResult(
                getSignupIntent(ctx),
                CalteriaAuth.REQUEST_CODE_AUTH
            )
        }

        fun getSignupIntent(ctx: Context): Intent {
            return Intent(ctx, AuthCallbackActivity::class.java).apply {
                action = ACTION_SIGNUP
            }
        }

        fun loginAction(ctx: Activity) {
            ctx.startActivityForResult(
                getLoginIntent(ctx),
                CalteriaAuth.REQUEST_CODE_AUTH
            )
        }

        fun getLoginIntent(ctx: Context): Intent {
            return Intent(ctx, AuthCallbackActivity::class.java).apply {
                action = ACTION_LOGIN
            }
        }

        fun logoutAction(ctx: Activity, webLogout: Boolean) {
            ctx.startActivityForResult(
                getLogoutIntent(ctx, webLogout),
                CalteriaAuth.REQUEST_CODE_LOGOUT
            )
        }

        fun getLogoutIntent(ctx: Context, webLogout: Boolean): Intent {
            return Intent(ctx, AuthCallbackActivity::class.java).apply {
                action = ACTION_LOGOUT
                // Read back by onSignedOut to decide between web logout and finishing at once.
                putExtra(EXTRA_WEB_LOGOUT, webLogout)
            }
        }
    }
}
