/*
 * Binds an expandable list of PaymentModel groups. Each group row is one of three kinds: a section
 * header, a single payment method that acts as a tappable row, or a group whose methods appear as
 * child rows when it expands. Rows are recycled, so each bind resets the visibility and click
 * listeners it may change. firstHeader carries state across group binds and controls the top
 * border on headers.
 */
package net.midemex.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import net.midemex.R
import net.midemex.model.PaymentMethod
import net.midemex.model.PaymentModel

class PaymentAdapter(private val context: Context, list: List<PaymentModel>, private val onClickListener: (PaymentMethod) -> Unit) : ExpandableRecyclerViewAdapter<PaymentParentViewHolder, PaymentChildViewHolder>(list) {

    /**
     * This is cleared after the first header is bound and is never set back here. Every later
     * header bind gets the top border, including a rebind of that first header after scrolling.
     */
    var firstHeader = true
    private val mInflater: LayoutInflater = LayoutInflater.from(context)

    override fun onCreateGroupViewHolder(parent: ViewGroup?, viewType: Int): PaymentParentViewHolder {
        val view = mInflater.inflate(R.layout.list_item_payment_parent, parent, false)
        return PaymentParentViewHolder(view)
    }

    override fun onCreateChildViewHolder(parent: ViewGroup?, viewType: Int): PaymentChildViewHolder {
        val view = mInflater.inflate(R.layout.list_item_payment_child, parent, false)
        return PaymentChildViewHolder(view)
    }

    override fun onBindChildViewHolder(holder: PaymentChildViewHolder, flatPosition: Int, group: ExpandableGroup<*>?, childIndex: Int) {
        // The cast needs every group passed to the constructor to be a PaymentModel. childIndex
        // picks the method within that group's items.
        val model = group as PaymentModel
        val paymentMethod = model.items[childIndex].method

        holder.textPaymentChild.text = paymentMethod.dsFormaPagamento

        // A null observation and an empty observation both hide the info line.
        if(paymentMethod.dsFormaPagamentoObs != null && paymentMethod.dsFormaPagamentoObs != "") {
            holder.textInfoPaymentChild.visibility = View.VISIBLE
            holder.textInfoPaymentChild.text = paymentMethod.dsFormaPagamentoObs
        } else {
            // A recycled row may still show the previous method's observation.
            holder.textInfoPaymentChild.visibility = View.GONE
        }

        holder.itemView.setOnClickListener {
            onClickListener(paymentMethod)
        }
    }

    override fun onBindGroupViewHolder(holder: PaymentParentViewHolder, flatPosition: Int, group: ExpandableGroup<*>?) {
        val model = group as PaymentModel

        holder.textPaymentParent.text = model.title
        // Shown again below only for a method with a hint or an observation; a recycled row may
        // still show the previous one's.
        holder.textInfoPaymentParent.visibility = View.GONE
        var paymentMethod: PaymentMethod? = null
        // Only a non-header group whose first method is flagged isChild reaches this branch. It
        // shows just the icon and hands the click back to GroupViewHolder's expand and collapse
        // handling, which a recycled row may have lost to a method's or a header's listener.
        if(!model.isHeader && model.items.size > 0 && model.items[0].method.isChild) {
            holder.itemView.setOnClickListener(holder)
            holder.imagePaymentIcon.visibility = View.VISIBLE
            paymentMethod = model.items[0].method
            val iconName = paymentMethod.imageClass
            // getIdentifier looks up a drawable by the method's imageClass name at runtime and
            // returns 0 when no drawable has that name.
            val resourceId = context.resources.getIdentifier(
                iconName,
                "drawable", context.packageName
            )
            holder.imagePaymentIcon.visibility = View.VISIBLE
            holder.imagePaymentIcon.setImageResource(resourceId)
        } else {
            // Headers and single-method rows hide the arrow here. Only the card-registration case
            // below shows it again.
            holder.imagePaymentParent.visibility = View.INVISIBLE

            if(model.isHeader) {
                // Headers consume clicks without doing anything
                holder.itemView.setOnClickListener { }

                // setPadding takes pixels, so headers get the same raw spacing on every screen
                // density.
                holder.layoutParent.setPadding(22, 22, 16, 16)

                if(!firstHeader) {
                    holder.layoutParent.setBackgroundResource(R.drawable.border_top)
                }

                firstHeader = false

                holder.imagePaymentIcon.visibility = View.INVISIBLE
            } else if (model.items.size > 0) {
                // A group with exactly one method at items[0] binds like a method row. Tapping it
                // reports that method and does not expand the group.
                paymentMethod = model.items[0].method

                holder.itemView.setOnClickListener {
                    onClickListener(paymentMethod)
                }

                val iconName = paymentMethod.imageClass
                val resourceId = context.resources.getIdentifier(
                    iconName,
                    "drawable", context.packageName
                )
                holder.imagePaymentIcon.visibility = View.VISIBLE
                holder.imagePaymentIcon.setImageResource(resourceId)

                // This hint applies only to method code 9 when stCartaoCreditoAPP is not "1" and
                // the method has no observation. For example, code 9 with flag "0" and a null
                // observation shows "register a card" and the arrow. Code 9 with flag "0" and an
                // observation shows only the observation, through the next branch.
                if(paymentMethod.cdFormaPagamento == 9
                    && paymentMethod.stCartaoCreditoAPP != "1"
                    && (paymentMethod.dsFormaPagamentoObs == null || paymentMethod.dsFormaPagamentoObs == "")) {

                    holder.textInfoPaymentParent.visibility = View.VISIBLE
                    holder.textInfoPaymentParent.text = context.resources.getString(R.string.register_a_card)

                    holder.imagePaymentParent.visibility = View.VISIBLE
                    holder.imagePaymentParent.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp)
                } else if(paymentMethod.dsFormaPagamentoObs != null && paymentMethod.dsFormaPagamentoObs != "") {
                    holder.textInfoPaymentParent.visibility = View.VISIBLE
                    holder.textInfoPaymentParent.text = paymentMethod.dsFormaPagamentoObs
                }
            }
        }
    }
}
