package com.calteria.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.calteria.auth.model.PaymentInfo
import com.calteria.auth.model.QuestData
import com.calteria.auth.model.Token
import com.calteria.auth.model.User
import com.calteria.auth.model.Whitelabel
import com.calteria.auth.ui.ApiIssueDialog
import com.calteria.auth.ui.AuthCallbackActivity
import com.calteria.auth.util.ApiOutdatedException
import com.calteria.auth.util.InjectorUtil
import com.calteria.auth.util.tryStartActivity
import com.calteria.auth.util.versionName
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Calteria authentication library.
 *
 * Call [init] to initialize, then [login] or [signup] to let the user log in; the login data
 * becomes available in [getUser].
 */
object CalteriaAuth {
    private val TAG = CalteriaAuth::class.java.simpleName

    /** Intent extra for the error when signup/login failed */
    const val EXTRA_ERROR = "com.calteria.android.auth.extra.ERROR"

    /** Intent extra for the user data when signup/login succeeded */
    const val EXTRA_USER = "com.calteria.android.auth.extra.USER"

    /** Request code when starting an auth dialog with Activity#startActivityForResult */
    const val REQUEST_CODE_AUTH = 256

    /** Request code when starting a logout dialog with Activity#startActivityForResult */
    const val REQUEST_CODE_LOGOUT = 257

    /**
     * Initialize the library with the client id of this app.
     *
     * @param clientId the client id of this app; surrounding whitespace is trimmed.
     */
    @JvmStatic
    fun init(ctx: Context, clientId: String) {
        Log.i(TAG, "v2.0.2")
        // A later call replaces the stored id. Surrounding whitespace is removed first, so " abc "
        // is stored as "abc".
        InjectorUtil.provideRepository(ctx).setClientId(clientId.trim())
    }

    /**
     * Start the signup dialog.
     */
    @JvmStatic
    fun signup(ctx: Activity, locale: Locale = Locale.ENGLISH) {
        // The locale is stored on the shared repository before the dialog starts. It remains set
        // for later calls that do not pass one.
        InjectorUtil.provideRepository(ctx).setLocale(locale)
        AuthCallbackActivity.signupAction(ctx)
    }

    /**
     * Get intent that will start signup process on [Activity#startActivityForResult].
     */
    @JvmStatic
    fun getSignupIntent(ctx: Context, locale: Locale = Locale.ENGLISH): Intent {
        // The locale is set when the intent is built, not when it is started, so a later call with
        // another locale wins.
        InjectorUtil.provideRepository(ctx).setLocale(locale)
        return AuthCallbackActivity.getSignupIntent(ctx)
    }

    /**
     * Start the login dialog.
     */
    @JvmStatic
    fun login(ctx: Activity, locale: Locale = Locale.ENGLISH) {
        InjectorUtil.provideRepository(ctx).setLocale(locale)
        AuthCallbackActivity.loginAction(ctx)
    }

    /**
     * Get intent that will start login process on [Activity#startActivityForResult].
     */
    @JvmStatic
    fun getLoginIntent(ctx: Context, locale: Locale = Locale.ENGLISH): Intent {
        InjectorUtil.provideRepository(ctx).setLocale(locale)
        return AuthCallbackActivity.getLoginIntent(ctx)
    }

    /**
     * Start the "logout" dialog.
     */
    @JvmStatic
    @JvmOverloads
    fun logout(ctx: Activity, webLogout: Boolean = false) {
        AuthCallbackActivity.logoutAction(ctx, webLogout)
    }

    /**
     * Get intent that will start logout process on [Activity#startActivityForResult].
     */
    @JvmStatic
    fun getLogoutIntent(ctx: Activity, webLogout: Boolean = false): Intent {
        return AuthCallbackActivity.getLogoutIntent(ctx, webLogout)
    }

    /**
     * @return the stored user or null.
     */
    @JvmStatic
    fun getUser(ctx: Context): User? {
        return InjectorUtil.provideRepository(ctx).user
    }

