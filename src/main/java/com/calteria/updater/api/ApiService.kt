/*
 * Wraps a Ktor HTTP client for an updater backend: authenticating with an access key, looking up
 * white labels and game items, and downloading files. getWhitelabels and getGameItems send a
 * caller-supplied token as the Authorization header. Every call returns a Result, so network and
 * decoding errors come back as failures instead of being thrown. getGameItems follows redirects
 * itself, and download streams a response body into a file while reporting percent progress.
 */
package com.calteria.updater.api

import com.calteria.updater.entity.GameItemsResp
import com.calteria.updater.entity.JwtTokenResp
import com.calteria.updater.entity.WhiteLabelsResp
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.onDownload
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.takeFrom
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.cio.writeChannel
import io.ktor.util.flattenEntries
import io.ktor.utils.io.copyAndClose
import kotlinx.serialization.json.Json
import java.io.File

class ApiService(private val ktor: HttpClient) {

    companion object {
        private const val BASE_URL = "https://api.updater.example"

        /**
         * Every request made through this client gets the JSON content type, the SDK header and
         * the base URL from defaultRequest.
         */
        @JvmStatic
        fun create(baseUrl: String? = null): ApiService {
            return ApiService(
                HttpClient(OkHttp) {
                    // Relative paths such as "/api/v1/authenticate" resolve against baseUrl, BASE_URL by default.
                    defaultRequest {
                        contentType(ContentType.Application.Json.withParameter("charset", "utf-8"))
                        header("X-SDK-VERSION", "1.1")   // <- sets header for ALL requests (each attempt)
                        url(baseUrl ?: BASE_URL)
                    }
                    install(ContentNegotiation) {
                        json(
                            Json {
                                // Response fields that the entity classes lack are skipped instead
                                // of failing the decode.
                                ignoreUnknownKeys = true
                                isLenient = true
                                encodeDefaults = true
                                prettyPrint = true
                                // With this setting, null properties are left out when encoding,
                                // and missing fields decode as null.
                                explicitNulls = false
                            }
                        )
                    }
                }
            )
        }
    }

    /**
     * ContentNegotiation serializes the map as the JSON object {"access_key": accessKey}.
     */
    suspend fun getJwtToken(accessKey: String): Result<JwtTokenResp> = runCatching {
        ktor.post("/api/v1/authenticate") {
            setBody(
                mapOf("access_key" to accessKey)
            )
        }.body<JwtTokenResp>()
    }

    suspend fun getWhitelabels(jwtToken: String): Result<WhiteLabelsResp> = runCatching {
        ktor.get("/api/v1/whitelabels") {
            // The token is sent exactly as given, with no scheme prefix added.
            header(HttpHeaders.Authorization, jwtToken)
        }.body<WhiteLabelsResp>()
    }

    suspend fun getGameItems(
        baseUrl: String,
        jwtToken: String,
        params: Map<String, String> = mapOf()
    ): Result<GameItemsResp> = runCatching {
        // Works on a copy, so the clear() below never empties the caller's map.
        val parameters = params.toMutableMap()
        var url: String? = "$baseUrl/api/v1/items"
        var response: HttpResponse? = null
        val origin = Url("$baseUrl/api/v1/items")
        var sendAuthorization = true

        // Follows "Location" headers by hand; the query parameters go only with the first request,
        // and the Authorization header only to the scheme, host and port of baseUrl
        while (!url.isNullOrEmpty()) {
            // Fixes the choice for this hop before sendAuthorization is recomputed for the next
            // one.
            val withAuthorization = sendAuthorization
            // A copy of the client with redirects turned off, so each Location header can be
            // checked here instead of being followed by the engine along with the Authorization
            // header. The copy is closed once its response is in.
            val current = ktor.config {
                followRedirects = false
            }.use {
                it.get(url) {
                    if (withAuthorization) {
                        header(HttpHeaders.Authorization, jwtToken)
                    }
                    parameters.forEach { (k, v) -> parameter(k, v) }
                }
            }
            response = current

            // Any response carrying a Location header is followed, whatever its status code.
            val location = current.headers.flattenEntries()
                .firstOrNull { (k, _) -> k.equals(HttpHeaders.Location, ignoreCase = true) }
                ?.second
            url = location

            if (location != null) {
                val target = URLBuilder(current.request.url).takeFrom(location).build()
                // This is recomputed on every hop, so a later redirect back to the origin sends
                // the token again. Url.port falls back to the scheme's default port, so :443 and
                // an omitted port compare equal under https.
                sendAuthorization = target.protocol == origin.protocol &&
                        target.host.equals(origin.host, ignoreCase = true) &&
                        target.port == origin.port
            }

            parameters.clear()
        }
        // The loop always runs at least once because url starts non-empty, so response is set here
        // and holds the last hop's reply.
        response!!.body<GameItemsResp>()
    }

    suspend fun download(url: String, outputFile: File, onDownload: ((Int) -> Unit)? = null):Result<Unit> = runCatching {
        ktor.prepareGet(url) {
            contentType(ContentType.Application.OctetStream)
            // Percent is computed in Long arithmetic: 512 of 2048 bytes gives 25. Without a
            // positive Content-Length, no progress is reported.
            onDownload { downloaded, contentLength ->
                if (contentLength != null && contentLength > 0L) {
                    onDownload?.invoke(((downloaded * 100) / contentLength).toInt())
                }
            }
        }.execute { resp ->
            resp.bodyAsChannel().copyAndClose(outputFile.writeChannel())
        }
    }
}
