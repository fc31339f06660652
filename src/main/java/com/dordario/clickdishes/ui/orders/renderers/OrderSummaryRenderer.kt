package com.dordario.clickdishes.ui.orders.renderers

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.util.CurrencyUtil
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.ui.orders.DeliverySelectActivity
import com.dordario.clickdishes.ui.orders.dialog.PromoDialog
import com.dordario.clickdishes.ui.orders.dialog.TipDialog
import com.dordario.clickdishes.ui.shared.BaseActivity
import com.pedrogomez.renderers.Renderer

/**
 * The order's totals row. While the order is a draft it also opens the tip, promo code and
 * delivery choices, and its total adds the tip chosen here, which is sent with the order; a sent
 * order's total already holds its tip.
 */
class OrderSummaryRenderer : Renderer<OrderModel>() {

    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View =
        inflater.inflate(R.layout.item_order_summary, parent, false)

    override fun hookListeners(rootView: View?) {
        rootView ?: return
        rootView.findViewById<View>(R.id.summary_tip).setOnClickListener {
            val order = content
            TipDialog(context, order.tipAmount ?: 0f).apply {
                dialog.setOnDismissListener { order.tipAmount = getTip(); render(null) }
                show()
            }
        }
        rootView.findViewById<View>(R.id.summary_promo).setOnClickListener {
            PromoDialog(context).apply {
                dialog.setOnDismissListener { (context as? BaseActivity)?.onCurrentOrderUpdate() }
                show()
            }
        }
        rootView.findViewById<View>(R.id.summary_delivery).setOnClickListener {
            context.startActivity(Intent(context, DeliverySelectActivity::class.java).putExtra("EXTRA_RESTAURANT_ID", content.restaurantId))
        }
    }

    override fun render(payloads: MutableList<Any>?) {
        val order = content
        val tip = order.tipAmount?.takeIf { order.isDraft } ?: 0f
        val controls = if (order.isDraft) View.VISIBLE else View.GONE
        rootView.findViewById<TextView>(R.id.summary_tip).apply {
            visibility = controls
            text = context.getString(R.string.summary_tip, CurrencyUtil.formatCurrency(tip, order.currency))
        }
        rootView.findViewById<View>(R.id.summary_promo).visibility = if (order.isDraft && order.promoCodeId == null) View.VISIBLE else View.GONE
        rootView.findViewById<TextView>(R.id.summary_delivery).apply {
            visibility = controls
            text = order.deliveryId?.let { context.getString(R.string.summary_delivery_chosen, it) } ?: context.getString(R.string.summary_delivery)
        }
        rootView.findViewById<TextView>(R.id.summary_tax).text =
            context.getString(R.string.summary_tax, CurrencyUtil.formatCurrency(order.getTaxAmount() ?: 0.0, order.currency))
        rootView.findViewById<TextView>(R.id.summary_total).text =
            context.getString(R.string.summary_total, CurrencyUtil.formatCurrency((order.totalCost ?: 0.0) + tip, order.currency))
    }
}
