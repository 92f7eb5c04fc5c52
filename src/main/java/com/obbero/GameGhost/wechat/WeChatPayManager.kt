/*
 * Wraps the WeChat open SDK's IWXAPI to launch payment requests and route their outcomes back to
 * callers. pay checks install state, SDK level and parameters, builds a PayReq, registers the
 * optional callback under a random key with its own timeout Timer, then hands the request to
 * WeChat. payWithParams maps a loosely keyed map onto pay. Outcomes arrive later through
 * handlePayResult, which whatever receives the WeChat response must call; it broadcasts an intent
 * and fires every pending callback, clearing all keys and timers at once, while a timeout or a
 * failed send clears only its own key. The two concurrent maps are shared by the calling thread,
 * the Timer threads and the result path.
 */
package com.obbero.GameGhost.wechat

import android.content.Context
import android.content.Intent
import android.util.Log
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.Serializable
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * 微信支付管理器
 * 用于处理Android原生微信支付功能
 */
class WeChatPayManager private constructor(private val context: Context) {
    /**
     * Built from the application context that getInstance passes in, so the singleton keeps no
     * Activity alive.
     */
    private val api: IWXAPI = WXAPIFactory.createWXAPI(context, WECHAT_APP_ID, true)
    
    // 存储待处理的支付回调
    private val payCompletionHandlers = ConcurrentHashMap<String, PayCallback>()
    // 存储支付超时定时器
    private val payTimeoutTimers = ConcurrentHashMap<String, Timer>()
    
    companion object {
        private const val TAG = "WeChatPayManager"
        private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
        // Passed to Timer.schedule as a delay in milliseconds; each pending payment that has a
        // callback gets its own Timer, and so its own thread.
        private const val PAY_TIMEOUT = 300000L // 5分钟超时
        
        // Volatile so the unlocked first read in getInstance sees a fully constructed instance.
        @Volatile
        private var instance: WeChatPayManager? = null
        
        // Double-checked locking: only the first call constructs the manager, and the context
        // passed to any later call is ignored.
        fun getInstance(context: Context): WeChatPayManager {
            return instance ?: synchronized(this) {
                instance ?: WeChatPayManager(context.applicationContext).also { instance = it }
            }
        }
    }
    
    /**
     * Property initializers run before this block, so api already exists here; registration has to
     * precede any sendReq.
     */
    init {
        // 注册微信支付
        api.registerApp(WECHAT_APP_ID)
    }
    
    /**
     * 检查微信是否已安装
     */
    fun isWeChatInstalled(): Boolean {
        return api.isWXAppInstalled
    }
    
    /**
     * 检查微信版本是否支持支付
     */
    fun checkWeChatSupportPay(): Boolean {
        // Compares the API level the installed WeChat reports with the SDK's minimum level for
        // payment.
        return api.wxAppSupportAPI >= Build.PAY_SUPPORTED_SDK_INT
    }
    
