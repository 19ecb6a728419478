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
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf

/** Running and reading the app's screens under Robolectric. */
object Screens {
    /**
     * Runs the main looper for [millis] of its clock, one task at a time, drawing the window between
     * tasks as a device's frames would: Compose lays out the views it hosts when it draws.
     */
    fun settle(activity: Activity, millis: Long = 2_500) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + millis
        var tasks = 0
        while (tasks++ < 50_000) {
            if (tasks % 25 == 1 || looper.isIdle) roots(activity).forEach(::draw)
            if (looper.isIdle && looper.nextScheduledTaskTime.toMillis().let { it == 0L || it > end }) break
            looper.runOneTask()
        }
    }

    /** Every window of the activity: its own and its dialogs'. */
    fun roots(activity: Activity): List<View> =
        listOf(activity.window.decorView) + org.robolectric.shadows.ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }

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

    /** Clicks the view (or Compose node's host) whose text or description is [label]. */
    fun click(activity: Activity, label: String) {
        fun find(view: View): View? {
            if (!view.isShown) return null
            if ((view is TextView && view.text.toString() == label || view.contentDescription?.toString() == label) && view.isClickable) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            if (view is TextView && view.text.toString() == label) return generateSequence<View>(view) { it.parent as? View }.firstOrNull { it.isClickable }
            return null
        }
        val target = roots(activity).reversed().firstNotNullOfOrNull(::find) ?: error("no \"$label\" on screen: ${texts(activity)}")
        target.performClick()
    }
}
