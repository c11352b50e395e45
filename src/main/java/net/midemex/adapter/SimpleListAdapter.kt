/*
 * Shows a list of FormAuthorization items as rows of a list view. Each row shows the item's list
 * text and, when its stSaldo flag is 1, the vlSaldo amount. That amount is coloured red when
 * negative and blue otherwise. The list position also serves as the item id.
 */
package net.midemex.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import net.midemex.R
import net.midemex.model.FormAuthorization

class SimpleListAdapter(private val context: Context, private val dataSource: ArrayList<FormAuthorization>) : BaseAdapter() {

    private val inflater: LayoutInflater
            = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int = dataSource.size

    override fun getItem(position: Int): Any = dataSource[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Each call inflates a new row from the layout instead of reusing convertView.
        val rowView = inflater.inflate(R.layout.adapter_simple_list, parent, false)

        val textView = rowView.findViewById(R.id.listText) as TextView
        val amountView = rowView.findViewById(R.id.listAmount) as TextView

        val item = dataSource[position]

        textView.text = item.dsPessoaCampoLista

        // Only stSaldo equal to 1 shows the amount; any other value sets GONE, so the amount view
        // takes no space in the row.
        if(item.stSaldo == 1) {
            amountView.visibility = View.VISIBLE
            amountView.text = item.vlSaldo
            // Strip separators so the sign of the formatted amount can be read as an integer
            val amount = item.vlSaldo.replace(",", "").replace(".", "").toInt()
            // For "-1.234,56" the stripped string is "-123456", which is below zero, so the text
            // is red; "0,00" becomes 0 and is blue; any character other than digits and a leading
            // sign makes toInt throw.
            if(amount < 0) {
                amountView.setTextColor(ContextCompat.getColor(context, R.color.red))
            } else {
                amountView.setTextColor(ContextCompat.getColor(context, R.color.blue))
            }
        } else {
            amountView.visibility = View.GONE
        }

        return rowView
    }

}
