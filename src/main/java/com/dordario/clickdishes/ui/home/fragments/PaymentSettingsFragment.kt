/*
 * Shows the customer's saved payment cards in a swipeable list, with a preview panel for the
 * default card, and lets the user add, select and delete cards. Cards are fetched for
 * AppSession.customer and fed into PaymentAdapter, and the adapter's default card is copied into
 * AppSession.cardManager and into the preview. Card selections and add requests arrive as
 * CreditCardEvent posts on the Otto bus, which this fragment joins in onCreate and leaves in
 * onDestroy. The serviceType argument switches on a paying mode that changes the main button's
 * label and action and shows the add menu item.
 */
package com.dordario.clickdishes.ui.home.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.clickdishescn.clickdishes.R
import app.analytics.AnalyticsTracker
import app.constants.Timeouts
import app.data.AppSession
import app.events.BusProvider
import app.events.CreditCardEvent
import com.dordario.clickdishes.models.payment.CreditCard
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.service.UserService
import com.dordario.clickdishes.ui.orders.AddCardActivity
import app.payment.adapter.PaymentAdapter
import com.dordario.clickdishes.ui.shared.BaseFragment
import app.util.SwipeForegroundCallback
import com.google.android.material.snackbar.Snackbar
import com.squareup.otto.Subscribe

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_payment_settings.*

class PaymentSettingsFragment : BaseFragment() {

    // Created in initAdapter from onViewCreated, so anything that touches it before the view
    // exists fails as an uninitialised lateinit.
    private lateinit var adapter: PaymentAdapter
    // Read from the arguments in onCreate; only the value 1 counts as paying mode in isPaying.
    private var serviceType = 0

    companion object {

        /**
         * Stores serviceType under the same key that onCreate reads back, so the value survives
         * when the system recreates the fragment.
         */
        fun newInstance(serviceType: Int): PaymentSettingsFragment {
            val fragment = PaymentSettingsFragment()
            val bundle = Bundle()
            bundle.putInt("ARG_SERVICE_TYPE", serviceType)
            fragment.arguments = bundle
            return fragment
        }
    }

    private class DeleteCardObserver(showProgress: Boolean) : NetworkObserver<Unit>(showProgress)

    private class MakeDefaultObserver(showProgress: Boolean) : NetworkObserver<Unit>(showProgress)

