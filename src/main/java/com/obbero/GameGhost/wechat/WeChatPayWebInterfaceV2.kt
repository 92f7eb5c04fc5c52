/*
 * A JavaScript bridge like WeChatPayWebInterface, but it holds the WebView and runs each callback
 * script on it through post. pay falls back to a callback named onWeChatPayResult, and
 * @JvmOverloads generates the one-argument JVM overload. Missing fields are collected first and
 * reported once with a generic message. buildCallbackScript passes the function name as a quoted
 * string and resolves dotted paths on window at run time.
 */
package com.obbero.GameGhost.wechat

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/**
 * WebView JavaScript接口（改进版）
 * 提供更完善的JavaScript交互功能
 */
class WeChatPayWebInterfaceV2(private val context: Context, private val webView: WebView) {
    /**
     * Shares the singleton manager, and so its pending callbacks and timers, with every other
     * user.
     */
    private val payManager = WeChatPayManager.getInstance(context)
    
    /**
     * 检查微信是否已安装
     * @return 微信是否已安装
     */
    @JavascriptInterface
    fun isWeChatInstalled(): Boolean {
        return payManager.isWeChatInstalled()
    }
    
    /**
     * 检查微信版本是否支持支付
     * @return 微信版本是否支持支付
     */
    @JavascriptInterface
    fun checkWeChatSupportPay(): Boolean {
        return payManager.checkWeChatSupportPay()
    }
    
    /**
     * 发起微信支付
     * @param payParamsJson 支付参数JSON字符串
     * @param callbackFunction 回调函数名（可选，默认：onWeChatPayResult）
     */
    @JavascriptInterface
    @JvmOverloads
    fun pay(payParamsJson: String, callbackFunction: String = "onWeChatPayResult") {
        try {
            // Malformed JSON throws here and ends up in the catch as a format error.
            val jsonObject = JSONObject(payParamsJson)
            val params = mutableMapOf<String, String>()
            
            // 必需参数
            val requiredKeys = listOf("appId", "partnerId", "prepayId", "package", "nonceStr", "timeStamp", "sign")
            
            // 解析支付参数
            requiredKeys.forEach { key ->
                if (jsonObject.has(key)) {
                    // getString turns numbers into strings, so {"timeStamp":123} is stored as
                    // "123".
                    params[key] = jsonObject.getString(key)
                }
            }
            
            // params holds only required keys, each at most once, so any size below 7 means at
            // least one is missing.
            if (params.size < requiredKeys.size) {
                executeJSCallback(callbackFunction, false, "支付参数不完整", null)
                return
            }
            
            // 调用原生支付
            payManager.payWithParams(params, object : WeChatPayManager.PayCallback {
                // Can arrive on a Timer or SDK thread; executeJSCallback moves the script onto the
                // WebView's thread.
                override fun onResult(success: Boolean, errorMessage: String?, extraInfo: Map<String, Any>?) {
                    executeJSCallback(callbackFunction, success, errorMessage, extraInfo)
                }
            })
        } catch (e: Exception) {
            Log.e("WeChatPayWebInterfaceV2", "解析支付参数失败", e)
            executeJSCallback(callbackFunction, false, "支付参数格式错误: ${e.message}", null)
        }
    }
    
    /**
     * 执行JavaScript回调函数
     */
    private fun executeJSCallback(functionName: String, success: Boolean, errorMessage: String?, extraInfo: Map<String, Any>?) {
        try {
            val jsonObject = JSONObject().apply {
                put("success", success)
                // A null message on success is sent as "".
                put("message", errorMessage ?: "")
                // Without extras, JS still gets an empty extraInfo object, so page code can read
                // its fields without a null check.
                extraInfo?.let { info ->
                    val extraJson = JSONObject()
                    info.forEach { (key, value) ->
                        extraJson.put(key, value)
                    }
                    put("extraInfo", extraJson)
                } ?: put("extraInfo", JSONObject())
            }
            
            val script = buildCallbackScript(functionName, jsonObject)
            
            // 在主线程执行JavaScript
            webView.post {
                // evaluateJavascript must be called on the WebView's UI thread, hence post; the
                // null callback discards the script's return value.
                webView.evaluateJavascript(script, null)
            }
        } catch (e: Exception) {
            Log.e("WeChatPayWebInterfaceV2", "执行JS回调失败", e)
        }
    }
    
    /**
     * 构建回调脚本：按名称（支持以点分隔的路径）在window上查找函数并调用
     */
    private fun buildCallbackScript(functionName: String, payload: JSONObject): String {
        // quote turns the name into an escaped JS string literal, so it is treated as data rather
        // than as code.
        val quotedName = JSONObject.quote(functionName)
        // Splits the name on dots and walks from window, keeping the parent as this. For
        // "app.pay.done", window.app.pay.done is called with this set to window.app.pay. A missing
        // segment yields undefined, and then nothing is called.
        return "(function(){var p=$quotedName.split('.'),o=window,t=window;" +
            "for(var i=0;i<p.length;i++){t=o;o=(o==null)?undefined:o[p[i]];}" +
            "if(typeof o==='function'){o.call(t,$payload);}})();"
    }
}
