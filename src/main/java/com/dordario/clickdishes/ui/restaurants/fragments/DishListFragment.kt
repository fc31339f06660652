/*
 * Shows one dish category as a vertical list, with an optional description header followed by the
 * category's dishes. newInstance packs the category and the preview flag into the fragment
 * arguments. onCreate reads them back and registers with the event bus, and onViewCreated builds a
 * renderer adapter that picks a renderer by item class. While registered, each OrderDishEvent
 * redraws the matching row; onDestroy ends the registration.
 */
package com.dordario.clickdishes.ui.restaurants.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import app.events.BusProvider
import app.events.OrderDishEvent
import com.dordario.clickdishes.models.order.DishCategory
import com.dordario.clickdishes.models.order.OrderDish
import com.dordario.clickdishes.ui.restaurants.renderers.MenuHeaderRenderer
import com.dordario.clickdishes.ui.restaurants.renderers.OrderDishRenderer
import com.dordario.clickdishes.ui.shared.BaseFragment
import com.clickdishescn.clickdishes.R
import com.pedrogomez.renderers.RendererAdapter
import com.pedrogomez.renderers.RendererBuilder
import com.squareup.otto.Subscribe
import kotlinx.android.synthetic.main.fragment_dish_list.*

class DishListFragment : BaseFragment() {

    // These are read from the arguments in onCreate and used when the view is built in
    // onViewCreated.
    private var category: DishCategory? = null
    private var isPreview: Boolean = false

    // This stays null until onViewCreated, so events that arrive earlier are ignored by the ?.let
    // in the handler.
    private var adapter: RendererAdapter<Any>? = null

    // Dividers are added only when a context is attached and the drawable resolves. It touches
    // list, so it has to run after the view exists.
    private fun addItemDecorator() {
        context?.let {
            val dividerItemDecoration = DividerItemDecoration(it, DividerItemDecoration.VERTICAL)
            ContextCompat.getDrawable(it, R.drawable.divider)?.let {
                dividerItemDecoration.setDrawable(it)
                list.addItemDecoration(dividerItemDecoration)
            }
        }
    }

    override fun onDestroy() {
        // Unregistering here pairs with registering in onCreate, so the fragment gets events for
        // its whole lifetime, across view rebuilds.
        BusProvider.bus.unregister(this)
        super.onDestroy()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dish_list, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments are expected to come from newInstance; without them the !! throws.
        category = arguments!!.getSerializable(ARG_DISH_ITEMS) as DishCategory
        isPreview = arguments!!.getBoolean(ARG_IS_PREVIEW)
        setHasOptionsMenu(true)

        BusProvider.bus.register(this)
    }

    @Subscribe
    fun onDishUpdatedEvent(event: OrderDishEvent) {
        adapter?.let {
            // The index comes from the adapter's own items, so a description header at position 0
            // is counted. The result is -1 when this page does not hold the dish.
            val index = it.indexOf(event.dish)

            if (index != -1) {
                adapter?.notifyItemChanged(index)
            }

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        list.layoutManager = LinearLayoutManager(context)
        addItemDecorator()

        // String items, the description, go to MenuHeaderRenderer and OrderDish items go to
        // OrderDishRenderer with the preview flag.
        adapter = RendererBuilder.create<Any>()
                .bind(String::class.java, MenuHeaderRenderer())
                .bind(OrderDish::class.java, OrderDishRenderer(isPreview))
                .build()
        list.adapter = adapter

        // The description is added only when it is non-blank, and it goes in first so it becomes
        // the top row.
        if (category != null && !category?.description.isNullOrBlank()) {
            adapter?.addAndNotify(category?.description)
        }

        adapter?.addAllAndNotify(category?.dishes)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * newInstance writes and onCreate reads these keys, so both must use the same ones.
         */
        const val ARG_DISH_ITEMS = "ARG_DISH_ITEMS"
        const val ARG_IS_PREVIEW = "ARG_IS_PREVIEW"

        /**
         * For example, newInstance(cat, true) gives a fragment whose arguments hold cat and true.
         * Android keeps fragment arguments when it recreates the fragment.
         */
        fun newInstance(dishes: DishCategory, isPreview: Boolean): DishListFragment {
            val fragment = DishListFragment()
            val args = Bundle()
            args.putSerializable(ARG_DISH_ITEMS, dishes)
            args.putBoolean(ARG_IS_PREVIEW, isPreview)
            fragment.arguments = args
            return fragment
        }
    }
}
