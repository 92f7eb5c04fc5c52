/*
 * Exposes Alipay payment, WeChat receipt confirmation and install checks to WebView JavaScript.
 * Each action method parses a JSON argument, checks required fields and forwards to the
 * AlipayPayManager or WeChatTransferManager singleton. Malformed JSON or missing fields are only
 * logged, and the call returns without calling back. Manager callbacks build a JSONObject of
 * success, message and any extra fields. The check methods return a JSON string synchronously.
 */
package com.obbero.GameGhost.payment

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * 支付接口管理类
 * 处理支付宝和微信的JS交互请求
 */
class PaymentInterface(private val context: Context) {
    private val TAG = "PaymentInterface"
    /**
     * Passing this context to getInstance also makes it the Activity that Alipay payments launch
     * from, provided it is one.
     */
    private val alipayManager = AlipayPayManager.getInstance(context)
    private val weChatTransferManager = WeChatTransferManager.getInstance(context)

    /**
     * 支付宝支付（JavaScript调用）
     * @param jsonData JSON字符串，包含orderString等参数
     */
    @JavascriptInterface
    fun alipayPay(jsonData: String) {
        try {
            val json = JSONObject(jsonData)
            // optString falls back to an empty string when the key is absent, so absence and an
            // empty value are handled alike.
            val orderString = json.optString("orderString", "")
            
            if (orderString.isEmpty()) {
                Log.e(TAG, "支付参数不完整，缺少orderString")
                return
            }
            
            // JavaScript interface methods are invoked off the main thread. pay moves to its own
            // worker thread and delivers this callback on the main thread.
            alipayManager.pay(orderString, object : AlipayPayManager.PayCallback {
                override fun onResult(success: Boolean, message: String?, extraInfo: Map<String, Any?>?) {
                    // 构建支付结果
                    val resultJson = JSONObject()
                    resultJson.put("success", success)
                    // AlipayPayManager passes a null message on success, so a fixed success text
                    // is substituted here.
                    resultJson.put("message", message ?: if (success) "支付成功" else "支付失败")
                    // Extra entries such as resultStatus and result become top-level fields beside
                    // success and message.
                    extraInfo?.forEach { (key, value) ->
                        resultJson.put(key, value)
                    }
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "处理支付宝支付请求失败", e)
        }
    }

    /**
     * 微信确认收款（JavaScript调用）
     * @param jsonData JSON字符串，包含packageInfo等参数
     */
    @JavascriptInterface
    fun weChatTransferConfirm(jsonData: String) {
        try {
            val json = JSONObject(jsonData)
            // takeIf turns empty strings into null, so each elvis chain below moves on to the next
            // alternative field name. For example, {"mch_id":"","wechatMchId":"m1"} yields mchId
            // "m1".
            var packageInfo = json.optString("packageInfo", "").takeIf { it.isNotEmpty() }
            var mchId = json.optString("mchId", "").takeIf { it.isNotEmpty() }
            var appId = json.optString("appId", "").takeIf { it.isNotEmpty() }
            
            // 兼容其他字段名格式
            if (packageInfo == null) {
                packageInfo = json.optString("package_info", "").takeIf { it.isNotEmpty() }
            }
            if (mchId == null) {
                mchId = json.optString("mch_id", "").takeIf { it.isNotEmpty() }
                    ?: json.optString("wechatMchId", "").takeIf { it.isNotEmpty() }
                    ?: json.optString("wechat_mch_id", "").takeIf { it.isNotEmpty() }
            }
            if (appId == null) {
                appId = json.optString("app_id", "").takeIf { it.isNotEmpty() }
                    ?: json.optString("wechatAppId", "").takeIf { it.isNotEmpty() }
                    ?: json.optString("wechat_app_id", "").takeIf { it.isNotEmpty() }
            }
            
            // All three values must be non-empty after the fallbacks. isNullOrEmpty's contract
            // also lets them pass as non-null Strings in the call below.
            if (packageInfo.isNullOrEmpty() || mchId.isNullOrEmpty() || appId.isNullOrEmpty()) {
                Log.e(TAG, "缺少必需参数：packageInfo、mchId、appId")
                return
            }
            
            // Arguments go in the order merchant id, app id, package info, which is not the order
            // they were read from JSON.
            weChatTransferManager.requestTransferConfirm(mchId, appId, packageInfo, object : WeChatTransferManager.TransferCallback {
                override fun onResult(success: Boolean, message: String?, extraInfo: Map<String, Any>?) {
                    // 构建确认收款结果
                    val resultJson = JSONObject()
                    resultJson.put("success", success)
                    resultJson.put("message", message ?: if (success) "确认收款成功" else "确认收款失败")
                    extraInfo?.forEach { (key, value) ->
                        resultJson.put(key, value)
                    }
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "处理微信确认收款请求失败", e)
        }
    }

    /**
     * 检查支付宝是否已安装（JavaScript调用）
     */
    @JavascriptInterface
    fun checkAlipayInstalled(): String {
        // Answers synchronously with a single field, for example {"installed":true}.
        val installed = alipayManager.checkAlipayInstalled()
        val result = JSONObject()
        result.put("installed", installed)
        return result.toString()
    }

    /**
     * 检查微信是否已安装（JavaScript调用）
     */
    @JavascriptInterface
    fun checkWeChatInstalled(): String {
        val installed = weChatTransferManager.checkWeChatInstalled()
        val result = JSONObject()
        result.put("installed", installed)
        return result.toString()
    }
}
