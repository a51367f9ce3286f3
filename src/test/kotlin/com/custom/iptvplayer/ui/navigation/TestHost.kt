package com.custom.iptvplayer.ui.navigation

import android.os.Handler
import android.os.HandlerThread
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.resetDatabaseSingleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Starts each test with empty stores (the database and the PIN store outlive one test in this JVM)
 * and runs Room's work on a Looper thread: the compose test's dispatcher resumes a screen's
 * coroutine on the thread that finished the Room call it waited for, and a Toast shown after it
 * needs a Looper there, as it has on a device, where the coroutine is back on the main thread.
 */
class RoomOnLooperRule : ExternalResource() {
    private val thread = HandlerThread("room-io")

    override fun before() {
        val app = ApplicationProvider.getApplicationContext<IPTVApplication>()
        runBlocking(Dispatchers.IO) {
            app.database.clearAllTables()
            app.pinManager.setCategoriesLocked(app.pinManager.lockedCategoryIds.first(), false)
            app.pinManager.clearPin()
        }
        thread.start()
        val handler = Handler(thread.looper)
        ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) {
                handler.post(runnable)
            }
        })
    }

    override fun after() {
        ArchTaskExecutor.getInstance().setDelegate(null)
        thread.quitSafely()
        resetDatabaseSingleton()
    }
}

/** Sets a field's text through its SetText action (ui-test 1.7's performTextInput needs ui 1.7). */
fun SemanticsNodeInteraction.type(text: String) {
    performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
}
