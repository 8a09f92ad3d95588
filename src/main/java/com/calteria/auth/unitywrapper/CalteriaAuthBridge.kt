/*
 * Exposes the Auth SDK to Unity scripts as static, Java-callable methods and sends results back
 * through UnityPlayer.UnitySendMessage to a single GameObject. Each entry point first reads
 * UnityPlayer.currentActivity and does nothing when it is null. Synchronous getters return JSON
 * built with the shared InjectorUtil.myJson. Asynchronous calls pass an OnResult whose callbacks
 * send a success or failure message, named by the constants below. signup, login and logout hand
 * off to CalteriaAuthBridgeActivity, while sendAuthSuccess, sendAuthFailure and sendLogout let
 * other Kotlin code report those outcomes; init must run first.
 */
package com.calteria.auth.unitywrapper

import androidx.annotation.Keep
import com.calteria.auth.CalteriaAuth
import com.calteria.auth.OnResult
import com.calteria.auth.model.PaymentInfo
import com.calteria.auth.model.QuestData
import com.calteria.auth.model.Token
import com.calteria.auth.model.User
import com.calteria.auth.model.Whitelabel
import com.calteria.auth.unitywrapper.ui.CalteriaAuthBridgeActivity
import com.calteria.auth.util.InjectorUtil
import com.unity3d.player.UnityPlayer
import kotlin.jvm.JvmStatic
import kotlinx.serialization.encodeToString

/**
 * Bridge for controlling Auth functionality from Unity scripts.
 * Results are delivered back to Unity via UnitySendMessage.
 */
@Keep
object CalteriaAuthBridge {

    /**
     * Name of the Unity GameObject that receives every message sent from this object.
     * UnitySendMessage finds the receiver by this name, so the scene must contain a GameObject
     * with exactly this name.
     */
    private const val UNITY_CALLBACK_OBJECT = "CalteriaAuthBridge"
    /**
     * The three methods from here down are not tied to a single call. They are sent only by
     * sendAuthSuccess, sendAuthFailure and sendLogout at the bottom of this object.
     */
    private const val UNITY_METHOD_ON_SUCCESS = "OnAuthSuccess"
    private const val UNITY_METHOD_ON_FAILURE = "OnAuthError"
    private const val UNITY_METHOD_ON_LOGOUT = "OnLogout"

    /**
     * Each asynchronous operation below has its own success and failure method pair. Every string
     * must match a method name on the Unity receiver exactly, or the message has no method to land
     * on.
     */
    private const val UNITY_METHOD_ON_RELOAD_USER_SUCCESS = "OnReloadUserSuccess"
    private const val UNITY_METHOD_ON_RELOAD_USER_FAILURE = "OnReloadUserFailure"

    private const val UNITY_METHOD_ON_REFRESH_TOKEN_SUCCESS = "OnRefreshTokenSuccess"
    private const val UNITY_METHOD_ON_REFRESH_TOKEN_FAILURE = "OnRefreshTokenFailure"

    private const val UNITY_METHOD_ON_LOAD_WHITELABEL_SUCCESS = "OnLoadWhitelabelSuccess"
    private const val UNITY_METHOD_ON_LOAD_WHITELABEL_FAILURE = "OnLoadWhitelabelFailure"

    private const val UNITY_METHOD_ON_PROCEED_PAYMENT_SUCCESS = "OnProceedPaymentSuccess"
    private const val UNITY_METHOD_ON_PROCEED_PAYMENT_FAILURE = "OnProceedPaymentFailure"

    private const val UNITY_METHOD_ON_LOAD_QUEST_SUCCESS = "OnLoadCurrentQuestSuccess"
    private const val UNITY_METHOD_ON_LOAD_QUEST_FAILURE = "OnLoadCurrentQuestFailure"

    private const val UNITY_METHOD_ON_LOAD_PAYMENT_INFO_SUCCESS = "OnLoadPaymentInfoSuccess"
    private const val UNITY_METHOD_ON_LOAD_PAYMENT_INFO_FAILURE = "OnLoadPaymentInfoFailure"

