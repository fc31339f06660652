package app.util

import com.dordario.clickdishes.models.payment.CreditCard
import com.pedrogomez.renderers.RendererContent

/**
 * Order: Google Pay cards, then the default card, then other cards by descending id. Items of type
 * RendererContent go last.
 */
class CreditCardComparator: Comparator<Any?> {

    override fun compare(o1: Any?, o2: Any?): Int {

        // If both are CreditCard
        if (o1 is CreditCard && o2 is CreditCard) {

            if (o1.isGooglePay)
                return -1
            if (o2.isGooglePay)
                return 1

            // If credit card 1 is default return -1
            if (o1.isDefault) {
                return -1
            } else if (o2.isDefault) {
                return 1
            }

            return o2.id.compareTo(o1.id)
        }

        // Other items always stay at the end of the list
        if (o2 is RendererContent<*>)
            return -1

        if (o1 is RendererContent<*>)
            return 1

        return 0
    }
}