    // Called on first view creation and again after AddCardActivity returns RESULT_OK;
    // showProgress controls whether the observer uses progress_bar.
    private fun loadCards(showProgress: Boolean) {
        val customer = AppSession.customer
        UserService.create().listOfCards(customer.id)
                .timeout(10L, Timeouts.timeUnit)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetworkObserver<Array<CreditCard>>(showProgress, progressBarView = progress_bar) {
                    override fun onSuccess(response: Array<CreditCard>) {
                        // The response can arrive after the fragment is detached, when the
                        // synthetic view lookups and getString would no longer work.
                        if (!isAdded) return
                        adapter.addCards(listOf(*response))
                        updateEmptyView()
                        // Keeps the session's default card in step with whatever the freshly
                        // loaded list marks as default, including null when there is none.
                        AppSession.cardManager.setDefaultCard(adapter.getDefaultCard())
                    }

                    override fun onComplete() {
                        if (!isAdded) return
                        updateTitle()
                    }
                })

    }

    private fun initAdapter() {
        list.layoutManager = LinearLayoutManager(context)
        adapter = PaymentAdapter(false)
        list.adapter = adapter
        val callback = object : SwipeForegroundCallback() {
            // Removes the card only from the adapter; the server call waits until the snackbar is
            // dismissed without undo.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // adapterPosition indexes the adapter's collection directly, so the swiped row
                // must hold a CreditCard; getMovementFlags below guarantees that by disabling
                // swipe on any other item.
                val card = adapter.collection[viewHolder.adapterPosition] as CreditCard
                adapter.removeCard(card)
                showDeleteSnackbar(card)
                updateEmptyView()
            }

            // Google Pay cards can't be swiped away
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                val card = adapter.collection[viewHolder.adapterPosition] as? CreditCard
                // Returning 0 disables swipe for this row, so items that aren't cards can never
                // reach onSwiped.
                if (card == null) return 0
                if(card.isGooglePay) return 0
                return super.getMovementFlags(recyclerView, viewHolder)
            }
        }
        ItemTouchHelper(callback).attachToRecyclerView(list)
    }

    private fun isPaying(): Boolean {
        return serviceType == 1
    }

    // In paying mode with at least one card the button acts as "done" and closes the screen;
    // otherwise it opens the add-card screen, matching the label set in updateTitle.
    private fun selectCardOnClick() {
        if (isPaying() && adapter.hasCards()) {
            activity?.finish()
        } else {
            startAddCardActivity()
        }
    }

    private fun showAddCard() {
        preview_card.visibility = View.INVISIBLE
        add_card.visibility = View.VISIBLE
        card_frame.setBackgroundResource(R.color.grey_mid)
    }

    private fun showDefaultCard() {
        // Does nothing when the adapter reports no default card, leaving the preview as it was.
        val card = adapter.getDefaultCard() ?: return
        preview_card.visibility = View.VISIBLE
        add_card.visibility = View.INVISIBLE
        card_number.text = card.getCardNumber(requireContext())
        val drawable = card.getDrawable()
        if (drawable != null) card_brand.setImageResource(drawable)
        // Google Pay cards get the white gradient background; every other card gets the standard
        // gradient.
        if(card.isGooglePay) card_frame.setBackgroundResource(R.drawable.card_background_gradient_white)
        else card_frame.setBackgroundResource(R.drawable.card_background_gradient)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            serviceType = it.getInt("ARG_SERVICE_TYPE")
        }
        BusProvider.bus.register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_payment_settings, container, false)
        // Needed so onCreateOptionsMenu is called and the add item can be shown in paying mode.
        this.setHasOptionsMenu(true)
        return view
    }

    @Subscribe
    fun creditCardEvent(event: CreditCardEvent) {
        // ADD opens the add-card screen whether or not the event carries a card; SELECT is ignored
        // when the card is null.
        if (event.action == CreditCardEvent.CreditCardAction.ADD) startAddCardActivity()
        val card = event.card ?: return
        if (event.action == CreditCardEvent.CreditCardAction.SELECT) makeCardDefault(card)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        select_card.setOnClickListener { selectCardOnClick() }
        // Tapping the preview only opens the add-card screen while the list is empty, when the
        // preview shows the add prompt.
        card.setOnClickListener { if (adapter.isEmpty) startAddCardActivity() }
        // Posted so the card has been laid out and has a real height; for example, a 200 px card
        // gets an 11 px corner radius.
        card.post {
            card.radius = card.height * 0.055f
        }
        initAdapter()
        updateEmptyView()
        loadCards(true)
        updateTitle()
    }

    private fun makeCardDefault(card: CreditCard) {
        selectCard(card)
        // Google Pay cards are selected locally and in the session but never sent to the server as
        // the default.
        if(card.isGooglePay) return
        UserService.create().makeDefault(AppSession.customer.id, card.id)
                .timeout(10L, Timeouts.timeUnit)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(MakeDefaultObserver(false))
    }

    private fun selectCard(card: CreditCard) {
        adapter.selectCard(card)
        AppSession.cardManager.setDefaultCard(card)
        showDefaultCard()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.payment_menu, menu)
        val item = menu.findItem(R.id.menu_add)
        item.isVisible = isPaying()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_add -> {
                startAddCardActivity()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun startAddCardActivity() {
        val intent = Intent(context, AddCardActivity::class.java)
        intent.putExtra("EXTRA_REQUEST_CODE", serviceType)
        // Passes the number of items currently in the adapter to AddCardActivity.
        intent.putExtra("EXTRA_CURRENT_CARD_NUMBER", adapter.collection.size)
        // Request code 233 is the one onActivityResult checks before reloading the cards.
        startActivityForResult(intent, 233)
        activity?.overridePendingTransition(R.anim.activity_in, R.anim.activity_out)
    }

    private fun updateEmptyView() {
        if (adapter.isEmpty) showAddCard() else showDefaultCard()
    }

    private fun updateTitle() {
        if (isPaying() && adapter.hasCards()) {
            select_card.text = getString(R.string.done)
        } else {
            select_card.text = getString(R.string.add_a_card)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 233 && resultCode == Activity.RESULT_OK) loadCards(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        BusProvider.bus.unregister(this)
    }

    // Requires a view; if the view is already gone, the snackbar is not shown, so neither
    // deleteCard nor undoDelete runs and the card stays removed only from the adapter.
    private fun showDeleteSnackbar(card: CreditCard) {
        val view = view ?: return
        Snackbar.make(view, getString(R.string.card_deleted), Snackbar.LENGTH_LONG).run {
            addCallback(object : Snackbar.Callback() {
                // The card is only deleted on the server once the snackbar goes away without an undo
                override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
                    // Tapping the action dismisses the snackbar with DISMISS_EVENT_ACTION; a
                    // timeout, swipe or replacement gives another event and commits the delete.
                    if (event == Snackbar.Callback.DISMISS_EVENT_ACTION) {
                        undoDelete(card)
                    } else {
                        deleteCard(card)
                    }
                }
            })
            // The empty action exists only to show the undo button; the work is done in
            // onDismissed.
            setAction(getString(R.string.undo)) {}
            show()
        }
    }

    private fun deleteCard(card: CreditCard) {
        val customer = AppSession.customer
        AnalyticsTracker.trackAppOpen()
        // Dismissal can happen after the fragment is detached, when the view updates would fail.
        if (isAdded) updateEmptyView()
        // The swiped card is gone from the list, so the session must not keep pointing at it as
        // the default.
        if (card.isDefault) AppSession.cardManager.setDefaultCard(null)
        UserService.create().deleteCard(customer.id, card.dataKey)
                .timeout(10L, Timeouts.timeUnit)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(DeleteCardObserver(false))
    }

    private fun undoDelete(card: CreditCard) {
        // Reverses deleteCard's clearing of the session default when the restored card was the
        // default.
        if (card.isDefault) AppSession.cardManager.setDefaultCard(card)
        adapter.addCard(card)
        updateEmptyView()
    }
}
