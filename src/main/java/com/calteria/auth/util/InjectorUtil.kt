/*
 * Lazily builds the auth library's Storage and Repository once and hands the same instances to
 * every caller. Both methods are synchronized on the object, so concurrent first calls build just
 * one of each. The Repository gets an empty access key when the meta-data lacks one, and the
 * default base URL when none is set.
 */
package com.calteria.auth.util

import android.content.Context
import com.calteria.auth.api.ApiService
import com.calteria.auth.repository.Repository
import com.calteria.auth.repository.Storage
import kotlinx.serialization.json.Json

/**
 * One Storage and one Repository per process. The access key, whitelabel id and API base URL come
 * from the app's manifest meta-data.
 */
internal object InjectorUtil {
    const val META_ACCESS_KEY = "com.calteria.auth.ACCESS_KEY"
    const val META_WHITELABEL_ID = "com.calteria.auth.WHITELABEL_ID"
    const val META_API_BASE_URL = "com.calteria.API_BASE_URL"

    /**
     * ignoreUnknownKeys and explicitNulls = false let answers add new keys or omit nullable ones;
     * encodeDefaults writes default values too, such as a Token's obtained_at.
     */
    val myJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        explicitNulls = false
    }

    private var storage: Storage? = null
    /**
     * PlatformTest clears these two fields by reflection, looking them up by name, so renaming
     * them breaks its restart.
     */
    private var repository: Repository? = null

    @Synchronized
    fun provideStorage(ctx: Context): Storage = storage ?: Storage(
        ctx.applicationContext.getSharedPreferences("com_calteria_sdk_prefs", Context.MODE_PRIVATE)
    ).also { storage = it }

    @Synchronized
    fun provideRepository(ctx: Context): Repository = repository ?: Repository(
        ctx.getMetaDataString(META_ACCESS_KEY).orEmpty(),
        ctx.getMetaDataString(META_WHITELABEL_ID),
        ApiService.create(ctx.getMetaDataString(META_API_BASE_URL) ?: ApiService.BASE_URL),
        provideStorage(ctx)
    ).also { repository = it }
}
