/*
 * A Renderers-library row that reuses the card row layout as the add-card entry. render sets its
 * label and hides the selection mark. A click posts a CreditCardEvent with no card and the ADD
 * action on the app bus.
 */
package app.payment.renderer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.events.BusProvider
import app.events.CreditCardEvent
import com.clickdishescn.clickdishes.R
import com.pedrogomez.renderers.Renderer
import com.pedrogomez.renderers.RendererContent

/**
 * The footer row of the card list: tapping it asks PaymentSettingsFragment to add a card.
 */
class AddCardRenderer : Renderer<RendererContent<*>>() {
    /**
     * attachToRoot is false because the adapter adds the view to the list itself.
     */
    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View =
        inflater.inflate(R.layout.list_item_card, parent, false)

    override fun hookListeners(rootView: View?) {
        rootView?.setOnClickListener { BusProvider.bus.post(CreditCardEvent(null, CreditCardEvent.CreditCardAction.ADD)) }
    }

    override fun render(payloads: MutableList<Any>?) {
        rootView.findViewById<TextView>(R.id.description).setText(R.string.add_a_card)
        rootView.findViewById<View>(R.id.selected).visibility = View.GONE
    }
}
