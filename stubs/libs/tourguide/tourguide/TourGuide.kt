// Stand-in for TourGuide (tourguide.tourguide; not served here), in the DSL shape the code uses:
// TourGuide.create(activity) { toolTip { title{}; description{}; textColor{}; backgroundColor{};
// shadow{}; gravity{}; pointer { color{}; gravity{} }; enterAnimation{}; setOnClickListener{} } }.
// playOn puts a plain tooltip (a TextView) and a round pointer on the activity's decor view, placed
// against the target view by their gravities; cleanUp takes them away again.
package tourguide.tourguide

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.TextView

class TourGuide private constructor(private val activity: Activity) {
    private var toolTip: ToolTip? = null
    private val shown = ArrayList<View>()

    companion object {
        fun create(activity: Activity, block: TourGuide.() -> Unit) = TourGuide(activity).apply(block)
    }

    fun toolTip(block: ToolTip.() -> Unit) {
        toolTip = ToolTip().apply(block)
    }

    fun playOn(target: View): TourGuide {
        val decor = activity.window.decorView as ViewGroup
        val density = activity.resources.displayMetrics.density
        val at = IntArray(2)
        target.getLocationInWindow(at)
        // Without a toolTip block this stub shows nothing at all, not even a configured pointer,
        // whereas TourGuide can play a pointer or overlay on its own without a tooltip.
        val tip = toolTip ?: return this
        tip.pointer?.let { pointer ->
            val size = (20 * density).toInt()
            val dot = View(activity)
            dot.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(pointer.color) }
            show(decor, dot, at, target, size, size, pointer.gravity)
        }
        val text = TextView(activity)
        text.text = listOf(tip.title, tip.description).filter { it.isNotEmpty() }.joinToString("\n")
        text.setTextColor(tip.textColor)
        text.setBackgroundColor(tip.backgroundColor)
        val pad = (8 * density).toInt()
        text.setPadding(pad, pad, pad, pad)
        if (tip.shadow) text.elevation = 6 * density
        tip.onClickListener?.let { text.setOnClickListener(it) }
        text.measure(View.MeasureSpec.makeMeasureSpec(activity.resources.displayMetrics.widthPixels, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        show(decor, text, at, target, text.measuredWidth, text.measuredHeight, tip.gravity)
        tip.enterAnimation?.let { text.startAnimation(it) }
        return this
    }

    fun cleanUp() {
        for (view in shown) (view.parent as? ViewGroup)?.removeView(view)
        shown.clear()
    }

    private fun show(decor: ViewGroup, view: View, at: IntArray, target: View, width: Int, height: Int, gravity: Int) {
        val params = FrameLayout.LayoutParams(width, height)
        val horizontal = when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.LEFT -> at[0] - width
            Gravity.RIGHT -> at[0] + target.width
            else -> at[0] + (target.width - width) / 2
        }
        val vertical = when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.TOP -> at[1] - height
            Gravity.BOTTOM -> at[1] + target.height
            else -> at[1] + (target.height - height) / 2
        }
        params.leftMargin = maxOf(0, horizontal)
        params.topMargin = maxOf(0, vertical)
        decor.addView(view, params)
        shown.add(view)
    }
}

class ToolTip {
    internal var title = ""
    internal var description = ""
    internal var textColor = 0xFF000000.toInt()
    internal var backgroundColor = 0xFFFFFFFF.toInt()
    internal var shadow = false
    internal var gravity = Gravity.CENTER
    internal var pointer: Pointer? = null
    internal var enterAnimation: Animation? = null
    internal var onClickListener: View.OnClickListener? = null

    fun title(block: () -> String) { title = block() }
    fun description(block: () -> String) { description = block() }
    fun textColor(block: () -> Int) { textColor = block() }
    fun backgroundColor(block: () -> Int) { backgroundColor = block() }
    fun shadow(block: () -> Boolean) { shadow = block() }
    fun gravity(block: () -> Int) { gravity = block() }
    fun pointer(block: Pointer.() -> Unit) { pointer = Pointer().apply(block) }
    fun enterAnimation(block: () -> Animation) { enterAnimation = block() }
    fun setOnClickListener(listener: View.OnClickListener) { onClickListener = listener }
}

class Pointer {
    internal var color = 0xFFFFFFFF.toInt()
    internal var gravity = Gravity.CENTER

    fun color(block: () -> Int) { color = block() }
    fun gravity(block: () -> Int) { gravity = block() }
}
