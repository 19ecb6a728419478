package com.privomex.pro.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Running and reading the app's screens under Robolectric. */
object Screens {
    /**
     * Frames come only as the looper's clock advances (16 ms each), as on a device; views that
     * repost work for the next frame then wait for it instead of running again at once.
     */
    fun frames() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    /**
     * Runs the main looper for [millis] of its clock, a frame at a time, drawing the windows each
     * frame as a device does: Compose lays out the views it hosts when it draws.
     */
    fun settle(activity: Activity, millis: Long = 2_500) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + millis
        while (SystemClock.uptimeMillis() < end) {
            roots(activity).forEach(::paint)
            looper.idleFor(Duration.ofMillis(16))
        }
    }

    /** Every window of the activity: its own and its dialogs'. */
    fun roots(activity: Activity): List<View> =
        listOf(activity.window.decorView) + org.robolectric.shadows.ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }

    private val canvases = HashMap<Pair<Int, Int>, Canvas>()

    /** Draws [root] as a frame does, on one canvas kept for each window size. */
    private fun paint(root: View) {
        if (root.width <= 0 || root.height <= 0) return
        root.draw(canvases.getOrPut(root.width to root.height) { Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)) })
    }

    fun draw(root: View): Bitmap? {
        if (root.width <= 0 || root.height <= 0) return null
        return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
    }

    /** The texts and descriptions on screen, Compose and views alike. */
    fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun visitSemantics(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += it }
            node.children.forEach { visitSemantics(it) }
        }
        fun visit(view: View) {
            if (!view.isShown) return
            if (view is ViewRootForTest) visitSemantics(view.semanticsOwner.unmergedRootSemanticsNode)
            if (view is TextView) out += view.text.toString()
            view.contentDescription?.let { out += it.toString() }
            if (view is ViewGroup) for (i in 0 until view.childCount) visit(view.getChildAt(i))
        }
        roots(activity).forEach(::visit)
        return out
    }

    /** Settles until [done] holds (or [timeoutMs] has passed), for work that ends on other threads. */
    fun until(activity: Activity, timeoutMs: Long = 30_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            settle(activity, 200)
            if (done() || System.currentTimeMillis() > deadline) return
            Thread.sleep(20)
        }
    }

    /** Settles until [text] shows, and returns what is on screen then. */
    fun await(activity: Activity, text: String, timeoutMs: Long = 30_000): List<String> {
        until(activity, timeoutMs) { texts(activity).any { text in it } }
        return texts(activity)
    }

    /** Settles until the splash has gone, which waits for the launcher's first load on other threads. */
    fun started(activity: Activity, timeoutMs: Long = 60_000) {
        val deadline = System.currentTimeMillis() + timeoutMs
        settle(activity)
        while (texts(activity).any { it == "UNIVERSAL ANDROID RUNTIME" || it == "Carregando aplicativos…" } && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            settle(activity, 200)
        }
    }

    /** Clicks (or long-presses) the view, or the Compose node, whose text or description is [label]. */
    fun click(activity: Activity, label: String, long: Boolean = false) {
        fun find(view: View): View? {
            if (!view.isShown) return null
            if ((view is TextView && view.text.toString() == label || view.contentDescription?.toString() == label) && view.isClickable) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            if (view is TextView && view.text.toString() == label) return generateSequence<View>(view) { it.parent as? View }.firstOrNull { it.isClickable }
            return null
        }
        fun composeNode(view: View): SemanticsNode? {
            if (!view.isShown) return null
            if (view is ViewRootForTest) {
                fun search(node: SemanticsNode): SemanticsNode? {
                    val labels = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
                    if (label in labels && node.config.getOrNull(SemanticsActions.OnClick) != null) return node
                    return node.children.firstNotNullOfOrNull(::search)
                }
                search(view.semanticsOwner.rootSemanticsNode)?.let { return it }
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) composeNode(view.getChildAt(i))?.let { return it }
            return null
        }
        for (root in roots(activity).reversed()) {
            composeNode(root)?.let { it.config[SemanticsActions.OnClick].action!!.invoke(); return }
            find(root)?.let { if (long) it.performLongClick() else it.performClick(); return }
        }
        error("no \"$label\" on screen: ${texts(activity)}")
    }

    /** Types [text] into the topmost window's first text field. */
    fun type(activity: Activity, text: String) {
        fun field(view: View): android.widget.EditText? = view as? android.widget.EditText
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { field(group.getChildAt(it)) } }
        roots(activity).reversed().firstNotNullOf(::field).setText(text)
    }
}
