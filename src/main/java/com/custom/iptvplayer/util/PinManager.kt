/*
 * Keeps a hashed PIN and a set of locked category ids in one preferences DataStore, reached
 * through the Context extension declared below. Every write runs inside an edit block that reads,
 * changes and stores one key. Readers either watch the two Flows or, in verifyPin, take the first
 * snapshot of the data. verifyPin checks a PIN by hashing it with the same hex function setPin
 * uses, so both must keep the same encoding.
 */
package com.custom.iptvplayer.util

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.security.MessageDigest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// PIN is stored as a SHA-256 hash, never plaintext.
val Context.dataStore by preferencesDataStore(name = "pin_prefs")

class PinManager(private val context: Context) {
    private val pinHashKey = stringPreferencesKey("pin_hash")
    private val lockedCategoriesKey = stringSetPreferencesKey("locked_categories")

    // Emits true whenever any digest is stored, and false again after clearPin removes it.
    val hasPinSet: Flow<Boolean> = context.dataStore.data.map { it[pinHashKey] != null }
    val lockedCategoryIds: Flow<Set<String>> = context.dataStore.data.map {
        it[lockedCategoriesKey] ?: emptySet()
    }

    suspend fun setPin(pin: String) {
        context.dataStore.edit { it[pinHashKey] = hash(pin) }
    }

    suspend fun clearPin() {
        context.dataStore.edit { it.remove(pinHashKey) }
    }

    suspend fun verifyPin(pin: String): Boolean {
        // Reads only the current snapshot; when no PIN is stored, every input fails instead of
        // passing.
        val stored = context.dataStore.data.first()[pinHashKey] ?: return false
        return stored == hash(pin)
    }

    suspend fun setCategoryLocked(categoryId: String, locked: Boolean) {
        context.dataStore.edit { prefs ->
            val current = prefs[lockedCategoriesKey]?.toMutableSet() ?: mutableSetOf()
            if (locked) current.add(categoryId) else current.remove(categoryId)
            prefs[lockedCategoriesKey] = current
        }
    }

    /** Locks or unlocks several categories in one edit, as [setCategoryLocked] does for one. */
    suspend fun setCategoriesLocked(categoryIds: Collection<String>, locked: Boolean) {
        context.dataStore.edit { prefs ->
            val current = prefs[lockedCategoriesKey]?.toMutableSet() ?: mutableSetOf()
            if (locked) current.addAll(categoryIds) else current.removeAll(categoryIds.toSet())
            prefs[lockedCategoriesKey] = current
        }
    }

    private fun hash(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        // Each byte becomes two lowercase hex digits (byte -1 gives "ff"), so a SHA-256 digest
        // becomes a 64-character string.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
