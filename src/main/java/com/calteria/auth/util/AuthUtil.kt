/*
 * Builds the authorization and web logout URLs with String.format, and builds the redirect URI
 * from the package name and a host string resource.
 */
package com.calteria.auth.util

import android.content.Context
import com.calteria.auth.R
import java.util.Locale

internal object AuthUtil {

    private const val AUTH_URL_FORMAT = "%s%scode_challenge=%s" +
            "&redirect_uri=%s" +
            "&client_id=%s" +
            "&locale=%s" +
            "&force_registration=%s" +
            "&code_challenge_method=S256" +
            "&response_type=code" +
            "&disclaimer=none"

    private const val WEB_LOGOUT_URL_FORMAT = "%s/logout?token=%s&redirect_uri=%s"

    fun buildAuthUrl(
        authorizeUrl: String,
        codeChallenge: String,
        redirectUri: String,
        clientId: String,
        locale: Locale,
        forceRegistration: String
    ) = String.format(
        AUTH_URL_FORMAT,
        authorizeUrl,
        if (authorizeUrl.contains("?")) "&" else "?",
        codeChallenge,
        redirectUri,
        clientId,
        locale,
        forceRegistration
    )

    fun buildWebLogoutUrl(
        baseUrl: String,
        token: String,
        redirectUri: String
    ) = String.format(WEB_LOGOUT_URL_FORMAT, baseUrl, token, redirectUri)

    fun buildRedirectUri(ctx: Context) =
        "${ctx.packageName}://${ctx.getString(R.string.com_calteria_sdk_redirect_host)}"
}
