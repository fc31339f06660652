/*
 * Draws one card row and reports taps on it. render colours the icon and description with
 * colorPrimary for the default card and grey_dark otherwise, and shows the selected mark only for
 * the default card. A tap posts a SELECT CreditCardEvent for the bound card on the bus.
 */
package app.payment.renderer

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.events.BusProvider
import app.events.CreditCardEvent
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.payment.CreditCard
import com.pedrogomez.renderers.Renderer

class CreditCardRenderer : Renderer<CreditCard>() {
    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View {
        return inflater.inflate(R.layout.list_item_card, parent, false)
    }

    override fun hookListeners(rootView: View?) {
        // content is read at click time, so a recycled view posts whichever card is bound to it
        // then.
        rootView?.setOnClickListener { BusProvider.bus.post(CreditCardEvent(content, CreditCardEvent.CreditCardAction.SELECT)) }
    }

    override fun render(payloads: List<Any?>?) {
        val context = context ?: return
        val tintColor = if (content.isDefault) {
            ContextCompat.getColor(context, R.color.colorPrimary)
        } else {
            ContextCompat.getColor(context, R.color.grey_dark)
        }
        val templateId = content.templateDrawable
        if (templateId != null) {
            val icon: ImageView = rootView.findViewById(R.id.icon)
            icon.setImageResource(templateId)
        }
        if (!content.isGooglePay && !content.isJCB) {
            val icon: ImageView = rootView.findViewById(R.id.icon)
            // mutate gives this icon its own drawable state, so the filter does not tint other
            // views that use the same resource. Google Pay and JCB icons keep their own colours.
            icon.drawable.mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP)
        }
        val description: TextView = rootView.findViewById(R.id.description)
        description.text = content.getDescription(context)
        rootView.findViewById<TextView>(R.id.description).setTextColor(tintColor)
        val selected: ImageView = rootView.findViewById(R.id.selected)
        selected.visibility = if (content.isDefault) View.VISIBLE else View.GONE
    }
}