    /**
     * 发起微信支付
     * @param appId 应用ID
     * @param partnerId 商户号
     * @param prepayId 预支付ID
     * @param packageValue 扩展字段
     * @param nonceStr 随机字符串
     * @param timeStamp 时间戳
     * @param sign 签名
     * @param callback 支付结果回调
     */
    fun pay(
        appId: String,
        partnerId: String,
        prepayId: String,
        packageValue: String,
        nonceStr: String,
        timeStamp: String,
        sign: String,
        callback: PayCallback? = null
    ) {
        // 检查微信是否安装
        if (!isWeChatInstalled()) {
            // These early exits run before any key or timer is created, so there is nothing to
            // clean up.
            callback?.onResult(false, "微信未安装", null)
            return
        }
        
        // 检查版本是否支持
        if (!checkWeChatSupportPay()) {
            callback?.onResult(false, "微信版本过低，不支持支付功能", null)
            return
        }
        
        // 检查参数是否完整
        if (appId.isEmpty() || partnerId.isEmpty() || prepayId.isEmpty() ||
            nonceStr.isEmpty() || timeStamp.isEmpty() || sign.isEmpty()) {
            // packageValue is not among the checked fields here; only payWithParams requires it.
            Log.e(TAG, "支付参数不完整")
            callback?.onResult(false, "支付参数不完整", null)
            return
        }
        
        try {
            // 构建支付请求
            val req = PayReq().apply {
                this.appId = appId
                this.partnerId = partnerId
                this.prepayId = prepayId
                this.packageValue = packageValue
                this.nonceStr = nonceStr
                this.timeStamp = timeStamp
                this.sign = sign
            }
            
            // 生成支付唯一标识
            val payKey = UUID.randomUUID().toString()
            
            // The handler and timer are stored before sendReq, so a response or timeout arriving
            // at any point finds them. Without a callback nothing is tracked, and the result goes
            // out only as a broadcast.
            callback?.let {
                // 注册回调
                payCompletionHandlers[payKey] = it
                
                // 设置支付超时定时器
                val timer = Timer()
                // The task runs on the Timer's background thread, so a timeout reaches the
                // callback off the main thread.
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        handlePayTimeout(payKey)
                    }
                }, PAY_TIMEOUT)
                // Kept so that cleanupPayment or notifyPayResult can cancel it, which also ends
                // the Timer's thread.
                payTimeoutTimers[payKey] = timer
            }
            
            // 发起支付
            val success = api.sendReq(req)
            // false means the request was not handed to WeChat. The failure is reported at once
            // and the key is removed, so the timer cannot report a second time.
            if (!success) {
                Log.e(TAG, "调起支付失败")
                // The lookup is null when no callback was given, so nothing is invoked in that
                // case.
                payCompletionHandlers[payKey]?.onResult(false, "调起支付失败", null)
                cleanupPayment(payKey)
            }
        } catch (e: Exception) {
            Log.e(TAG, "支付过程中发生异常", e)
            // Exceptions from building the request or from sendReq reach the caller with the
            // exception message appended.
            callback?.onResult(false, "支付异常：${e.message}", null)
        }
    }
    
    /**
     * 发起微信支付（使用完整的支付参数对象）
     */
    fun payWithParams(params: Map<String, Any?>, callback: PayCallback? = null) {
        // Each field accepts a camelCase or a lowercase key, and the camelCase key wins when both
        // are present. A non-String value becomes "": for example {"timestamp": 123} as an Int
        // gives null from as? String, then "", and the check below fails.
        val appId = (params["appId"] ?: params["appid"]) as? String ?: ""
        val partnerId = (params["partnerId"] ?: params["partnerid"]) as? String ?: ""
        val prepayId = (params["prepayId"] ?: params["prepayid"]) as? String ?: ""
        // Checks "package" first and falls back to "packageValue".
        val packageValue = (params["package"] ?: params["packageValue"]) as? String ?: ""
        val nonceStr = (params["nonceStr"] ?: params["noncestr"]) as? String ?: ""
        val timeStamp = (params["timeStamp"] ?: params["timestamp"]) as? String ?: ""
        val sign = params["sign"] as? String ?: ""
        
        // Unlike pay, this also requires packageValue to be non-empty.
        if (appId.isEmpty() || partnerId.isEmpty() || prepayId.isEmpty() || 
            packageValue.isEmpty() || nonceStr.isEmpty() || timeStamp.isEmpty() || sign.isEmpty()) {
            Log.e(TAG, "支付参数不完整")
            callback?.onResult(false, "支付参数不完整", null)
            return
        }
        
        pay(appId, partnerId, prepayId, packageValue, nonceStr, timeStamp, sign, callback)
    }
    
    /**
     * 处理支付结果
     */
    fun handlePayResult(payResp: PayResp) {
        val resultInfo = mutableMapOf<String, Any>()
        var success = false
        var errorMessage: String? = null
        
        when (payResp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                success = true
                // errCode is written again below for every branch; returnKey is present only on
                // success.
                resultInfo["errCode"] = payResp.errCode
                resultInfo["returnKey"] = payResp.returnKey ?: ""
                errorMessage = "支付成功"
            }
            BaseResp.ErrCode.ERR_COMM -> {
                errorMessage = "签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等"
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                errorMessage = "用户取消支付"
            }
            BaseResp.ErrCode.ERR_SENT_FAILED -> {
                errorMessage = "发送失败"
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                errorMessage = "授权失败"
            }
            BaseResp.ErrCode.ERR_UNSUPPORT -> {
                errorMessage = "微信不支持"
            }
            else -> {
                errorMessage = "未知错误，错误码: ${payResp.errCode}"
            }
        }
        
        // Guarantees that errCode and errStr are in the result map for every outcome, including
        // unknown codes.
        resultInfo["errCode"] = payResp.errCode
        resultInfo["errStr"] = payResp.errStr ?: ""
        
        // 成功时不传递消息
        notifyPayResult(success, if (success) null else errorMessage, resultInfo)
    }
    
    /**
     * 处理支付超时
     */
    private fun handlePayTimeout(payKey: String) {
        // Only this key's callback hears about the timeout; other pending payments keep their
        // handlers and timers.
        payCompletionHandlers[payKey]?.onResult(false, "支付超时，请重试", null)
        cleanupPayment(payKey)
    }
    
    /**
     * 通知支付结果
     */
    private fun notifyPayResult(success: Boolean, message: String?, extraInfo: Map<String, Any>) {
        // 发送广播，让WebView或其他组件知道支付结果
        val intent = Intent("com.obbero.WECHAT_PAY_RESULT").apply {
            putExtra("success", success)
            putExtra("message", message)
            // Copied into a HashMap because putExtra needs a Serializable, which the Map interface
            // is not.
            putExtra("extraInfo", HashMap(extraInfo) as Serializable)
        }
        // The broadcast goes out whether or not any callback is registered.
        context.sendBroadcast(intent)
        
        // 执行所有待处理的回调（通常只有一个）
        val handlers = HashMap(payCompletionHandlers)
        // The snapshot is taken before clearing, so a handler that starts a new pay from inside
        // its callback registers into the emptied map and keeps its entry.
        payCompletionHandlers.clear()
        
        // 取消所有超时定时器
        payTimeoutTimers.forEach { (_, timer) ->
            timer.cancel()
        }
        payTimeoutTimers.clear()
        
        // 回调所有待处理的handler
        handlers.forEach { (_, handler) ->
            try {
                // Every pending handler gets the same outcome. Each call has its own try, so a
                // throwing handler does not stop the rest.
                handler.onResult(success, message, extraInfo)
            } catch (e: Exception) {
                Log.e(TAG, "回调执行异常", e)
            }
        }
    }
    
    /**
     * 清理支付相关资源
     */
    private fun cleanupPayment(payKey: String) {
        payCompletionHandlers.remove(payKey)
        // Both removals do nothing for unknown keys, so calling this after notifyPayResult has
        // already cleared the maps has no effect.
        payTimeoutTimers.remove(payKey)?.cancel()
    }
    
    /**
     * 清理所有资源
     */
    fun cleanup() {
        // Pending callbacks are dropped without being invoked.
        payCompletionHandlers.clear()
        payTimeoutTimers.forEach { (_, timer) ->
            timer.cancel()
        }
        payTimeoutTimers.clear()
    }
    
    /**
     * 支付回调接口
     */
    interface PayCallback {
        /**
         * 支付结果回调
         * @param success 是否支付成功
         * @param errorMessage 错误信息（成功时为null）
         * @param extraInfo 额外信息
         */
        fun onResult(success: Boolean, errorMessage: String?, extraInfo: Map<String, Any>?)
    }
}
