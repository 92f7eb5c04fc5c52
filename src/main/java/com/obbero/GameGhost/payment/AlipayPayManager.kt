/*
 * Starts Alipay payments through the SDK's PayTask on a background thread and reports each outcome
 * to a per-request callback on the main thread. One process-wide instance comes from getInstance,
 * which also records the calling Activity weakly. pay can launch only after some earlier
 * getInstance call passed an Activity. Each pay with a callback stores it under a random id in a
 * concurrent map and posts a five-minute timeout. The SDK result path and the timeout both remove
 * that id before calling. SDK results are normalised, their resultStatus mapped to a message, then
 * dispatched by id.
 */
package com.obbero.GameGhost.payment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.alipay.sdk.app.PayTask
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * 支付宝支付管理器（单例模式）
 * 负责URL Scheme处理、支付调用
 */
class AlipayPayManager private constructor(private val context: Context) {
    
    companion object {
        private const val TAG = "AlipayPayManager"
        private const val SCHEME = "gameghost"
        // 支付超时时间：5分钟（300000毫秒）
        private const val PAY_TIMEOUT = 300000L
        
        /**
         * Volatile so a thread reading INSTANCE outside the lock sees the fully published
         * instance.
         */
        @Volatile
        private var INSTANCE: AlipayPayManager? = null
        
        /**
         * Double-checked locking creates at most one instance. The trailing also runs on every
         * call, so each call made with an Activity replaces the stored Activity, whether the
         * instance is new or existing.
         */
        fun getInstance(context: Context): AlipayPayManager {
            return (INSTANCE ?: synchronized(this) {
                // The application context is kept, and the caller's Activity only weakly, so the
                // singleton never holds on to it; PayTask runs on the latest one.
                INSTANCE ?: AlipayPayManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }).also { if (context is Activity) it.activityRef = WeakReference(context) }
        }
    }
    
    /**
     * Keyed by the completion id made in pay. An entry exists only when a callback was supplied,
     * and is removed by the timeout, the SDK result or a launch failure.
     */
    private val payCompletionHandlers = ConcurrentHashMap<String, PayCallback>()
    /**
     * Written only by getInstance and read by pay. It stays null until an Activity has been passed
     * in.
     */
    private var activityRef: WeakReference<Activity>? = null
    
    init {
        setupAlipay()
    }
    
    private fun setupAlipay() {
    }
    
    /**
     * 检查支付宝是否已安装
     */
    fun checkAlipayInstalled(): Boolean {
        return try {
            // Installation is inferred from whether any activity resolves a view intent on the
            // alipay scheme. Any exception counts as not installed.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("alipay://"))
            val resolveInfo = context.packageManager.resolveActivity(intent, 0)
            resolveInfo != null
        } catch (e: Exception) {
            Log.e(TAG, "检查支付宝是否安装失败", e)
            false
        }
    }
    
    /**
     * 处理URL Scheme回调
     * @param url 回调URL
     * @return 是否处理了该URL
     */
    fun handleOpenURL(url: Uri?): Boolean {
        // Only reports whether the scheme is recognised: the app's own scheme or any scheme
        // starting with alipay. The URL itself is not otherwise used.
        if (url == null) return false
        
        val scheme = url.scheme
        if (scheme == SCHEME || scheme?.startsWith("alipay")!!) {
            return true
        }
        
        return false
    }
    
    /**
     * 支付 - 调用 Alipay SDK 进行支付
     * @param orderString 支付宝订单字符串
     * @param callback 支付回调（可选）
     */
    fun pay(orderString: String, callback: PayCallback?) {
        // Both checks fail before anything is registered or scheduled, so no timeout is left
        // pending for them.
        if (!checkAlipayInstalled()) {
            callback?.onResult(false, "支付宝未安装", null)
            return
        }
        
        if (orderString.isEmpty()) {
            callback?.onResult(false, "支付参数不完整", null)
            return
        }
        
        // 生成回调ID用于匹配
        val completionId = UUID.randomUUID().toString()
        // No handle to the delayed task is kept, so it still fires after completion. By then it
        // finds no map entry and does nothing.
        if (callback != null) {
            payCompletionHandlers[completionId] = callback
            
            // 设置支付超时（5分钟）
            Handler(Looper.getMainLooper()).postDelayed({
                handlePayTimeout(completionId)
            }, PAY_TIMEOUT)
        }
        
        // 在后台线程调用支付
        val activity = activityRef?.get()
        if (activity != null) {
            // payV2 blocks until the SDK returns, so it runs on its own thread rather than the
            // caller's.
            Thread {
                try {
                    val alipay = PayTask(activity)
                    val result = alipay.payV2(orderString, true)
                    
                    // 在主线程处理结果
                    Handler(Looper.getMainLooper()).post {
                        handlePayResultFromSDK(result, completionId)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "调起支付宝支付失败", e)
                    Handler(Looper.getMainLooper()).post {
                        // Calls the captured callback directly rather than through the map, then
                        // drops the entry so the later timeout stays silent.
                        callback?.onResult(false, "调起支付失败: ${e.message}", null)
                        payCompletionHandlers.remove(completionId)
                    }
                }
            }.start()
        } else {
            // This runs synchronously on the caller's thread. The timeout already posted above
            // later finds nothing to remove.
            callback?.onResult(false, "Context必须是Activity类型", null)
            payCompletionHandlers.remove(completionId)
        }
    }
    
