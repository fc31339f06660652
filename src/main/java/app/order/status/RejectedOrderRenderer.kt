/*
 * Draws the rejected-order status row. The rejection message becomes the title, with the rejected
 * dish highlighted. The description states the refund and ends with the restaurant's phone number,
 * which opens the dialer when tapped. The row has no connecting line and passes false to
 * setStatus.
 */
package app.order.status

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import app.util.PhoneNumberUtil
import com.clickdishescn.clickdishes.R
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.item_order_status.view.*

class RejectedOrderRenderer: OrderRenderer<RejectedOrder>() {
    override fun inflate(inflater: LayoutInflater, group: ViewGroup?): View {
        return inflater.inflate(R.layout.item_order_status, group, false)
    }

    override fun setUpView(view: View?) {
        setLineVisibility(View.GONE)
    }

    override fun render(payloads: MutableList<Any>?) {
        renderRejectionInfo(content)
        renderRefundInfo(content)
        setStatus(false)
    }

    // Without rejection info the title is left untouched.
    private fun renderRejectionInfo(order: RejectedOrder) {
        order.order.rejectionInfo?.let { rejection ->
            val spannableString = SpannableString(rejection.message)
            val dish = rejection.dishName

            if (!dish.isNullOrBlank()) {
                // Highlight the rejected dish inside the message
                val text = rejection.message.replace(
                        oldValue = dish,
                        newValue = "<font color='#FF9E62'>$dish</font>")

                // Parsing turns the font tags placed around every occurrence of the dish name into
                // color spans.
                val htmlText = Html.fromHtml(text)

                rootView.title.setText(htmlText, TextView.BufferType.SPANNABLE)
            } else {
                rootView.title.setText(spannableString, TextView.BufferType.SPANNABLE)
            }

            rootView.title.setTextColor(getTextColor(true))
        }
    }

    private fun renderRefundInfo(order: RejectedOrder) {
        val message = context.getString(R.string.full_refund_has_been_issued)
        // With no restaurant phone number this is empty; when one is present, the country code
        // must also be set, since it is unwrapped with !!.
        val phoneNumber = order.order.restaurantPhoneNo?.let {
            PhoneNumberUtil.formatNational(
                phoneNumber = it,
                countryCode = order.order.restaurantCountryCode!!)
        }.orEmpty()

        val phoneText = "$phoneNumber."
        // The clickable part covers the separating space and the phone number, not the trailing period
        val start = message.length
        // Example: message length 20, phoneNumber = "555 1234" (8 chars). The span covers 20 to 29,
        // and the period at 29 is excluded. With an empty phoneNumber, only the space is clickable.
        val end = start + phoneNumber.length + 1
        // For example, message "Refunded" and phone "555 1234" give "Refunded 555 1234."; with no
        // phone the text ends in " .".
        val finalText = "$message $phoneText"
        val spannableString = SpannableString(finalText)
        val dial: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                // A tap with no phone number returns here without opening anything.
                if (order.order.restaurantPhoneNo == null) return

                try {
                    // The number is converted to an RFC 3966 form for the URI, and ACTION_DIAL
                    // opens the dialer with it filled in without placing the call.
                    val sanitizedPhoneNumber = PhoneNumberUtil.formatRfc3966(
                            order.order.restaurantPhoneNo!!)
                    val intent = Intent(Intent.ACTION_DIAL)

                    intent.data = Uri.parse(sanitizedPhoneNumber)

                    context?.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Logger.e("Could not find activity to handle dial action.")
                } catch (e: Exception) {
                    Logger.e("Failed to start call activity. ${e.message}")
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Keeps the link color from the default drawing but drops the underline.
                ds.isUnderlineText = false
            }
        }

        spannableString.setSpan(dial, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        rootView.description.setText(spannableString, TextView.BufferType.SPANNABLE)
        // LinkMovementMethod is needed for the ClickableSpan to receive taps, and the transparent
        // highlight hides the press background.
        rootView.description.movementMethod = LinkMovementMethod.getInstance()
        rootView.description.highlightColor = Color.TRANSPARENT
        rootView.description.setTextColor(getTextColor(true))
    }
}
