/*
 * Renders the special-request row of a dish order: a free-text field and, for dishes with a promo,
 * a rewards switch. setUpView wires the text field and copies each edit back into the OrderDish
 * content's specialRequest. render pushes the content's current request and reward state into the
 * views. The switch is enabled only when the current order does not already contain the promo and
 * the session's reward points cover its cost. Toggling it sets usingRewards and posts a
 * RewardsChangedEvent on the shared bus.
 */
package com.dordario.clickdishes.ui.restaurants.renderers

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import app.bitmaps.ResourceIds
import app.data.AppSession
import app.data.OrderManager
import app.events.BusProvider
import app.events.RewardsChangedEvent
import app.events.ToastMessageEvent
import app.util.FirebaseLoggingUtil
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.order.OrderDish
import com.pedrogomez.renderers.Renderer

class DishSpecialRequestRenderer : Renderer<OrderDish>() {
  override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View {
    return inflater.inflate(R.layout.item_dish_special_requests, parent, false)
  }

  /**
   * The listeners attached here read content when an edit happens, so each edit is written to the
   * OrderDish bound at that moment.
   */
  override fun setUpView(rootView: View?) {
    super.setUpView(rootView)
    rootView?.let { view ->
      view.findViewById<EditText>(ResourceIds.special_requests)?.let { editText ->
        editText.addTextChangedListener(object : TextWatcher {
          override fun afterTextChanged(editable: Editable?) {
            val s = editable?.toString() ?: ""
            // At 200 or more characters this only shows a tip; the text is not cut, and the
            // trimmed text is still stored.
            if (s.length >= 200) {
              Toast.makeText(context, R.string.special_requests_up_limit_tips, Toast.LENGTH_SHORT).show()
            }
            content.specialRequest = editable?.toString()?.trim()
          }

          override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
          override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        editText.setOnEditorActionListener(SpecialRequestEditorActionListener)
        editText.imeOptions = EditorInfo.IME_ACTION_DONE
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE)
      }
    }
  }

  override fun render(payloads: MutableList<Any>?) {
    // setText also fires the watcher above, so rebinding writes the trimmed value back into
    // specialRequest.
    rootView.findViewById<EditText>(ResourceIds.special_requests).setText(content.specialRequest)

    if (content.hasPromo()) {
      setRewardsVisibility(View.VISIBLE)
      rootView.findViewById<TextView>(ResourceIds.rewards).text = context.getString(R.string.rewards_save_points, content.promoSavedAmount, content.prices?.promoCost)

      val points = AppSession.instance.rewardPoints
      val costOfReward = content.promoPointsCost
      // With no current order, the promo counts as not used before.
      val hasBeenUsedBefore = OrderManager.order?.containsPromo(content) ?: false
      val hasEnoughPoints = points >= costOfReward

      val description = rootView.findViewById<TextView>(ResourceIds.rewards_description)
      description.text = if (hasBeenUsedBefore)
        context.getString(R.string.rewards_redeem_only_once)
      else if (hasEnoughPoints)
        context.getString(R.string.rewards_redeem_description)
      else
        context.getString(R.string.not_enough_points)

      if (hasBeenUsedBefore.not() && hasEnoughPoints) {
        FirebaseLoggingUtil.logRedeemReward(context, content.prices?.promoCost ?: 0)
        rootView.findViewById<SwitchCompat>(ResourceIds.rewards_switch).isEnabled = true
      } else {
        rootView.findViewById<SwitchCompat>(ResourceIds.rewards_switch).isEnabled = false
      }

      // The listener is set before isChecked below. If the stored isRewards differs from the
      // switch's state, setting it runs this listener, which writes usingRewards and posts the
      // event.
      rootView.findViewById<SwitchCompat>(ResourceIds.rewards_switch).setOnCheckedChangeListener { buttonView, isChecked ->
        if (isChecked) {
          FirebaseLoggingUtil.logRedeemReward(context, content.prices?.promoCost ?: 0)
        }
        content.usingRewards = isChecked
        // With a quantity of 2 or more, checking the switch also posts a toast event with the
        // count tip.
        if (content.quantity >= 2 && isChecked) {
          BusProvider.bus.post(ToastMessageEvent(R.string.rewards_redeem_count_tips))
        }
        BusProvider.bus.post(RewardsChangedEvent())
      }
      rootView.findViewById<SwitchCompat>(ResourceIds.rewards_switch).isChecked = content.isRewards
    } else {
      setRewardsVisibility(View.GONE)
    }
  }

  /**
   * Shows or hides the three reward views together.
   */
  private fun setRewardsVisibility(visibility: Int) {
    rootView.findViewById<TextView>(ResourceIds.rewards).visibility = visibility
    rootView.findViewById<TextView>(ResourceIds.rewards_description).visibility = visibility
    rootView.findViewById<SwitchCompat>(ResourceIds.rewards_switch).visibility = visibility
  }

}
