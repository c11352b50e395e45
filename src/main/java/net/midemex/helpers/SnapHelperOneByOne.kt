package net.midemex.helpers

import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Snaps like LinearSnapHelper, but a fling moves at most one card (the category list).
 */
class SnapHelperOneByOne : LinearSnapHelper() {

    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager, velocityX: Int, velocityY: Int): Int {
        val current = findSnapView(layoutManager) ?: return RecyclerView.NO_POSITION
        val position = layoutManager.getPosition(current)
        if (position == RecyclerView.NO_POSITION) return RecyclerView.NO_POSITION

        val velocity = if (layoutManager.canScrollHorizontally()) velocityX else velocityY
        val target = when {
            velocity > 0 -> position + 1
            velocity < 0 -> position - 1
            else -> position
        }
        return target.coerceIn(0, layoutManager.itemCount - 1)
    }
}
