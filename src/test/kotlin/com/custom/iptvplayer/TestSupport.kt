package com.custom.iptvplayer

import com.custom.iptvplayer.data.local.AppDatabase

/**
 * Robolectric keeps static fields between tests of one class loader, while each test gets a new
 * app folder: forgets the database singleton so the next test opens its own file. The old one is
 * left open, as flows of the last test's view models may still read it.
 */
fun resetDatabaseSingleton() {
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
}