    private const val UNITY_METHOD_ON_HAS_UPDATE_SUCCESS = "OnHasUpdateSuccess"
    private const val UNITY_METHOD_ON_HAS_UPDATE_FAILURE = "OnHasUpdateFailure"

    private const val UNITY_METHOD_ON_OPEN_IN_STORE_SUCCESS = "OnOpenInStoreSuccess"
    private const val UNITY_METHOD_ON_OPEN_IN_STORE_FAILURE = "OnOpenInStoreFailure"

    private const val DEFAULT_LANG = "en"

    /**
     * Init Calteria Auth SDK.
     * Should be called before all other methods of SDK
     * @param clientId: OAuth client id
     */
    @Keep
    @JvmStatic
    fun init(clientId: String) {
        // If no Unity activity is current yet, the SDK is never initialised and nothing is
        // reported back to Unity.
        UnityPlayer.currentActivity?.let { activity ->
            CalteriaAuth.init(activity, clientId)
        }
    }

    /**
     * Open Calteria Auth signup page with provided [locale]
     */
    @Keep
    @JvmStatic
    fun signup(locale: String = DEFAULT_LANG) {
        UnityPlayer.currentActivity?.let {
            // Sends nothing to Unity by itself. Any outcome must reach Unity through the send
            // methods at the bottom of this object.
            CalteriaAuthBridgeActivity.signup(it, locale)
        }
    }

    /**
     * Open Calteria Auth login page with provided [locale]
     */
    @Keep
    @JvmStatic
    fun login(locale: String = DEFAULT_LANG) {
        UnityPlayer.currentActivity?.let {
            CalteriaAuthBridgeActivity.login(it, locale)
        }
    }

    /**
     * Log the user out
     */
    @Keep
    @JvmStatic
    @JvmOverloads
    fun logout(webLogout: Boolean = false) {
        // Thanks to @JvmOverloads, Java callers can call logout() with no argument, which passes
        // webLogout = false.
        UnityPlayer.currentActivity?.let {
            CalteriaAuthBridgeActivity.logout(it, webLogout)
        }
    }

    /**
     * Get [User] data in JSON
     */
    @Keep
    @JvmStatic
    fun getUser(): String? {
        // Returns null both when there is no current activity and when the SDK has no stored user.
        // The caller cannot tell these two cases apart.
        return UnityPlayer.currentActivity?.let {
            CalteriaAuth.getUser(it)?.let { user ->
                InjectorUtil.myJson.encodeToString(user)
            }
        }
    }

    /**
     * Reload user
     */
    @Keep
    @JvmStatic
    fun reloadUser() {
        UnityPlayer.currentActivity?.let { activity ->
            CalteriaAuth.reloadUser(activity, object : OnResult<Void?> {
                // The result type is Void?, so the message body is an empty string. Unity has to
                // call getUser afterwards to read the reloaded data.
                override fun onSuccess(data: Void?) {
                    UnityPlayer.UnitySendMessage(
                        UNITY_CALLBACK_OBJECT,
                        UNITY_METHOD_ON_RELOAD_USER_SUCCESS,
                        ""
                    )
                }

                override fun onFailure(t: Throwable?) {
                    // The fallback text names the operation. Unity still gets a non-null,
                    // identifiable error when the Throwable is null or has no message.
                    val errorMessage = t?.message ?: "reloadUser: unknown error"
                    UnityPlayer.UnitySendMessage(
                        UNITY_CALLBACK_OBJECT,
                        UNITY_METHOD_ON_RELOAD_USER_FAILURE,
                        errorMessage
                    )
                }
            })
        }
    }

    /**
     * Get [Token] data in JSON
     */
    @Keep
    @JvmStatic
    fun getToken(): String? {
        // Same pattern as getUser: null when there is no activity or no token, otherwise the token
        // encoded as JSON.
        return UnityPlayer.currentActivity?.let {
            CalteriaAuth.getToken(it)?.let { token ->
                InjectorUtil.myJson.encodeToString(token)
            }
        }
    }

