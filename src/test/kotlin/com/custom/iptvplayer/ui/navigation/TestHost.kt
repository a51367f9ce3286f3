package com.custom.iptvplayer.ui.navigation

import androidx.room.RoomDatabase
import androidx.test.core.app.ApplicationProvider
import com.custom.iptvplayer.IPTVApplication
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import org.junit.rules.ExternalResource

/**
 * For compose rules built with a StandardTestDispatcher: the composition's coroutines then run on
 * the test (main) thread as on a device, and so do the Room queries they start, which Room would
 * refuse there. Apply before the compose rule (lower order).
 */
class RoomOnTestThreadRule : ExternalResource() {
    override fun before() {
        val db = ApplicationProvider.getApplicationContext<IPTVApplication>().database
        RoomDatabase::class.java.getDeclaredField("allowMainThreadQueries").apply { isAccessible = true }.setBoolean(db, true)
    }
}

/** Sets a field's text through its SetText action (ui-test 1.7's performTextInput needs ui 1.7). */
fun SemanticsNodeInteraction.type(text: String) {
    performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
}