    /**
     * 支付 - 使用参数Map调用
     * @param params 支付参数Map（包含orderString等）
     * @param callback 支付回调（可选）
     */
    fun payWithParams(params: Map<String, Any?>, callback: PayCallback?) {
        // The safe cast treats a non-String value the same as a missing key.
        val orderString = params["orderString"] as? String
        
        if (orderString.isNullOrEmpty()) {
            callback?.onResult(false, "支付参数不完整，缺少orderString", null)
            return
        }
        
        pay(orderString, callback)
    }
    
    /**
     * 处理支付超时
     */
    private fun handlePayTimeout(completionId: String) {
        val callback = payCompletionHandlers.remove(completionId)
        callback?.onResult(false, "支付超时，请重试", null)
    }
    
    /**
     * 从SDK结果处理支付结果
     */
    private fun handlePayResultFromSDK(result: Map<String, String>, completionId: String) {
        // Missing keys become empty strings. A map without resultStatus therefore matches no case
        // below and fails with memo or the default message.
        val resultDic = mapOf(
            "resultStatus" to (result["resultStatus"] ?: ""),
            "result" to (result["result"] ?: ""),
            "memo" to (result["memo"] ?: "")
        )
        
        handlePayResult(resultDic, completionId)
    }
    
    /**
     * 处理支付结果
     */
    private fun handlePayResult(resultDic: Map<String, Any?>, completionId: String? = null) {
        val resultStatus = resultDic["resultStatus"] as? String ?: ""
        val memo = resultDic["memo"] as? String ?: ""
        val result = resultDic["result"] as? String ?: ""
        
        // 支付宝resultStatus含义：
        // 9000：支付成功
        // 8000：支付处理中
        // 4000：订单支付失败
        // 5000：重复请求
        // 6001：用户取消支付
        // 6002：网络连接出错
        // 6004：支付结果未知
        var isSuccess = false
        // 已知的resultStatus使用固定消息，其余使用memo（为空时为默认错误消息）
        var errorMessage = memo.ifEmpty { "支付失败" }
        
        val extraInfo = mapOf(
            "resultStatus" to resultStatus,
            "result" to result
        )
        
        // Unlisted codes keep the memo-based message. For example, status 7000 with memo "abc"
        // yields failure with message "abc". Only 9000 sets success.
        when (resultStatus) {
            "4000" -> errorMessage = "订单支付失败"
            "5000" -> errorMessage = "重复请求"
            "6001" -> errorMessage = "用户取消支付"
            "6002" -> errorMessage = "网络连接出错"
            "6004" -> errorMessage = "支付结果未知，请查询订单状态"
            "8000" -> errorMessage = "支付处理中，请稍后查询订单状态"
            "9000" -> {
                errorMessage = "支付成功"
                isSuccess = true
            }
        }
        
        notifyPayResult(isSuccess, errorMessage, extraInfo, completionId)
    }
    
    /**
     * 通知支付结果
     */
    private fun notifyPayResult(success: Boolean, message: String, extraInfo: Map<String, Any?>?, completionId: String? = null) {
        // With an id, only that request is answered. Without one, the handlers are copied and the
        // map is cleared, then every copied handler gets the same result.
        if (completionId != null) {
            // 处理特定回调
            val handler = payCompletionHandlers.remove(completionId)
            // On success the message is dropped to null, so callers supply their own success text.
            handler?.onResult(success, if (success) null else message, extraInfo)
        } else {
            // 通知所有回调
            val handlers = payCompletionHandlers.toMap()
            payCompletionHandlers.clear()
            
            handlers.forEach { (_, handler) ->
                handler.onResult(success, if (success) null else message, extraInfo)
            }
        }
    }
    
    /**
     * 支付回调接口
     */
    interface PayCallback {
        /**
         * extraInfo holds resultStatus and result only on the SDK-result path and is null on all
         * other paths.
         */
        fun onResult(success: Boolean, message: String?, extraInfo: Map<String, Any?>?)
    }
}
