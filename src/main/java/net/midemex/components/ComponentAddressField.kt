/*
 * A vertical LinearLayout that inflates one address row and, in setField, sets it up by
 * AddressType: coloured marker, hint, icon, action text and the dots' margins. Taps on the text
 * field call funcEdit with the address and this view. For DESTINY and POINTS, taps on the action
 * button call funcAction. Until setField runs, no click listeners are attached. The other methods
 * adjust the row afterwards.
 */
package net.midemex.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import net.midemex.R
import net.midemex.model.AddressModel

class ComponentAddressField : LinearLayout {

    /**
     * Defaults hold until setField replaces both.
     */
    var type: AddressType = AddressType.INITIAL
    var address: AddressModel = AddressModel("")

    constructor(context: Context) : this(context, null)
    constructor(context: Context, set: AttributeSet?) : this(context, set, 0)
    /**
     * Inflating with attachToRoot true makes the layout's views children of this component, so
     * findViewById on this finds them; the shorter constructors delegate here.
     */
    constructor(context: Context, set: AttributeSet?, style: Int) : super(context, set, style) {

        LayoutInflater.from(context).inflate(R.layout.component_address_field, this, true)

        orientation = VERTICAL
    }
    /**
     * Repeats the same inflation so this constructor builds the same children.
     */
    constructor(context: Context, set: AttributeSet?, style: Int, styleRes: Int) : super(context, set, style, styleRes) {

        LayoutInflater.from(context).inflate(R.layout.component_address_field, this, true)

        orientation = VERTICAL
    }

    fun setField(type: AddressType, address: AddressModel, funcEdit: (AddressModel, ComponentAddressField) -> Unit, funcAction: (ComponentAddressField) -> Unit) {

        this.type = type
        this.address = address

        (findViewById<View>(R.id.address_color_green)).visibility = View.INVISIBLE
        (findViewById<View>(R.id.address_color_red)) .visibility = View.INVISIBLE

        // The dots' params are read once, changed per type and assigned back at the end; assigning
        // them back is what applies the new margins, and POINTS leaves the margins untouched.
        var params = findViewById<ImageView>(R.id.address_dots).layoutParams as FrameLayout.LayoutParams

        //Default configurations
        when(type) {
            AddressType.INITIAL -> {
                // INITIAL hides the action and sets no listener on it, so funcAction is never
                // called for this type.
                findViewById<TextView>(R.id.address_action).visibility = View.INVISIBLE
                (findViewById<View>(R.id.address_color_green)) .visibility = View.VISIBLE

                findViewById<EditText>(R.id.address_field).hint = resources.getString(R.string.initial_address)
                findViewById<ImageView>(R.id.address_icon).setImageResource(R.drawable.icon_marker_position)

                // Margins are raw pixels: 20 on top for INITIAL, and 20 at the bottom for DESTINY.
                params.setMargins(0, 20, 0, 0)
            }
            AddressType.DESTINY -> {
                (findViewById<View>(R.id.address_color_red)).visibility = View.VISIBLE

                findViewById<TextView>(R.id.address_action).text = "+"
                findViewById<EditText>(R.id.address_field).hint = resources.getString(R.string.where_going)
                findViewById<TextView>(R.id.address_action).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.address_icon).setImageResource(R.drawable.icon_marker_position)

                params.setMargins(0, 0, 0, 20)
                // Passing this lets the caller tell which field's action was tapped.
                findViewById<TextView>(R.id.address_action).setOnClickListener{ funcAction(this) }
            }
            AddressType.POINTS -> {
                findViewById<EditText>(R.id.address_field).hint = resources.getString(R.string.add_stop)
                findViewById<TextView>(R.id.address_action).text = "x"
                findViewById<TextView>(R.id.address_action).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.address_icon).setImageResource(R.drawable.icon_marker_dot)
                findViewById<TextView>(R.id.address_action).setOnClickListener{ funcAction(this) }
            }
        }

        setAddressName(address.completeAddress)

        // The lambda uses the address parameter, so funcEdit keeps getting that object even after
        // setAddressName changes the text.
        findViewById<EditText>(R.id.address_field).setOnClickListener{ funcEdit(address, this) }
        findViewById<ImageView>(R.id.address_dots).layoutParams = params
    }

    /**
     * INVISIBLE keeps the action's space in the layout.
     */
    fun hideAction() {
        this.findViewById<TextView>(R.id.address_action).visibility = View.INVISIBLE
    }

    fun setAddressName(name: String) {
        findViewById<EditText>(R.id.address_field).setText(name)
    }

    /**
     * Replaces the action's text and listener, so a DESTINY "+" becomes "x" with a new callback;
     * visibility is unchanged, so a hidden action stays hidden.
     */
    fun setLastField(func: (ComponentAddressField) -> Unit) {
        findViewById<TextView>(R.id.address_action).text = "x"
        findViewById<TextView>(R.id.address_action).setOnClickListener{ func(this) }
    }

    /**
     * Without focus, a grey colour resource replaces the bordered drawable as the background.
     */
    fun setFieldSelected(hasFocus: Boolean) {
        if(hasFocus) {
            findViewById<EditText>(R.id.address_field).setBackgroundResource(R.drawable.field_all_bordered)
        } else {
            findViewById<EditText>(R.id.address_field).setBackgroundResource(R.color.quantum_grey200)
        }
    }

}
