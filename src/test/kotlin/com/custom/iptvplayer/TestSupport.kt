package com.custom.iptvplayer

import com.custom.iptvplayer.data.local.AppDatabase

/**
 * Robolectric keeps static fields between tests of one class loader, while each test gets a new
 * app folder: closes the database singleton so the next test opens its own file.
 */
fun resetDatabaseSingleton() {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}
