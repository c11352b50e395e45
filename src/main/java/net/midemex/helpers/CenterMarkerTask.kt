/*
 * Moves the center marker image down by a top margin and swaps the marker drawable; all view
 * changes run inside Anko's uiThread because views may only be touched from the main thread.
 */
package net.midemex.helpers

import android.widget.FrameLayout
import android.widget.ImageView
import com.pkmmte.view.CircularImageView
import net.midemex.R
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class CenterMarkerTask(private val helper: MapHelper, private val marginTop: Int, private val image: Int) : (AnkoAsyncContext<MapHelper>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<MapHelper>) {
        asyncContext.uiThread {
            // The cast requires the image to sit in a FrameLayout, and the params are assigned
            // back below so the view takes the new margin.
            val params = helper.mActivity.findViewById<CircularImageView>(R.id.center_marker_image).layoutParams as FrameLayout.LayoutParams
            params.setMargins(0, marginTop, 0, 0)
            helper.mActivity.findViewById<CircularImageView>(R.id.center_marker_image).layoutParams = params

            helper.mActivity.findViewById<ImageView>(R.id.center_marker).setImageResource(image)
        }
    }
}
