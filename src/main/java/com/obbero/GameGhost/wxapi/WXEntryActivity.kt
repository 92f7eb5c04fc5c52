/*
 * Receives WeChat's callbacks: the SDK delivers results in this activity's intent, and
 * handleIntent dispatches them to onReq or onResp. onResp routes payment, merchant-transfer
 * confirmation and login results to their singleton managers. Everything else falls back to a
 * switch on the error code. Each path ends by finishing the activity, so it stays open only long
 * enough to hand one result on.
 */
package com.obbero.GameGhost.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.obbero.GameGhost.payment.WeChatTransferManager
import com.obbero.GameGhost.wechat.WeChatAuthManager
import com.obbero.GameGhost.wechat.WeChatPayManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信SDK回调Activity
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    
    private var api: IWXAPI? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // A new handle is created for each activity instance; the third argument false turns off
        // signature checking.
        api = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, false)
        
        try {
            api?.handleIntent(intent, this)
        } catch (e: Exception) {
            Log.e("WXEntryActivity", "处理微信回调时出错", e)
            // If the intent cannot be handled, the activity closes at once instead of staying open
            // as an empty screen.
            finish()
        }
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent keeps getIntent in step with the callback being handled when the
        // activity is reused.
        setIntent(intent)
        api?.handleIntent(intent, this)
    }
    
    /**
     * 微信发送请求到第三方应用时的回调
     */
    override fun onReq(req: BaseReq?) {
        // Requests coming from WeChat are not acted on; the activity just closes.
        finish()
    }
    
    /**
     * 第三方应用发送到微信的请求处理后的响应结果
     */
    override fun onResp(resp: BaseResp?) {
        // 处理支付结果
        if (resp is PayResp) {
            WeChatPayManager.getInstance(this).handlePayResult(resp)
            finish()
            return
        }
        
        // 处理转账确认结果
        if (resp is WXOpenBusinessView.Resp) {
            // A business-view response with any other businessType falls through to the generic
            // errCode switch below.
            if (resp.businessType == "requestMerchantTransfer") {
                WeChatTransferManager.getInstance(this).handleTransferConfirmResult(resp)
                finish()
                return
            }
        }
        
        // 处理登录结果
        if (resp is SendAuth.Resp) {
            WeChatAuthManager.getInstance(this).handleAuthResult(resp)
            finish()
            return
        }
        
        // 通用回调处理
        when (resp?.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                handleSuccess(resp)
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                handleCancel(resp)
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                handleDenied(resp)
            }
            BaseResp.ErrCode.ERR_UNSUPPORT -> {
                handleUnsupported(resp)
            }
            else -> {
                Log.e("WXEntryActivity", "微信操作失败，错误码: ${resp?.errCode}, 错误信息: ${resp?.errStr}")
                handleError(resp)
            }
        }
        finish()
    }
    
    private fun handleSuccess(resp: BaseResp?) {
    }
    
    private fun handleCancel(resp: BaseResp?) {
    }
    
    private fun handleDenied(resp: BaseResp?) {
    }
    
    private fun handleUnsupported(resp: BaseResp?) {
    }
    
    private fun handleError(resp: BaseResp?) {
    }
    
    companion object {
        private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
    }
}
