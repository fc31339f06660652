package com.clickdishescn.clickdishes.wxapi

import app.events.BusProvider
import app.events.WeixinLoginEvent
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth

/**
 * The WeChat app opens <package>.wxapi.WXEntryActivity with the sign-in answer, which is handled as in
 * WXPayEntryActivity; a granted one is handed on to LoginActivity as a WeixinLoginEvent with its code.
 */
class WXEntryActivity : WXPayEntryActivity() {

    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) BusProvider.bus.post(WeixinLoginEvent(resp.code))
    }
}
