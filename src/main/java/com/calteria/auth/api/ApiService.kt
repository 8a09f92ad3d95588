/*
 * Wraps one ktor HttpClient and turns each platform endpoint into a suspend call that returns the
 * decoded model. The client built by create adds the SDK version header and the base URL to every
 * request. It decodes JSON with the shared InjectorUtil.myJson, so unknown keys in answers are
 * skipped. The JWT endpoints send their token string unchanged as Authorization. User, quest and
 * payment calls instead get a ready header value and an absolute URL from the caller.
 */
package com.calteria.auth.api

import com.calteria.auth.model.BaseStatusResp
import com.calteria.auth.model.GameItemsResp
import com.calteria.auth.model.JwtTokenResp
import com.calteria.auth.model.PaymentInfo
import com.calteria.auth.model.QuestData
import com.calteria.auth.model.Token
import com.calteria.auth.model.UserResp
import com.calteria.auth.model.WhitelabelsResp
import com.calteria.auth.util.InjectorUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.parameters
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Calls of the platform API; each returns the decoded answer and throws on a failed call or an
 * HTTP error status.
 */
class ApiService(private val ktor: HttpClient) {

    companion object {
        const val BASE_URL = "https://api.updater.example"

        @JvmStatic
        fun create(baseUrl: String = BASE_URL): ApiService {
            return ApiService(
                HttpClient(OkHttp) {
                    // A response outside 2xx makes ktor throw before body() is reached:
                    // ClientRequestException for 4xx and ServerResponseException for 5xx.
                    expectSuccess = true
                    // Relative paths such as "/api/v1/authenticate" resolve against the base URL.
                    defaultRequest {
                        header("X-SDK-VERSION", "1.1")
                        // A request path that begins with a slash replaces any path in baseUrl, so
                        // a base of host/x with "/api/v1/whitelabels" reaches
                        // host/api/v1/whitelabels. Absolute URLs such as a token URL keep their
                        // own host but still get the version header.
                        url(baseUrl)
                    }
                    install(ContentNegotiation) {
                        json(InjectorUtil.myJson)
                    }
                }
            )
        }
    }

    /**
     * The map is encoded as a JSON object with a single access_key field.
     */
    suspend fun getJwtToken(accessKey: String): JwtTokenResp =
        ktor.post("/api/v1/authenticate") {
            contentType(ContentType.Application.Json)
            setBody(mapOf("access_key" to accessKey))
        }.body()

    suspend fun getWhitelabels(jwtToken: String): WhitelabelsResp =
        ktor.get("/api/v1/whitelabels") {
            header(HttpHeaders.Authorization, jwtToken)
        }.body()

    suspend fun getToken(
        tokenUrl: String,
        clientId: String,
        code: String?,
        grantType: String?,
        redirectUri: String?,
        codeVerifier: String?
    ): Token = postForm(
        tokenUrl,
        "client_id" to clientId,
        "code" to code,
        "grant_type" to grantType,
        "redirect_uri" to redirectUri,
        "code_verifier" to codeVerifier
    )

    suspend fun refreshToken(
        tokenUrl: String,
        clientId: String,
        grantType: String = "refresh_token",
        refreshToken: String?
    ): Token = postForm(
        tokenUrl,
        "client_id" to clientId,
        "grant_type" to grantType,
        "refresh_token" to refreshToken
    )

    /**
     * Posts an url-encoded form and leaves null values out rather than sending empty fields;
     * refreshToken with a null refresh token therefore posts only client_id and grant_type.
     */
    private suspend fun postForm(url: String, vararg fields: Pair<String, String?>): Token =
        ktor.submitForm(url, parameters {
            fields.forEach { (name, value) -> if (value != null) append(name, value) }
        }).body()

    suspend fun getUser(url: String, authHeader: String): UserResp =
        ktor.get(url) {
            header(HttpHeaders.Authorization, authHeader)
        }.body()

    /**
     * The body is a JSON object with payment_id and amount; the answer is decoded into just a
     * status and a message.
     */
    suspend fun proceedPayment(url: String, authHeader: String, paymentId: String, amount: Int?): BaseStatusResp =
        ktor.post(url) {
            header(HttpHeaders.Authorization, authHeader)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("payment_id", paymentId)
                put("amount", amount)
            })
        }.body()

    suspend fun getCurrentQuestData(url: String, authHeader: String): QuestData =
        ktor.get(url) {
            header(HttpHeaders.Authorization, authHeader)
        }.body()

    suspend fun getPaymentInfo(url: String, authHeader: String): PaymentInfo =
        ktor.get(url) {
            header(HttpHeaders.Authorization, authHeader)
        }.body()

    suspend fun getGameItems(url: String, jwtToken: String): GameItemsResp =
        ktor.get(url) {
            header(HttpHeaders.Authorization, jwtToken)
        }.body()
}
