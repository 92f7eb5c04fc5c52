/*
 * Shows how a caller drives WeChatPayManager. init stores the context, takes the manager singleton
 * and registers a receiver for the pay-result broadcast; after that, any of the three pay entry
 * points can be called, and cleanup unregisters at the end. Payment outcomes arrive by two routes,
 * the PayCallback passed to the manager and the broadcast with action
 * com.obbero.WECHAT_PAY_RESULT, and both end in handlePaymentSuccess or handlePaymentFailure.
 * payWithJsonString builds a parameter map and hands it to payWithCallback, which checks
 * installation and pay support first. Every pay method returns silently if init has not run.
 */
package com.obbero.GameGhost.wechat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseResp
import org.json.JSONObject

class WeChatPayExample {

    companion object {
        private const val TAG = "WeChatPayExample"
    }

    private var payManager: WeChatPayManager? = null
    private var payResultReceiver: PayResultBroadcastReceiver? = null
    /**
     * This is held from init until cleanup. Registering and unregistering the receiver both need
     * it, so cleanup clears it last.
     */
    private var context: Context? = null

    /**
     * 初始化微信支付示例
     */
    fun init(context: Context) {
        this.context = context
        payManager = WeChatPayManager.getInstance(context)
        registerPayResultReceiver()
    }

    /**
     * 使用回调方式支付示例
     */
    fun payWithCallback(payParams: Map<String, Any>) {
        // payManager is null until init. In that case the method returns without calling any
        // handler, so the caller gets no result at all.
        if (payManager == null) {
            return
        }

        // 先检查微信是否安装
        if (!payManager!!.isWeChatInstalled()) {
            Log.e(TAG, "微信未安装")
            return
        }

        // 检查微信是否支持支付功能
        if (!payManager!!.checkWeChatSupportPay()) {
            Log.e(TAG, "微信版本不支持支付")
            return
        }

        // 调起微信支付
        payManager!!.payWithParams(payParams, object : WeChatPayManager.PayCallback {
            // A false success goes to handlePaymentFailure, which reads errCode from extraInfo
            // when it is present.
            override fun onResult(success: Boolean, errorMessage: String?, extraInfo: Map<String, Any>?) {

                if (success) {
                    // 支付成功
                    handlePaymentSuccess(extraInfo)
                } else {
                    // 支付失败
                    Log.e(TAG, "支付失败: $errorMessage")
                    handlePaymentFailure(errorMessage, extraInfo)
                }
            }
        })
    }

    /**
     * 使用详细参数调用支付
     */
    fun payWithDetailParams(
        appId: String,
        partnerId: String,
        prepayId: String,
        packageValue: String = "Sign=WXPay",
        nonceStr: String,
        timeStamp: String,
        sign: String
    ) {
        if (payManager == null) {
            return
        }

        // Unlike payWithCallback, this path runs no installed or pay-support check before calling
        // pay.
        payManager!!.pay(
            appId,
            partnerId,
            prepayId,
            packageValue,
            nonceStr,
            timeStamp,
            sign,
            object : WeChatPayManager.PayCallback {
                override fun onResult(success: Boolean, errorMessage: String?, extraInfo: Map<String, Any>?) {
                    if (success) {
                        // 支付成功
                        handlePaymentSuccess(extraInfo)
                    } else {
                        // 支付失败
                        Log.e(TAG, "支付失败: $errorMessage")
                        handlePaymentFailure(errorMessage, extraInfo)
                    }
                }
            })
    }

    /**
     * 从JSON字符串解析并调用支付
     */
    fun payWithJsonString(jsonString: String) {
        try {
            val jsonObject = JSONObject(jsonString)

            // 构建支付参数Map
            val payParams = mutableMapOf<String, Any>()
            // Only these seven keys are copied, and only when present, so a missing key is simply
            // absent from the map. getString also turns a numeric value, such as a timeStamp of
            // 12345, into the string "12345".
            for (key in listOf("appId", "partnerId", "prepayId", "package", "nonceStr", "timeStamp", "sign")) {
                if (jsonObject.has(key)) {
                    payParams[key] = jsonObject.getString(key)
                }
            }
            // 使用Map参数调用支付
            payWithCallback(payParams)
        } catch (e: Exception) {
            // Text that is not a JSON object throws here. The failure handler then gets null
            // extraInfo, so no errCode branch matches.
            Log.e(TAG, "解析支付参数JSON失败", e)
            handlePaymentFailure("支付参数格式错误", null)
        }
    }

    /**
     * 注册支付结果广播接收器
     */
    private fun registerPayResultReceiver() {
        if (context == null) {
            return
        }

        payResultReceiver = PayResultBroadcastReceiver()
        val filter = IntentFilter("com.obbero.WECHAT_PAY_RESULT")
        // From API 33, the receiver is registered with RECEIVER_NOT_EXPORTED so broadcasts from
        // other apps are not delivered. Older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context!!.registerReceiver(payResultReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context!!.registerReceiver(payResultReceiver, filter)
        }
    }

    /**
     * 取消注册支付结果广播接收器
     */
    fun unregisterPayResultReceiver() {
        // Nulling the receiver makes a second call a no-op. Without it, the call would unregister
        // an already removed receiver, which throws IllegalArgumentException.
        if (context != null && payResultReceiver != null) {
            context!!.unregisterReceiver(payResultReceiver)
            payResultReceiver = null
        }
    }

    private fun handlePaymentSuccess(extraInfo: Map<String, Any?>?) {
        // 支付成功后的业务逻辑
        // 例如：跳转到成功页面、更新订单状态等
    }

    /**
     * 处理支付失败
     * @param errorMessage 错误消息
     * @param extraInfo 额外信息，包含errCode等
     */
    private fun handlePaymentFailure(errorMessage: String?, extraInfo: Map<String, Any?>?) {
        Log.e(TAG, "支付失败: $errorMessage, 额外信息: $extraInfo")

        // 根据不同的错误码处理不同的失败场景
        val errCode = extraInfo?.get("errCode") as? Int

        when (errCode) {
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
            }
            // These four codes add a second log line that carries the numeric code.
            BaseResp.ErrCode.ERR_COMM, BaseResp.ErrCode.ERR_SENT_FAILED, BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_UNSUPPORT -> {
                Log.e(TAG, "支付出现错误，错误码: $errCode")
            }
        }
    }

    /**
     * 清理资源
     */
    fun cleanup() {
        // The receiver is unregistered before context is nulled, because unregistering needs the
        // context.
        unregisterPayResultReceiver()
        payManager?.cleanup()
        context = null
        payManager = null
    }

    /**
     * 支付结果广播接收器
     */
    private inner class PayResultBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The action is checked again because onReceive accepts any Intent. An intent with
            // another action is ignored.
            if (intent?.action == "com.obbero.WECHAT_PAY_RESULT") {
                val success = intent.getBooleanExtra("success", false)
                val errorMessage = intent.getStringExtra("message")
                val extraInfoSerializable = intent.getSerializableExtra("extraInfo")
                // Only a HashMap extra is used; any other type, or a missing extra, yields null.
                // The unchecked cast does not verify that the keys are strings.
                val extraInfo = if (extraInfoSerializable is HashMap<*, *>) {
                    @Suppress("UNCHECKED_CAST")
                    extraInfoSerializable as HashMap<String, Any?>
                } else {
                    null
                }

                if (success) {
                    // 支付成功
                    handlePaymentSuccess(extraInfo)
                } else {
                    // 支付失败
                    handlePaymentFailure(errorMessage, extraInfo)
                }
            }
        }
    }
}
