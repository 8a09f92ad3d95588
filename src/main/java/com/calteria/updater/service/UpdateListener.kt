/*
 * Passes an UpdateState through a Bundle as a JSON string under one extra key. Both directions use
 * the shared InjectorUtil.myJson instance, so both must agree on key and format.
 */
package com.calteria.updater.service

import android.os.Bundle
import androidx.core.os.bundleOf
import com.calteria.updater.util.InjectorUtil
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

interface UpdateListener {

    fun onResult(state: UpdateState?)

    companion object {
        private const val EXTRA_RESULT = "com.calteria.updater.EXTRA_RESULT"

        // A null bundle, a missing key or an empty string gives null without decoding. Malformed
        // JSON makes decodeFromString throw.
        fun fromBundle(resultData: Bundle?): UpdateState? =
            resultData?.getString(EXTRA_RESULT)
                ?.takeIf { it.isNotEmpty() }
                ?.let {
                    InjectorUtil.myJson.decodeFromString<UpdateState>(it)
                }

        fun toBundle(data: UpdateState): Bundle =
            bundleOf(
                EXTRA_RESULT to InjectorUtil.myJson.encodeToString<UpdateState>(data)
            )
    }

}
