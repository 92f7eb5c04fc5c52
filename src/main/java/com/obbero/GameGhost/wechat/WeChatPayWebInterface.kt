/*
 * Exposes WeChatPayManager to page JavaScript through @JavascriptInterface methods on an object
 * meant to be added to a WebView. There are two entry points: pay takes one JSON string, and
 * payWithParams takes separate strings. Both wrap the JS function name in a PayCallback, so the
 * eventual outcome goes to executeJSCallback. That method turns the outcome into a JSON object
 * with success, message and extraInfo, then forms a call script of the form name(payload);. The
 * manager is the process-wide singleton, so pending payments are shared with every other holder of
 * it.
 */
package com.obbero.GameGhost.wechat

import android.app.Activity
import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * WebView JavaScript接口
 * 用于JavaScript调用原生微信支付功能
 */
class WeChatPayWebInterface(private val context: Context) {
    /**
     * getInstance keeps only the application context; if the manager already exists, this context
     * is not used.
     */
    private val payManager = WeChatPayManager.getInstance(context)
    
    
    /**
     * 检查微信是否已安装
     */
    @JavascriptInterface
    fun isWeChatInstalled(): Boolean {
        return payManager.isWeChatInstalled()
    }
    
    /**
     * 检查微信版本是否支持支付
     */
    @JavascriptInterface
    fun checkWeChatSupportPay(): Boolean {
        return payManager.checkWeChatSupportPay()
    }
    
    /**
     * 发起微信支付
     * @param payParamsJson 支付参数JSON字符串
     * @param callbackFunction 回调函数名
     */
    @JavascriptInterface
    fun pay(payParamsJson: String, callbackFunction: String) {
        try {
            // Malformed JSON throws here and is reported through the catch below as a format
            // error.
            val jsonObject = JSONObject(payParamsJson)
            val params = mutableMapOf<String, String>()
            
            // 解析支付参数
            listOf("appId", "partnerId", "prepayId", "package", "nonceStr", "timeStamp", "sign").forEach { key ->
                if (jsonObject.has(key)) {
                    // getString turns non-string values into strings, so a numeric timeStamp such
                    // as 123 becomes "123" and passes payWithParams' String check.
                    params[key] = jsonObject.getString(key)
                } else {
                    Log.e("WeChatPayWebInterface", "缺少必要参数: $key")
                    executeJSCallback(callbackFunction, false, "缺少必要参数: $key", null)
                    // forEach is inline, so this return leaves pay itself; only the first missing
                    // key is reported, and no payment starts.
                    return
                }
            }
            
            // 调用原生支付
            payManager.payWithParams(params, object : WeChatPayManager.PayCallback {
                // May run on a Timer thread or on whichever thread calls handlePayResult, not
                // necessarily the UI thread.
                override fun onResult(success: Boolean, errorMessage: String?, extraInfo: Map<String, Any>?) {
                    executeJSCallback(callbackFunction, success, errorMessage, extraInfo)
                }
            })
        } catch (e: Exception) {
            Log.e("WeChatPayWebInterface", "解析支付参数失败", e)
            executeJSCallback(callbackFunction, false, "支付参数格式错误: ${e.message}", null)
        }
    }
    
    /**
     * 发起微信支付（使用标准参数）
     */
    @JavascriptInterface
    fun payWithParams(
        appId: String,
        partnerId: String,
        prepayId: String,
        packageValue: String,
        nonceStr: String,
        timeStamp: String,
        sign: String,
        callbackFunction: String
    ) {
        // The manager's own checks may call back synchronously, before this method returns.
        payManager.pay(appId, partnerId, prepayId, packageValue, nonceStr, timeStamp, sign, 
            object : WeChatPayManager.PayCallback {
                override fun onResult(success: Boolean, errorMessage: String?, extraInfo: Map<String, Any>?) {
                    executeJSCallback(callbackFunction, success, errorMessage, extraInfo)
                }
            })
    }
    
    /**
     * 执行JavaScript回调
     */
    private fun executeJSCallback(functionName: String, success: Boolean, errorMessage: String?, extraInfo: Map<String, Any>?) {
        try {
            val jsonObject = JSONObject().apply {
                put("success", success)
                // On success the message is null and becomes "", so JS always receives a string.
                put("message", errorMessage ?: "")
                // Values are copied as-is; a successful result gives, for example,
                // {"errCode":0,"errStr":"","returnKey":""}.
                extraInfo?.let { info ->
                    val extraJson = JSONObject()
                    info.forEach { (key, value) ->
                        extraJson.put(key, value)
                    }
                    put("extraInfo", extraJson)
                } ?: put("extraInfo", JSONObject())
            }
            
            // The name is inserted as raw text: "onPay" gives onPay({"success":false,...});.
            val script = "$functionName($jsonObject);"
            
            // 在主线程执行JavaScript
            (context as? Activity)?.runOnUiThread {
                // 未持有WebView引用，此处不执行脚本
            }
        } catch (e: Exception) {
            Log.e("WeChatPayWebInterface", "执行JS回调失败", e)
        }
    }
}
