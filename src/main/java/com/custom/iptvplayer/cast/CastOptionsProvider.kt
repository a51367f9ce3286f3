/*
 * Supplies the Cast framework with session options that target one fixed receiver application. The
 * framework calls this class, and it registers no extra session providers.
 */
package com.custom.iptvplayer.cast

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

/**
 * Provides Chromecast session options.
 */
class CastOptionsProvider : OptionsProvider {

    override fun getCastOptions(context: Context): CastOptions =
        CastOptions.Builder()
            .setReceiverApplicationId(APP_ID)
            .build()

    /**
     * Returning null adds no session providers beyond the framework's own Cast sessions.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null

    companion object {
        // Receiver application the Cast sessions target.
        private const val APP_ID: String = "CC1AD845"
    }
}
