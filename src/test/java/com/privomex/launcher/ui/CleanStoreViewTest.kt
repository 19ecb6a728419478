/*
 * Robolectric tests that put a CleanStoreView inside a bare Activity and judge it by two things:
 * the texts it shows and the listener calls a click produces. The first test checks how each
 * card's action label follows the entry's visibility, access status and installed flag, and the
 * busy and progress arguments to render. It also checks which presses reach the listener. The
 * second test checks that D-pad down from the focused search header lands in the category row.
 * Only the first test fills the shared asked log.
 */
package com.privomex.launcher.ui

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import com.privomex.pro.app.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Store's action rules: early access by request status, and progress on the card being installed; header focus. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h1080dp-mdpi")
class CleanStoreViewTest {
    /**
     * Records each listener call as "verb id", so a test can compare the exact order of presses
     * that got through.
     */
    private val asked = mutableListOf<String>()

    /**
     * Name, category, version and size are fixed, so cases differ only by id, installed flag,
     * visibility and access status.
     */
    private fun entry(id: String, installed: Boolean = false, visibility: String = "public", access: String? = null) =
        StoreEntry(id, "App $id", "entertainment", "", "1.0", "1 MB", installed, null, "", visibility, access)

    @Test
    fun actionLabelsAndWhatAPressDoes() {
        Screens.frames()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val store = CleanStoreView(activity)
        activity.setContentView(store)
        store.setListener(object : CleanStoreView.Listener {
            override fun onOpen(id: String) { asked += "open $id" }
            override fun onInstall(id: String) { asked += "install $id" }
            override fun onRequestAccess(id: String) { asked += "request $id" }
            override fun onBack() {}
            override fun onOpenDiagnostics() {}
            override fun onStop(id: String) {}
            override fun onClean(id: String) {}
            override fun onUninstall(id: String) {}
            override fun onResolve(id: String) {}
        })
        // Covers five cases. a to d are early access, with no status, requested, denied and
        // approved. e is installed. d is also the id passed below as the entry being installed, so
        // its card is the one that shows progress.
        val entries = listOf(
            entry("a", visibility = "early_access"),
            entry("b", visibility = "early_access", access = "requested"),
            entry("c", visibility = "early_access", access = "denied"),
            entry("d", visibility = "early_access", access = "approved"),
            entry("e", installed = true),
        )
        fun render(busy: Boolean, progress: Int?): List<String> {
            // Passes "d" as the entry in progress and lets the view settle before reading texts,
            // so each call shows one busy/progress combination.
            store.render(entries, busy, "d", progress, null)
            Screens.settle(activity, 300)
            return Screens.texts(activity)
        }
        render(busy = true, progress = 40).let {
            // At progress 40, d reads "Baixando 40%" while a, b, c and e keep their access- and
            // install-driven labels.
            assertTrue(it.toString(), listOf("Solicitar acesso", "Aguardando", "Solicitar de novo", "Baixando 40%", "Abrir").all(it::contains))
        }
        // With no progress the busy card reads "Preparando…", and at 100 it reads "Instalando…".
        assertTrue(render(busy = true, progress = null).contains("Preparando…"))
        assertTrue(render(busy = true, progress = 100).contains("Instalando…"))
        Screens.click(activity, "Solicitar acesso")
        // A click made while busy is true must not reach any listener method.
        assertTrue("nothing runs while busy", asked.isEmpty())

        assertTrue(render(busy = false, progress = null).contains("Instalar"))
        // Each label is clicked once. "Aguardando" belongs to b, whose request is already pending,
        // so it adds nothing and four calls are expected.
        listOf("Solicitar acesso", "Aguardando", "Solicitar de novo", "Instalar", "Abrir").forEach { Screens.click(activity, it) }
        assertEquals("a pending request is not sent again", listOf("request a", "request c", "install d", "open e"), asked)

        asked.clear()
        // Only a changes, to approved. With busy false and no entry in progress, pressing
        // "Instalar" is expected to record install a.
        store.render(entries.map { if (it.id == "a") entry("a", visibility = "early_access", access = "approved") else it }, false, null, null, null)
        Screens.settle(activity, 300)
        Screens.click(activity, "Instalar")
        assertEquals("an approval alone changes what a press does", listOf("install a"), asked)
    }

    @Test
    fun downFromTheHeaderReachesTheCategoriesWhileSearching() {
        Screens.frames()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The query is written to the lux-store preferences before the view is built. The view
        // therefore starts in search mode and its header shows "Busca: App".
        activity.getSharedPreferences("lux-store", 0).edit().putString("query", "App").commit()
        val store = CleanStoreView(activity)
        activity.setContentView(store)
        store.render(listOf(entry("a")), false, null, null, null)
        Screens.settle(activity, 300)
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, "Busca: App", View.FIND_VIEWS_WITH_TEXT)
        // single() fails unless exactly one view carries the header text. requestFocus must
        // succeed for the key press to start there.
        assertTrue(found.single().requestFocus())
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        Screens.settle(activity, 300)
        found.clear()
        // Searches below whichever view now has focus. A match means the D-pad press moved focus
        // into the category row.
        activity.window.decorView.findFocus().findViewsWithText(found, "Todos os apps", View.FIND_VIEWS_WITH_TEXT)
        assertTrue("the hero is hidden, so the category row takes focus", found.isNotEmpty())
    }
}
