/*
 * Holds the views of one group row in the payment list. GroupViewHolder is its base, and its click
 * handling expands and collapses the group. PaymentAdapter restores that handling by passing the
 * holder itself as the click listener.
 */
package net.midemex.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder
import net.midemex.R

class PaymentParentViewHolder(itemView: View): GroupViewHolder(itemView) {
    var textPaymentParent: TextView = itemView.findViewById(R.id.textPaymentParent)
    var textInfoPaymentParent: TextView = itemView.findViewById(R.id.textInfoPaymentParent)
    var imagePaymentParent: ImageView = itemView.findViewById(R.id.imagePaymentParent)
    var imagePaymentIcon: ImageView = itemView.findViewById(R.id.imagePaymentIcon)
    var layoutParent: LinearLayout = itemView.findViewById(R.id.layoutParent)
}