    /**
     * Refresh token
     */
    @Keep
    @JvmStatic
    fun refreshToken() {
        UnityPlayer.currentActivity?.let { activity ->
            CalteriaAuth.refreshToken(activity, object : OnResult<Void?> {
                override fun onSuccess(data: Void?) {
                    // Only signals completion. The refreshed token is read through getToken.
                    UnityPlayer.UnitySendMessage(
                        UNITY_CALLBACK_OBJECT,
                        UNITY_METHOD_ON_REFRESH_TOKEN_SUCCESS,
                        ""
                    )
                }

                override fun onFailure(t: Throwable?) {
                    val errorMessage = t?.message ?: "refreshToken: unknown error"
                    UnityPlayer.UnitySendMessage(
                        UNITY_CALLBACK_OBJECT,
                        UNITY_METHOD_ON_REFRESH_TOKEN_FAILURE,
                        errorMessage
                    )
                }
            })
        }
    }

    /**
     * Get [Whitelabel] data in JSON
     */
    @Keep
    @JvmStatic
    fun getWhitelabel(): String? {
        return UnityPlayer.currentActivity?.let {
            // Whitelabel data stored by the SDK, as JSON. loadWhitelabel is the call that fetches
            // it asynchronously.
            CalteriaAuth.getWhitelabel(it)?.let { whitelabel ->
                InjectorUtil.myJson.encodeToString(whitelabel)
            }
        }
    }

    /**
     * Load whitelabel
     */
    @Keep
    @JvmStatic
    fun loadWhitelabel() {
        UnityPlayer.currentActivity?.let { activity ->
            CalteriaAuth.loadWhitelabel(activity, object : OnResult<Void?> {
                override fun onSuccess(data: Void?) {
                    // Empty body, as with reloadUser. The loaded data is read back through
                    // getWhitelabel.
                    UnityPlayer.UnitySendMessage(
                        UNITY_CALLBACK_OBJECT,
                        UNITY_METHOD_ON_LOAD_WHITELABEL_SUCCESS,
                        ""
                    )
                }

                override fun onFailure(t: Throwable?) {
                    val errorMessage = t?.message ?: "loadWhitelabel: unknown error"
                    UnityPlayer.UnitySendMessage(
                        UNITY_CALLBACK_OBJECT,
                        UNITY_METHOD_ON_LOAD_WHITELABEL_FAILURE,
                        errorMessage
                    )
                }
            })
        }
    }

    /**
     * Proceed payment with [paymentId] and [amount]
     */
    @Keep
    @JvmStatic
    fun proceedPayment(paymentId: String, amount: Int) {
        // paymentId and amount go to the SDK unchanged. No validation or conversion is done here.
        UnityPlayer.currentActivity?.let { activity ->
            CalteriaAuth.proceedPayment(
                activity,
                paymentId,
                amount,
                object : OnResult<Void?> {
                    override fun onSuccess(data: Void?) {
                        UnityPlayer.UnitySendMessage(
                            UNITY_CALLBACK_OBJECT,
                            UNITY_METHOD_ON_PROCEED_PAYMENT_SUCCESS,
                            ""
                        )
                    }

                    override fun onFailure(t: Throwable?) {
                        val errorMessage = t?.message ?: "proceedPayment: unknown error"
                        UnityPlayer.UnitySendMessage(
                            UNITY_CALLBACK_OBJECT,
                            UNITY_METHOD_ON_PROCEED_PAYMENT_FAILURE,
                            errorMessage
                        )
                    }

                })
        }
    }

    /**
     * Load current quest; the [QuestData] is sent to Unity in JSON
     */
    @Keep
    @JvmStatic
    fun loadCurrentQuest() {
        UnityPlayer.currentActivity?.let { activity ->
            CalteriaAuth.loadCurrentQuest(
                activity,
                object : OnResult<QuestData?> {
                    override fun onSuccess(data: QuestData?) {
                        // encodeToString is inferred with the nullable type QuestData?, so a null
                        // result does not throw. Unity receives the text "null" through the
                        // success method, not the failure one.
                        UnityPlayer.UnitySendMessage(
                            UNITY_CALLBACK_OBJECT,
                            UNITY_METHOD_ON_LOAD_QUEST_SUCCESS,
                            InjectorUtil.myJson.encodeToString(data)
                        )
                    }

                    override fun onFailure(t: Throwable?) {
                        val errorMessage = t?.message ?: "loadCurrentQuest: unknown error"
                        UnityPlayer.UnitySendMessage(
                            UNITY_CALLBACK_OBJECT,
                            UNITY_METHOD_ON_LOAD_QUEST_FAILURE,
                            errorMessage
                        )
                    }

                })
        }
    }

