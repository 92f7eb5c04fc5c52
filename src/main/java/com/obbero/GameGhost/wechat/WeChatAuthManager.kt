/*
 * Keeps one process-wide WeChat SDK handle, starts WeChat login requests and passes the returned
 * authorization response to every waiting caller. requestAuth validates its input, stores the
 * caller's callback under a random id in authCompletionHandlers and opens WeChat. handleAuthResult
 * later receives the SendAuth.Resp, builds a result map, drains and clears that map and forwards a
 * successful code and state to AndroidBridge. The SDK handle is created once in init, so every
 * method reads the same wxApi.
 */
package com.obbero.GameGhost.wechat

import android.content.Context
import com.obbero.GameGhost.bridge.AndroidBridge
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class WeChatAuthManager private constructor(private val context: Context) {
    
    companion object {
        private const val TAG = "WeChatAuthManager"
        private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
        
        @Volatile
        private var instance: WeChatAuthManager? = null
        
        fun getInstance(context: Context): WeChatAuthManager {
            return instance ?: synchronized(this) {
                // This is double-checked locking: the volatile read above skips the lock once the
                // instance exists, and this second check stops two threads that both saw null from
                // building two instances. Storing the application context keeps the singleton from
                // holding a passed Activity alive.
                instance ?: WeChatAuthManager(context.applicationContext).also { instance = it }
            }
        }
    }
    
    interface AuthCallback {
        fun onResult(success: Boolean, message: String, extraInfo: Map<String, Any>?)
    }
    
    private var wxApi: IWXAPI? = null
    /**
     * Callbacks are keyed by a random UUID that is never sent to WeChat. Because of that,
     * handleAuthResult cannot match a response to one request and delivers it to every entry
     * instead.
     */
    private val authCompletionHandlers = ConcurrentHashMap<String, AuthCallback>()
    
    init {
        // 初始化微信API
        initWXAPI()
    }
    
    /**
     * 初始化微信API
     */
    private fun initWXAPI() {
        try {
            wxApi = WXAPIFactory.createWXAPI(context, WECHAT_APP_ID, true)
            wxApi?.registerApp(WECHAT_APP_ID)
        } catch (e: Exception) {
        }
    }
    
    /**
     * 检查微信是否已安装
     */
    fun checkWeChatInstalled(): Boolean {
        // This returns false when wxApi is null, so a failed SDK setup reads the same as WeChat
        // not being installed.
        return wxApi?.isWXAppInstalled ?: false
    }
    
    
    /**
     * 请求微信授权
     * @param scope 授权范围，如 "snsapi_userinfo"
     * @param state 用于防 CSRF 攻击的随机字符串，不可为空，有自定义功能时自定义。
     * @param callback 授权结果回调
     */
    fun requestAuth(scope: String, state: String, callback: AuthCallback?) {
        if (!checkWeChatInstalled()) {
            callback?.onResult(false, "微信未安装，请先安装微信", null)
            return
        }
        
        if (scope.isEmpty()) {
            callback?.onResult(false, "授权范围不能为空", null)
            return
        }

        val currentWxApi = wxApi ?: run {
            callback?.onResult(false, "微信API未初始化，请重试", null)
            return
        }
        
        try {
            val req = SendAuth.Req().apply {
                this.scope = scope
                this.state = state
            }
            
            val requestId = UUID.randomUUID().toString()
            if (callback != null) {
                authCompletionHandlers[requestId] = callback
            }
            
            val success = currentWxApi.sendReq(req)
            if (!success) {
                callback?.onResult(false, "调起微信授权失败，请确保微信已安装", null)
                authCompletionHandlers.remove(requestId)
                return
            }
            
            // The callback fires here to report only that WeChat was opened. It fires again from
            // handleAuthResult with the real outcome, so a caller must expect two calls for one
            // request.
            callback?.onResult(
                true, 
                "已成功调起微信授权页面", 
                mapOf("note" to "请等待用户在微信中完成授权，授权结果会通过回调返回")
            )
        } catch (e: Exception) {
            // The entry is removed by value because requestId is out of scope in the catch block.
            // A callback registered twice loses only one of its entries.
            callback?.let { authCompletionHandlers.values.remove(it) }
            callback?.onResult(false, "调起失败: ${e.message}", null)
        }
    }
    
    /**
     * 处理微信授权结果
     */
    fun handleAuthResult(resp: SendAuth.Resp) {
        val extraInfo = mutableMapOf<String, Any>()
        var success = false
        var message = ""
        
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                success = true
                message = "授权成功"
                // A null code or state becomes an empty string. The isNullOrEmpty check below then
                // skips the bridge call for it.
                val code = resp.code ?: ""
                val state = resp.state ?: ""
                extraInfo["code"] = code
                extraInfo["state"] = state
                extraInfo["lang"] = resp.lang ?: ""
                extraInfo["country"] = resp.country ?: ""
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                message = "用户取消授权"
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                message = "授权被拒绝"
            }
            else -> {
                message = "授权失败，错误码: ${resp.errCode}"
            }
        }
        
        extraInfo["errCode"] = resp.errCode
        extraInfo["errStr"] = resp.errStr ?: ""
        
        // Taking a snapshot and then clearing means each pending callback receives this response
        // once, and later requests start from an empty map.
        val pendingHandlers = authCompletionHandlers.toMap()
        authCompletionHandlers.clear()

        pendingHandlers.forEach { (_, callback) ->
            callback.onResult(success, message, extraInfo)
        }

        // Only a successful response with both a non-empty code and a non-empty state reaches the
        // frontend. Failures reach only the callbacks.
        if (success) {
            val code = extraInfo["code"] as? String
            val state = extraInfo["state"] as? String
            if (!code.isNullOrEmpty() && !state.isNullOrEmpty()) {
                AndroidBridge.sendAuthResultToFrontend(true, code, state, message)
            }
        }
    }
}