    /**
     * Reload the user from the calteria API.
     *
     * @param listener will [OnResult.onSuccess] only if a user was loaded,
     * you should call [getUser] to get it.
     */
    @JvmStatic
    fun reloadUser(ctx: Context, listener: OnResult<Void?>) {
        getCoroutineScope(ctx).launch {
            // This stays null when the repository returns null without throwing, so onFailure can
            // receive a null exception. The value written on the IO thread is visible here because
            // withContext resumes only after its block has finished.
            var exception: Throwable? = null
            val user = withContext(Dispatchers.IO) {
                try {
                    val repository = InjectorUtil.provideRepository(ctx)
                    repository.reloadUser()
                } catch (e: Exception) {
                    Log.e(TAG, "reloadUser", e)
                    exception = e
                    null
                }
            }
            if (user != null) {
                listener.onSuccess(null)
            } else {
                listener.onFailure(exception)
            }
        }
    }

    /**
     * @return the stored token or null.
     */
    @JvmStatic
    fun getToken(ctx: Context): Token? {
        return InjectorUtil.provideRepository(ctx).token
    }

    /**
     * Refresh the token from calteria API, see [getToken].
     *
     * @param listener will [OnResult.onSuccess] only if a new token was fetched,
     * you should call [getToken] to get it.
     */
    @JvmStatic
    fun refreshToken(ctx: Context, listener: OnResult<Void?>) {
        // This follows the same pattern as reloadUser: a null token with no exception still goes
        // to onFailure(null).
        getCoroutineScope(ctx).launch {
            var exception: Throwable? = null
            val token = withContext(Dispatchers.IO) {
                try {
                    val repository = InjectorUtil.provideRepository(ctx)
                    repository.refreshToken()
                } catch (e: Exception) {
                    Log.e(TAG, "refreshToken", e)
                    exception = e
                    null
                }
            }
            if (token != null) {
                listener.onSuccess(null)
            } else {
                listener.onFailure(exception)
            }
        }
    }

    /**
     * @return the stored whitelabel or null.
     */
    @JvmStatic
    fun getWhitelabel(ctx: Context): Whitelabel? {
        return InjectorUtil.provideRepository(ctx).whitelabel
    }

    /**
     * Load the whitelabel from calteria API.
     *
     * @param listener will [OnResult.onSuccess] only if the whitelabel was fetched,
     * see [getWhitelabel].
     */
    @JvmStatic
    fun loadWhitelabel(ctx: Context, listener: OnResult<Void?>) {
        getCoroutineScope(ctx).launch {
            var exception: Throwable? = null
            val whitelabel = withContext(Dispatchers.IO) {
                try {
                    val repository = InjectorUtil.provideRepository(ctx)
                    repository.loadWhitelabel()
                } catch (e: Exception) {
                    Log.e(TAG, "loadWhitelabel", e)
                    exception = e
                    null
                }
            }
            if (whitelabel != null) {
                listener.onSuccess(null)
            } else {
                // An outdated API also shows a dialog before the listener is told of the failure.
                // Any other error only reaches the listener.
                if (exception is ApiOutdatedException) {
                    ApiIssueDialog.show(ctx)
                }
                listener.onFailure(exception)
            }
        }
    }

    /**
     * Proceed with the payment of the given id.
     *
     * @param amount optional amount sent with the payment
     */
    @JvmStatic
    fun proceedPayment(ctx: Context, paymentId: String, amount: Int?, listener: OnResult<Void?>) {
        getCoroutineScope(ctx).launch {
            var exception: Throwable? = null
            val baseStatusResp = withContext(Dispatchers.IO) {
                val repository = InjectorUtil.provideRepository(ctx)
                try {
                    repository.proceedPayment(paymentId, amount)
                } catch (e: Exception) {
                    Log.e(TAG, "proceedPayment", e)
                    exception = e
                    null
                }
            }
            // Only a non-null response counts as success. The response itself is not passed on.
            if (baseStatusResp != null) {
                listener.onSuccess(null)
            } else {
                listener.onFailure(exception)
            }
        }
    }

    @JvmStatic
    fun loadCurrentQuest(ctx: Context, listener: OnResult<QuestData?>) {
        getCoroutineScope(ctx).launch {
            var exception: Throwable? = null
            val status = withContext(Dispatchers.IO) {
                val repository = InjectorUtil.provideRepository(ctx)
                try {
                    repository.getCurrentQuestData()
                } catch (e: Exception) {
                    Log.e(TAG, "loadCurrentQuest", e)
                    exception = e
                    null
                }
            }
            // A null quest is reported as a failure, with a null exception if nothing was thrown.
            if (status != null) {
                listener.onSuccess(status)
            } else {
                listener.onFailure(exception)
            }
        }
    }

