/*
 * Shows ride categories as fixed-width cards in a RecyclerView and tracks which one is selected.
 * updateData fills the adapter's own list, and onBindViewHolder draws each card from it: name,
 * boarding time, either an estimated price or a five-coin price level, promotion text, icon and an
 * optional info button. Tapping a card calls setSelectedItem, which stores selectedIndex, calls
 * the click callback and rebinds every card so only the selected one is highlighted. The currency
 * symbol and taxi icon colour come from ConfigService settings.
 */
package net.midemex.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.Category
import net.midemex.service.ConfigService
import net.midemex.ui.main.MainActivity
import net.midemex.util.Utils

class CategoryAdapter(private val dataManager: DataManager, private val activity: MainActivity, private var width: Int, private val onClickListener: (View, Int) -> Unit) : RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    /**
     * Starts at -1, so no card matches it and every card is drawn dimmed until something is
     * selected.
     */
    private var selectedIndex: Int = -1

    /**
     * Overwritten on every bind, so it reflects only the category bound most recently, not the
     * selected one.
     */
    var isSetEstimative = false

    private var categories: ArrayList<Category> = ArrayList()

    private val configService: ConfigService =(activity.application as MvpApp).configService

    override fun onCreateViewHolder(layout: ViewGroup, viewType: Int): ViewHolder {
        val categoryView = LayoutInflater.from(layout.context)
                .inflate(R.layout.list_card_category, layout, false)
        return ViewHolder(categoryView, dataManager, activity)
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    /**
     * The holder bound most recently. setSelectedItem passes its itemView to the click callback.
     */
    private var holder: ViewHolder? = null

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        this.holder = holder
        val category = categories[position]
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // Every card gets the width given to the constructor, whatever its content.
        params.width = this.width
        holder.card.layoutParams = params

        holder.name?.text = category.name
        // Uses the category code as the view id of the name label.
        holder.name?.id = category.CdAtendimentoCategoria
        holder.boarding?.text = "${activity.resources.getString(R.string.board_on)} " + category.NrEmbarqueMinuto + " min"

        // The selected card is drawn fully opaque with a bordered background. Every other card
        // gets a plain white background at 30% alpha. Both branches set the background because
        // recycled cards keep earlier styling.
        if (position == selectedIndex) {
            holder.card.alpha = 1.0f

            holder.cardBackground.background = ContextCompat.getDrawable(activity, R.drawable.all_bordered)
        } else {
            holder.cardBackground.background = null
            holder.cardBackground.setBackgroundColor(Color.WHITE)
            holder.card.alpha = 0.3f
        }


        var moneyDefault = configService.getConfigWithName("moeda_padrao")

        if (moneyDefault == null) {
            // Uses "R$" when the "moeda_padrao" setting is absent.
            moneyDefault = "R$"
        }
        // Shows the estimated value only if it is neither "0,00" nor empty and StMostraValor is
        // "1". For example, "25,50" becomes "R$ 25,50 *" and hides the coin row. Otherwise the
        // coin row shows CdTipoValorNivel instead.
        if (category.VlEstimado != "0,00" && category.VlEstimado != "" && category.StMostraValor == "1") {
            holder.layoutPrice.visibility = View.GONE
            holder.categoryPrice.visibility = View.VISIBLE

            isSetEstimative = true

            holder.categoryPrice.text = "$moneyDefault ${category.VlEstimado} *"
        } else {
            isSetEstimative = false
            holder.categoryPrice.visibility = View.GONE
            holder.layoutPrice.visibility = View.VISIBLE

            val level = category.CdTipoValorNivel
            // toInt throws if CdTipoValorNivel is not a plain integer string.
            setPrice(holder, level.toInt())
            // Each coin shows "$" when the currency is "R$". Any other configured symbol is shown
            // unchanged.
            setPriceCoin(holder, if (moneyDefault == "R$") "$" else moneyDefault)

        }


        if (category.hasPromotion()) {
            holder.promotionText.visibility = View.VISIBLE
            holder.promotionText.text = category.clearPromotionPrice()
        } else {
            // Uses INVISIBLE rather than GONE, so the promotion text keeps its space and the cards
            // stay the same height.
            holder.promotionText.visibility = View.INVISIBLE
        }

        val image = category.DsImagemNome
        // Names containing "_off" are looked up as drawables by Utils. Other names go through the
        // fixed mapping below, and a name matching no branch leaves the icon from the card's
        // previous bind.
        if (image.contains("_off")) {
            val imageId: Int = Utils.getImageIdentifier(activity,image)
            holder.imageCard.setImageResource(imageId)
        } else {
            var path = "icon_taxi"

            val taxiColor = configService.getConfigWithName("cor_do_taxi")

            // Picks a coloured taxi drawable by name. For example, "red" gives "icon_taxi_red". A
            // null, empty or "yellow" setting keeps "icon_taxi".
            if (taxiColor != null && taxiColor != "yellow" && taxiColor != "") {
                path = "icon_taxi_$taxiColor"
            }

            when (image) {
                "moto_icon" -> holder.imageCard.setImageResource(R.drawable.icon_mototaxi)
                "ion-star" -> holder.imageCard.setImageResource(R.drawable.icon_taxi_black)
                "ion-model-s" -> {
                    val imageId = activity.resources.getIdentifier(path, "drawable", activity.packageName)
                    holder.imageCard.setImageResource(imageId)
                }
                "icon_taxi_delivery" -> holder.imageCard.setImageResource(R.drawable.icon_taxi_delivery)
                "icon_tow_truck" -> holder.imageCard.setImageResource(R.drawable.icon_tow_truck)
            }
        }

        if (category.DsCategoriaDescritivo != null && category.DsCategoriaDescritivo != "") {
            holder.layoutInform.visibility = View.VISIBLE
            holder.layoutInform.setOnClickListener {
                openDialogInform(category.DsCategoriaDescritivo)
            }
        } else {
            // The info button is hidden but keeps its space, and its old click listener is still
            // set on recycled cards.
            holder.layoutInform.visibility = View.INVISIBLE
        }

        holder.itemView.setOnClickListener {
            // Uses the position captured at bind time. This is correct because every change in
            // this adapter calls notifyDataSetChanged.
            setSelectedItem(position)
        }
    }

    /**
     * Fills a five-coin scale for the category's price level.
     */
    private fun setPrice(holder: ViewHolder, level: Int) {
        // Colours coins 1..level green. For example, level 3 colours coin1 to coin3, and a level
        // of 0 or below colours none. The others keep the card layout's grey, set first because a
        // recycled card may have been lit to a higher level.
        val unlit = Color.parseColor("#9E9E9E")
        listOf(holder.coin1, holder.coin2, holder.coin3, holder.coin4, holder.coin5).forEach { it?.setTextColor(unlit) }
        if (level >= 1)
            holder.coin1?.setTextColor(Color.GREEN)
        if (level >= 2)
            holder.coin2?.setTextColor(Color.GREEN)
        if (level >= 3)
            holder.coin3?.setTextColor(Color.GREEN)
        if (level >= 4)
            holder.coin4?.setTextColor(Color.GREEN)
        if (level == 5)
            holder.coin5?.setTextColor(Color.GREEN)
    }

    private fun setPriceCoin(holder: ViewHolder, value: String) {
        holder.coin1?.text = value
        holder.coin2?.text = value
        holder.coin3?.text = value
        holder.coin4?.text = value
        holder.coin5?.text = value
    }


    /**
     * Looks each child view up once by id. The views typed with ? may be absent from the layout,
     * and callers use safe calls on them.
     */
    class ViewHolder(itemView: View, val dataManager: DataManager, val activity: MainActivity) : RecyclerView.ViewHolder(itemView) {
        val name: TextView? = itemView.findViewById(R.id.category_name)
        val boarding: TextView? = itemView.findViewById(R.id.boarding_time)
        val coin1: TextView? = itemView.findViewById(R.id.coin1)
        val coin2: TextView? = itemView.findViewById(R.id.coin2)
        val coin3: TextView? = itemView.findViewById(R.id.coin3)
        val coin4: TextView? = itemView.findViewById(R.id.coin4)
        val coin5: TextView? = itemView.findViewById(R.id.coin5)
        val card: CardView = itemView.findViewById(R.id.cardCategory)
        var cardLayout: LinearLayout? = itemView.findViewById(R.id.cardLayout)
        var layoutPrice: LinearLayout = itemView.findViewById(R.id.category_layout_price)
        var categoryPrice: TextView = itemView.findViewById(R.id.category_price)
        var promotionText: TextView = itemView.findViewById(R.id.promotionText)
        var layoutInform: LinearLayout = itemView.findViewById(R.id.layoutInform)
        var cardBackground: LinearLayout = itemView.findViewById(R.id.cardBackground)

        var imageCard: ImageView = itemView.findViewById(R.id.imageCard)
    }

    /**
     * An index past the end selects the first card. For example, with 4 categories index 6 selects
     * 0. The callback still receives the original index.
     */
    fun setSelectedItem(index: Int) {
        if (index >= categories.size) {
            selectedIndex = 0
        } else {
            selectedIndex = index
        }

        holder?.let {
            onClickListener.invoke(it.itemView, index)
        }

        // Rebinds every card so the old highlight is removed and the new one is drawn.
        notifyDataSetChanged()
    }

    /**
     * Same selection rule as setSelectedItem, but it does not call the click callback.
     */
    fun setSelectedItemOnScroll(index: Int) {
        if (index >= categories.size) {
            selectedIndex = 0
        } else {
            selectedIndex = index
        }
        notifyDataSetChanged()
    }

    /**
     * Reads the list at selectedIndex, so a selection inside the current list must exist first.
     */
    fun getSelectedCategory(): Category {
        return categories[selectedIndex]
    }

    /**
     * Copies the items into the adapter's own list, so later changes to mCategories do not affect
     * it. selectedIndex is kept as it was.
     */
    fun updateData(mCategories: ArrayList<Category>) {
        categories.clear()
        categories.addAll(mCategories)
        notifyDataSetChanged()
    }

    /**
     * Shows the category description in a warning dialog with the attention title and one "Ok"
     * button. The empty strings and empty lambdas leave the other dialog options with no text or
     * action.
     */
    private fun openDialogInform(message: String) {
        val view = activity.layoutInflater.inflate(R.layout.form_text, null)
        val textViewFormul = view.findViewById<TextView>(R.id.textViewForm)

        Utils.textViewHtml(textViewFormul, message)

        Utils.showViewDialog(
                activity,
                activity.resources.getString(R.string.attention),
                "",
                R.drawable.ic_warning_black_24dp,
                view,
                "Ok",
                "",
                {},
                {}
        )
    }
}
