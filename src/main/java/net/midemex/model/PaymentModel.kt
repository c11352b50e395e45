package net.midemex.model

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

/*
  ==========================================
  Classe do modelo de grupo da lista de formas de pagamento
  ==========================================
 */

/**
 * A header ("pay on app" / "pay on taxi"), a group (an agency with its methods as items) or one
 * method (an item, with method set).
 */
class PaymentModel(title: String, items: List<PaymentModel>) : ExpandableGroup<PaymentModel>(title, items) {
    lateinit var method: PaymentMethod
    var hasChild: Boolean = false
    var type: String? = null
    var isHeader: Boolean = false
}
