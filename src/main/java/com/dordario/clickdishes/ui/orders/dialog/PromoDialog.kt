/*
 * Lets the user enter a promo code for the current order. A blank entry just closes the dialog.
 * Any other code is sent with the user id and the order id through OrderService on the io
 * scheduler, and results come back on the main thread. The request times out after 10 units of
 * Timeouts.timeUnit. The dialog's progress bar goes to NetworkObserver, a success dismisses the
 * dialog and any message is shown as a toast. When OrderManager.order is null, nothing is sent and
 * the dialog stays open.
 */
package com.dordario.clickdishes.ui.orders.dialog

import android.content.Context
import android.widget.ProgressBar
import android.widget.Toast
import app.bitmaps.ResourceIds
import app.constants.Timeouts
import app.data.AppSession
import app.data.OrderManager
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.request.PromoCodeRequest
import com.dordario.clickdishes.network.service.OrderService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PromoDialog (context: Context): UserInputDialog(context, R.layout.alert_promo) {
    override fun onDoneClick(input: String) {
        if (input.isBlank()) {
            dialog.dismiss()
            return
        }
        verifyPromoCode(input)
    }

    private fun verifyPromoCode(code: String){
        val service = OrderService.Factory.create()
        val userId = AppSession.user.id
        OrderManager.order?.run {

            service.orderApplyPromo(userId, id, PromoCodeRequest(code))
                .timeout(10L, Timeouts.timeUnit).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : NetworkObserver<OrderModel>(true,progressBarView = dialog.findViewById<ProgressBar>(ResourceIds.progress_bar)){
                    override fun onSuccess(response: OrderModel) {
                        // Calling super first keeps NetworkObserver's own success handling before
                        // the dialog closes.
                        super.onSuccess(response)
                        dialog.dismiss()
                    }

                    override fun showMessage(messageId: Int, message: String) {
                        Toast.makeText(context,message,Toast.LENGTH_SHORT).show()
                    }
                })

        }
    }
}
