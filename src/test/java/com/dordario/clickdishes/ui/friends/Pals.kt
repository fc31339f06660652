/*
 * Test helpers for friend tests: they log customers in through StandIn, send and accept friend
 * requests directly on the server state, and lay out a RecyclerView so its rows can be checked or
 * swiped. Call setUp first. It reads StandIn.port and sends RxJava io work to the trampoline
 * scheduler. After that, io work runs on the calling thread. A Pal holds the id and token returned
 * by logIn, and befriend needs both.
 */
package com.dordario.clickdishes.ui.friends

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.network.StandIn
import com.google.gson.JsonObject
import com.pedrogomez.renderers.RendererAdapter
import com.pedrogomez.renderers.RendererViewHolder
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.robolectric.Shadows.shadowOf
import stubs.server.acceptFriendRequest
import stubs.server.sendFriendRequest
import kotlin.random.Random

/** Two customers on the stand-in backend; the one logged in last is the app's session. */
object Pals {
    class Pal(val id: Int, val token: String, val phone: String)

    /**
     * This is a getter, so each access reads StandIn.server.state again and never keeps an old
     * reference.
     */
    val state get() = StandIn.server.state

    fun setUp() {
        StandIn.port
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    /**
     * The default is built again on each call: "139" plus a random number padded to eight digits,
     * so 42 gives "13900000042".
     */
    fun logIn(phone: String = "139" + "%08d".format(Random.nextInt(100_000_000))): Pal {
        // The !! operators throw if the login or its customer or token is null.
        val login = StandIn.logIn(phone)!!
        return Pal(login.customer!!.id, login.token!!, phone)
    }

    fun body(vararg pairs: Pair<String, Any>) = JsonObject().apply {
        // Numbers keep their JSON number type and anything else becomes its toString(). So
        // body("friendId" to 7) gives {"friendId":7}, and true gives "true".
        pairs.forEach { (k, v) -> if (v is Number) addProperty(k, v) else addProperty(k, v.toString()) }
    }

    /** from asks to, and to accepts. */
    fun befriend(from: Pal, to: Pal) {
        state.sendFriendRequest(from.token, from.id, body("friendId" to to.id))
        // This finds the request just sent by its from/to pair. first throws if sendFriendRequest
        // stored none.
        val request = state.friends.requests.values.first { it.from == from.id && it.to == to.id }
        state.acceptFriendRequest(to.token, to.id, body("requestId" to request.id))
    }

    /**
     * Depth-first and pre-order: the root comes first, then each child's whole subtree in child
     * order.
     */
    fun allViews(root: View): List<View> =
        listOf(root) + ((root as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())

    /** The row at pos, laid out. */
    fun row(list: RecyclerView, pos: Int): View {
        // With an exact 1080x1920 measure and a layout, the list binds the rows that fit. A
        // position off screen has no holder, so the !! below throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /** Whether the row at pos, bound again while it shows another picture, shows the default one. */
    fun showsTheDefaultPictureWhenRebound(list: RecyclerView, pos: Int): Boolean {
        // row is called only for its layout side effect. The holder is then fetched again and cast
        // so the adapter can bind it.
        val holder = row(list, pos).let { list.findViewHolderForAdapterPosition(pos) as RendererViewHolder }
        val image = holder.itemView.findViewById<ImageView>(R.id.image)
        // Red marks "another picture". If binding leaves the drawable alone, it stays a
        // ColorDrawable and the check below is false.
        image.setImageDrawable(ColorDrawable(Color.RED))
        (list.adapter as RendererAdapter<*>).onBindViewHolder(holder, pos)
        // The Robolectric shadow records the resource a drawable was loaded from. It matches only
        // if binding set ic_user.
        return shadowOf(image.drawable).createdFromResId == R.drawable.ic_user
    }

    /** Swipes the row at pos away, as the list's touch helper does. */
    fun swipe(list: RecyclerView, pos: Int) {
        row(list, pos)
        // An ItemTouchHelper attaches itself as an item decoration, so it is found there. first
        // throws if the list has none.
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().first()
        // ItemTouchHelper has no getter for its callback, so the private mCallback field is read
        // by reflection.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        // This calls onSwiped directly with LEFT and skips the drag gesture and its animation.
        callback.onSwiped(list.findViewHolderForAdapterPosition(pos)!!, ItemTouchHelper.LEFT)
    }
}
