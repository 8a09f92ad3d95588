/*
 * Resolves a game item for an app id by chaining stored settings through API calls, and passes
 * file downloads straight to the API service. The access key, whitelabel id and locale must be
 * stored through the setters before getGameItem runs, because their getters assert non-null. The
 * access key is exchanged for a JWT, which lists whitelabels; the one whose slug matches the
 * stored id gives the base URL for the game item request. getGameItem reports any failure along
 * this chain as a failed Result.
 */
package com.calteria.updater.repository

import com.calteria.updater.api.ApiService
import com.calteria.updater.entity.GameItem
import com.calteria.updater.entity.JwtTokenResp
import com.calteria.updater.entity.Patch
import com.calteria.updater.entity.Whitelabel
import java.io.File
import java.util.Locale

class Repository(
    private val apiService: ApiService,
    private val storage: Storage,
) {

    suspend fun getGameItem(appId: String): Result<GameItem> {
        // Any exception here, including a missing stored value or an unmatched id, becomes a
        // failed Result.
        return runCatching {
            //Storage
            val accessKey: String = getAccessKey()
            val whitelabelId: String = getWhitelabelId()
            val params = mapOf(
                "locale" to getLocale().language,
                "platform" to "android",
            )

            //API
            val jwtTokenResponse: JwtTokenResp = apiService.getJwtToken(accessKey).getOrThrow()
            val whitelabel: Whitelabel = getWhitelabel(
                jwtToken = jwtTokenResponse.token, wlId = whitelabelId,
            ).getOrThrow()

            //Game item
            getGameItemById(
                baseUrl = whitelabel.url,
                jwtToken = jwtTokenResponse.token,
                appId = appId, params = params
            ).getOrThrow()
        }
    }

    private suspend fun getGameItemById(
        baseUrl: String,
        jwtToken: String,
        appId: String,
        params: Map<String, String> = emptyMap(),
    ): Result<GameItem> {
        return runCatching {
            val gameItems: List<GameItem> = apiService.getGameItems(
                baseUrl = baseUrl,
                jwtToken = jwtToken,
                params = params,
            ).getOrThrow().items
            // The first item with a matching appId wins; no match fails with
            // IllegalArgumentException naming the id.
            gameItems.find { it.appId == appId } ?: throw IllegalArgumentException("Game id: $appId")
        }.mapCatching { gameItem ->
            //Every patch takes the game item's version
            val patches: List<Patch> = gameItem.patches.map { patch ->
                patch.copy(
                    newVersion = gameItem.version
                )
            }
            // For example, an item at version 5 with two patches yields both patches with
            // newVersion 5.
            gameItem.copy(patches = patches)
        }
    }

    private suspend fun getWhitelabel(jwtToken: String, wlId: String): Result<Whitelabel> {
        return runCatching {
            // The stored whitelabel id is compared with each slug, and the first match wins.
            apiService.getWhitelabels(jwtToken = jwtToken).getOrThrow().whitelabels
                .find { it.slug == wlId } ?: throw IllegalArgumentException(
                "Invalid whitelabel id: $wlId"
            )
        }
    }

    suspend fun download(
        url: String,
        outputFile: File,
        onDownload: ((Int) -> Unit)? = null,
    ): Result<Unit> {
        // Progress values and the Result come straight from the API service.
        return apiService.download(
            url = url,
            outputFile = outputFile,
            onDownload = onDownload
        )
    }

    fun setWhitelabelId(whitelabelId: String) {
        storage.setWhitelabelId(whitelabelId)
    }

    fun getWhitelabelId(): String {
        // Being public, a call made before any id is stored throws NullPointerException to the
        // caller.
        return storage.getWhitelabelId()!!
    }

    fun setAccessKey(accessKey: String) {
        storage.setAccessKey(accessKey)
    }

    private fun getAccessKey(): String {
        return storage.getAccessKey()!!
    }

    fun setLocale(locale: Locale) {
        storage.setLocale(locale)
    }

    private fun getLocale(): Locale {
        return storage.getLocale()!!
    }

}
