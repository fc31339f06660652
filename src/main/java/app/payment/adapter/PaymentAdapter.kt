/*
 * Shows payment cards in a RecyclerView: saved cards, an optional Google Pay entry when
 * hasGooglePlay is set, and a trailing footer, kept in CreditCardComparator order. addCards and
 * addCard build a new sorted list, diff it against the current collection with DiffUtil, then
 * replace the collection. selectCard and removeCard flip isDefault in place and notify single
 * rows. The current card is shared with AppSession.instance.currentCard.
 */
package app.payment.adapter

import androidx.recyclerview.widget.DiffUtil
import app.data.AppSession
import app.util.CreditCardComparator
import com.dordario.clickdishes.models.payment.CreditCard
import com.pedrogomez.renderers.RendererAdapter
import com.pedrogomez.renderers.RendererContent
import java.util.Collections

class PaymentAdapter(private var hasGooglePlay: Boolean = false) :
    RendererAdapter<Any>(PaymentRendererBuilder().rendererBuilder) {
    /**
     * Content with id 0, which PaymentRendererBuilder binds to AddCardRenderer; being a
     * RendererContent, it always matches itself across diffs.
     */
    private val footer = RendererContent<Void>(null, 0)

    init {
        val selectedCard = AppSession.instance.currentCard
        val cards = ArrayList<CreditCard>()
        // A Google Pay session card is left out here because addCards adds its own Google Pay
        // entry.
        if (selectedCard != null && !selectedCard.isGooglePay) {
            cards.add(selectedCard)
        }
        addCards(cards)
    }

    /**
     * The callback reads collection, so this must run before callers swap in newList.
     */
    private fun dispatchDiffUpdate(newList: List<Any>) {
        val diffCallback = object : DiffUtil.Callback() {
            override fun getOldListSize(): Int {
                return collection.size
            }

            override fun getNewListSize(): Int {
                return newList.size
            }

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val newItem = newList[newItemPosition]
                val oldItem = collection[oldItemPosition]
                if (newItem is RendererContent<*> && oldItem is RendererContent<*>) {
                    return true
                }
                return if (newItem is CreditCard && oldItem is CreditCard) {
                    newItem.id == oldItem.id
                } else false
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val newItem = newList[newItemPosition]
                val oldItem = collection[oldItemPosition]
                if (newItem is RendererContent<*> && oldItem is RendererContent<*>) {
                    return true
                }
                // DiffUtil calls this only after areItemsTheSame returned true, so both items
                // share a type and the casts hold. Only isDefault is compared, so other card field
                // changes do not rebind a row.
                val newCard = newItem as CreditCard
                val oldCard = oldItem as CreditCard
                return newCard.isDefault == oldCard.isDefault
            }
        }
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        diffResult.dispatchUpdatesTo(this)
    }

    fun addCards(elements: List<CreditCard>) {
        val selectedCard = AppSession.instance.currentCard
        val usingGooglePay = selectedCard != null && selectedCard.isGooglePay
        val newItems: MutableList<Any> = ArrayList()
        if (hasGooglePlay) {
            newItems.add(CreditCard.getGooglePay(usingGooglePay))
            // Every incoming card loses isDefault so none competes with the Google Pay entry. For
            // example, two cards become Google Pay, card, card, footer before sorting.
            if (usingGooglePay) {
                for (element in elements) {
                    element.isDefault = false
                }
            }
        }
        newItems.addAll(elements)
        newItems.add(footer)
        Collections.sort(newItems, CreditCardComparator())
        dispatchDiffUpdate(newItems)
        collection.clear()
        collection.addAll(newItems)
    }

    fun selectCard(card: CreditCard) {
        // The old default is cleared and redrawn first. Lookups use indexOf, so a card not equal
        // to a held item is not marked.
        val defaultCard = getDefaultCard()
        if (defaultCard != null) {
            val lastDefaultIndex = collection.indexOf(defaultCard)
            if (lastDefaultIndex != -1) {
                (collection[lastDefaultIndex] as CreditCard).isDefault = false
                notifyItemChanged(lastDefaultIndex)
            }
        }
        val cardIndex = collection.indexOf(card)
        if (cardIndex != -1) {
            (collection[cardIndex] as CreditCard).isDefault = true
            notifyItemChanged(cardIndex)
        }
    }

    /**
     * Returns the default credit card, or the first card if none is marked as default.
     */
    fun getDefaultCard(): CreditCard? {
        // The footer is skipped. With no default, the first card in sorted order is returned,
        // which can be the Google Pay entry.
        val creditCardList: MutableList<CreditCard> = ArrayList()
        for (item in collection) {
            if (item is CreditCard) {
                creditCardList.add(item)
            }
        }
        for (card in creditCardList) {
            if (card.isDefault) {
                return card
            }
        }
        return if (!creditCardList.isEmpty()) creditCardList[0] else null
    }

    fun hasCards(): Boolean {
        return !isEmpty
    }

    // Unselected Google Pay entries don't count as cards
    val isEmpty: Boolean
        get() {
            val creditCardList: MutableList<CreditCard> = ArrayList()
            for (item in collection) {
                if (item is CreditCard) {
                    creditCardList.add(item)
                }
            }
            if (creditCardList.isEmpty()) {
                return true
            }
            // For example, a Google Pay entry with isDefault false plus the footer reads as empty,
            // while adding any other card makes it non-empty.
            for (card in creditCardList) {
                if (!card.isGooglePay || card.isDefault) {
                    return false
                }
            }
            return true
        }

    fun removeCard(card: CreditCard) {
        remove(card)
        // Once the default is gone, getDefaultCard falls back to the first remaining card. That
        // card is selected and stored in the session, or null is stored when none remain.
        if (card.isDefault) {
            val newCard = getDefaultCard()
            if (newCard != null) {
                selectCard(newCard)
            }
            AppSession.instance.currentCard = newCard
        }
    }

    fun addCard(card: CreditCard) {
        // Works on a copy so the diff still compares against the old collection.
        val newItems: MutableList<Any> = ArrayList(collection)
        newItems.add(card)
        Collections.sort(newItems, CreditCardComparator())
        dispatchDiffUpdate(newItems)
        collection.clear()
        collection.addAll(newItems)
    }

    companion object
}