    /**
     * Load payment info for [paymentId]; the [PaymentInfo] is sent to Unity in JSON
     */
    @Keep
    @JvmStatic
    fun loadPaymentInfo(paymentId: String) {
        UnityPlayer.currentActivity?.let { activity ->
            CalteriaAuth.loadPaymentInfo(
                activity,
                paymentId,
                object : OnResult<PaymentInfo?> {
                    // Same as loadCurrentQuest: a null PaymentInfo arrives at Unity as the success
                    // message "null".
                    override fun onSuccess(data: PaymentInfo?) {
                        UnityPlayer.UnitySendMessage(
                            UNITY_CALLBACK_OBJECT,
                            UNITY_METHOD_ON_LOAD_PAYMENT_INFO_SUCCESS,
                            InjectorUtil.myJson.encodeToString(data)
                        )
                    }

                    override fun onFailure(t: Throwable?) {
                        val errorMessage = t?.message ?: "loadPaymentInfo: unknown error"
                        UnityPlayer.UnitySendMessage(
                            UNITY_CALLBACK_OBJECT,
                            UNITY_METHOD_ON_LOAD_PAYMENT_INFO_FAILURE,
                            errorMessage
                        )
                    }

                })
        }
    }

    /**
     * Asks the SDK whether an update is available. The answer is sent asynchronously, not
     * returned.
     */
    @Keep
    @JvmStatic
    fun hasUpdate() {
        UnityPlayer.currentActivity?.let { activity ->
            CalteriaAuth.hasUpdate(activity, object : OnResult<Boolean?> {
                override fun onSuccess(data: Boolean?) {
                    // The Boolean? is encoded as JSON. Unity receives "true", "false" or "null" as
                    // the success message body.
                    UnityPlayer.UnitySendMessage(
                        UNITY_CALLBACK_OBJECT,
                        UNITY_METHOD_ON_HAS_UPDATE_SUCCESS,
                        InjectorUtil.myJson.encodeToString(data)
                    )
                }

                override fun onFailure(t: Throwable?) {
                    val errorMessage = t?.message ?: "hasUpdate: unknown error"
                    UnityPlayer.UnitySendMessage(
                        UNITY_CALLBACK_OBJECT,
                        UNITY_METHOD_ON_HAS_UPDATE_FAILURE,
                        errorMessage
                    )
                }
            })
        }
    }

    /**
     * Hands the app-store step to the SDK. A Boolean? result arrives on the success method encoded
     * as "true", "false" or "null".
     */
    @Keep
    @JvmStatic
    fun openInAppStore() {
        UnityPlayer.currentActivity?.let { activity ->
            CalteriaAuth.openInAppStore(activity, object : OnResult<Boolean?> {
                override fun onSuccess(data: Boolean?) {
                    UnityPlayer.UnitySendMessage(
                        UNITY_CALLBACK_OBJECT,
                        UNITY_METHOD_ON_OPEN_IN_STORE_SUCCESS,
                        InjectorUtil.myJson.encodeToString(data)
                    )
                }

                override fun onFailure(t: Throwable?) {
                    val errorMessage = t?.message ?: "openInAppStore: unknown error"
                    UnityPlayer.UnitySendMessage(
                        UNITY_CALLBACK_OBJECT,
                        UNITY_METHOD_ON_OPEN_IN_STORE_FAILURE,
                        errorMessage
                    )
                }
            })
        }
    }

    fun sendAuthSuccess() {
        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, UNITY_METHOD_ON_SUCCESS, "")
    }

    /**
     * The error string is passed to Unity verbatim as the message body.
     */
    fun sendAuthFailure(error: String) {
        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, UNITY_METHOD_ON_FAILURE, error)
    }

    /**
     * Empty body. Unity learns of logout only by this method being invoked.
     */
    fun sendLogout() {
        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, UNITY_METHOD_ON_LOGOUT, "")
    }
}
