/*
 * Pairs a card action with an optional card, which defaults to null.
 */
package app.events

import com.dordario.clickdishes.models.payment.CreditCard

class CreditCardEvent(val card: CreditCard? = null, val action: CreditCardAction) {

    enum class CreditCardAction {
        ADD,
        SELECT,
        DELETE
    }
}
