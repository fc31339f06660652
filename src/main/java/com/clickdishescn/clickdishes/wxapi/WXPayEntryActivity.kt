/*
 * Receives WeChat SDK callbacks. handleIntent parses the intent and calls onReq or onResp on this
 * activity, and a pay response is posted to the bus with its error code. The activity finishes
 * straight after onCreate. Subclasses override onResp for other response kinds.
 */
package com.clickdishescn.clickdishes.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.events.BusProvider
import app.events.WeixinPayResultEvent
import com.dordario.clickdishes.app.App
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * The WeChat SDK opens <package>.wxapi.WXPayEntryActivity with the pay result; it is handed on to
 * OrderSummaryActivity as a WeixinPayResultEvent.
 */
open class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // wxApi is null until App.onCreate sets it, and the intent is ignored while it is null.
        App.instance.wxApi?.handleIntent(intent, this)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return the newest intent.
        setIntent(intent)
        App.instance.wxApi?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) BusProvider.bus.post(WeixinPayResultEvent(resp.errCode))
    }
}