    @JvmStatic
    fun loadPaymentInfo(ctx: Context, paymentId: String, listener: OnResult<PaymentInfo?>) {
        getCoroutineScope(ctx).launch {
            var exception: Throwable? = null
            val result = withContext(Dispatchers.IO) {
                val repository = InjectorUtil.provideRepository(ctx)
                try {
                    repository.getPaymentInfo(paymentId)
                } catch (e: Exception) {
                    Log.e(TAG, "loadPaymentInfo", e)
                    exception = e
                    null
                }
            }
            // A null payment info is reported as a failure, with a null exception if nothing was
            // thrown.
            if (result != null) {
                listener.onSuccess(result)
            } else {
                listener.onFailure(exception)
            }
        }
    }

    /**
     * @param listener is set to [OnResult.onSuccess] with true if an update is available.
     */
    @JvmStatic
    fun hasUpdate(ctx: Context, listener: OnResult<Boolean?>) {
        getCoroutineScope(ctx).launch {
            var exception: Throwable? = null
            val result = withContext(Dispatchers.IO) {
                val repository = InjectorUtil.provideRepository(ctx)
                try {
                    repository.hasUpdate(ctx.packageName, ctx.versionName())
                } catch (e: Exception) {
                    Log.e(TAG, "hasUpdate", e)
                    exception = e
                    null
                }
            }
            // false is non-null, so "no update" still goes to onSuccess. Only a thrown exception,
            // or a null from the repository, reaches onFailure.
            if (result != null) {
                listener.onSuccess(result)
            } else {
                listener.onFailure(exception)
            }
        }
    }

    /**
     * Open the product page of this app in the app store.
     * If the app store cannot be launched, the web page of this game from the whitelabel is
     * opened instead.
     */
    @JvmStatic
    fun openInAppStore(ctx: Context, listener: OnResult<Boolean?>) {
        // The repository is fetched on the calling thread. Unlike the other calls, the whitelabel
        // and game item loads below are not moved to Dispatchers.IO and run in the scope's main
        // dispatcher.
        val repository = InjectorUtil.provideRepository(ctx)

        getCoroutineScope(ctx).launch {
            var exception: Throwable? = null
            try {
                val wl = repository.getOrLoadWhitelabel()

                // try to open in app store
                val appStoreScheme = wl.androidAppStoreId ?: "com.calteria.app"
                val uri = Uri.parse("$appStoreScheme://details?id=${ctx.packageName}")
                // Android requires NEW_TASK when an activity is started from a context that is not
                // an Activity, which ctx may be here.
                val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                    // Start in a new, cleared task
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                if (ctx.tryStartActivity(intent)) {
                    listener.onSuccess(true)
                    // Returning here skips the shared result check below, so onSuccess is called
                    // only once.
                    return@launch
                }

                // else, fall back to the public game page
                val gameItem = repository.getOrLoadGameItem(ctx.packageName)
                    ?: throw Exception("GameItem (${ctx.packageName}) not found.")
                val appPage = (gameItem.gamePage ?: "").removePrefix("/")

                val urlUri = Uri.parse(wl.url).buildUpon()
                    .appendEncodedPath(appPage)
                    .build()
                val urlIntent = Intent(Intent.ACTION_VIEW, urlUri).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                // If neither target can be opened, onFailure is called. A missing game item is
                // thrown above and reaches onFailure the same way.
                if (!ctx.tryStartActivity(urlIntent)) {
                    exception = Exception("Can neither launch game appstore nor open '$urlUri'")
                }
            } catch (e: Exception) {
                exception = e
            }
            if (exception != null) {
                listener.onFailure(exception)
            } else {
                listener.onSuccess(true)
            }
        }
    }

    /**
     * Listener callbacks run on the main thread. For an AppCompatActivity the work is tied to its
     * lifecycle, so it is cancelled when the activity is destroyed and the listener may then never
     * be called. Any other context gets a fresh scope that nothing cancels.
     */
    private fun getCoroutineScope(ctx: Context): CoroutineScope {
        return if (ctx is AppCompatActivity) ctx.lifecycleScope
        else CoroutineScope(Dispatchers.Main)
    }
}
