/*
 * Builds the updater's Repository once per process from manifest meta-data and its own preferences
 * file, kept apart from the auth library's. Unlike the auth library's Json, this one is not
 * lenient and keeps explicit nulls.
 */
package com.calteria.updater.util

import android.content.Context
import android.content.pm.PackageManager
import com.calteria.updater.api.ApiService
import com.calteria.updater.repository.Repository
import com.calteria.updater.repository.Storage
import kotlinx.serialization.json.Json

/**
 * One Repository per process; the API base URL comes from the app's manifest meta-data.
 */
internal object InjectorUtil {
    private const val META_API_BASE_URL = "com.calteria.API_BASE_URL"

    val myJson = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private var repository: Repository? = null

    /**
     * metaData is null when the app declares none, and a missing base URL then reaches
     * ApiService.create as null; synchronized so concurrent first calls build one Repository.
     */
    @Synchronized
    fun provideRepository(ctx: Context): Repository = repository ?: Repository(
        ApiService.create(
            ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString(META_API_BASE_URL)
        ),
        Storage(ctx.applicationContext.getSharedPreferences("com_calteria_updater_prefs", Context.MODE_PRIVATE))
    ).also { repository = it }
}
