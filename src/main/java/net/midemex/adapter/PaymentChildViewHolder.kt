/*
 * Holds the views of one child payment row. They are looked up once when the row is inflated, so
 * PaymentAdapter's child bind can set text and visibility directly.
 */
package net.midemex.adapter

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder
import net.midemex.R

class PaymentChildViewHolder(itemView: View): ChildViewHolder(itemView) {
    var textPaymentChild: TextView = itemView.findViewById(R.id.textPaymentChild)
    var textInfoPaymentChild: TextView = itemView.findViewById(R.id.textInfoPaymentChild)
    var layoutChild: LinearLayout = itemView.findViewById(R.id.layoutChild)
}
