/*
 * A vertical LinearLayout that only inflates component_rating_bloc into itself. The one- and
 * two-argument constructors delegate to the three-argument one, and the four-argument one repeats
 * the same inflation, so every constructor yields the same children.
 */
package net.midemex.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import net.midemex.R

class ComponentRatingBloc : LinearLayout {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, set: AttributeSet?) : this(context, set, 0)
    constructor(context: Context, set: AttributeSet?, style: Int) : super(context, set, style) {

        LayoutInflater.from(context).inflate(R.layout.component_rating_bloc, this, true)

        orientation = VERTICAL
    }
    constructor(context: Context, set: AttributeSet?, style: Int, styleRes: Int) : super(context, set, style, styleRes) {

        LayoutInflater.from(context).inflate(R.layout.component_rating_bloc, this, true)

        orientation = VERTICAL
    }

}
