/*
 * Wraps the WeChat open SDK to open WeChat's merchant-transfer confirmation page and hand the
 * outcome back to callers. One shared instance, created through getInstance, registers the SDK
 * when it is built. requestTransferConfirm, or its map-based variant, validates inputs, builds a
 * URL-encoded query, stores the caller's callback under a random id and sends the request. When
 * handleTransferConfirmResult is given the WXOpenBusinessView.Resp, it derives a single outcome,
 * invokes every stored callback with it and empties the store. A caller can therefore be called
 * twice: once right after launch, then again with the confirmation result.
 */
package com.obbero.GameGhost.payment

import android.content.Context
import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject

/**
 * 微信转账管理器
 * 用于商家直接请求向用户确认收款
 */
class WeChatTransferManager private constructor(private val context: Context) {
    companion object {
        private const val TAG = "WeChatTransferManager"
        
        // 从微信开放平台获取的AppID
        private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
        
        // 业务类型
        private const val BUSINESS_TYPE = "requestMerchantTransfer"
        
        @Volatile
        private var instance: WeChatTransferManager? = null
        
        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second null check inside synchronized stops two threads from each building one. The
         * application context is kept, so the singleton never holds on to the passed-in Activity
         * or Service.
         */
        fun getInstance(context: Context): WeChatTransferManager {
            return instance ?: synchronized(this) {
                instance ?: WeChatTransferManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
    
    private var wxApi: IWXAPI? = null
    /**
     * Callbacks waiting for a confirmation result. The keys only keep entries apart, because
     * handleTransferConfirmResult drains all of them at once.
     */
    private val completionHandlers = ConcurrentHashMap<String, TransferCallback>()
    
    interface TransferCallback {
        @Throws(JSONException::class)
        fun onResult(success: Boolean, message: String?, extraInfo: Map<String, Any>?)
    }
    
    init {
        initWXAPI()
    }
    
    private fun initWXAPI() {
        try {
            // If creation throws, wxApi stays null, both check methods report false, and every
            // request ends with the not-installed message.
            wxApi = WXAPIFactory.createWXAPI(context, WECHAT_APP_ID, true)
            wxApi?.registerApp(WECHAT_APP_ID)
        } catch (e: Exception) {
            Log.e(TAG, "初始化微信API失败", e)
        }
    }
    
    /**
     * 检查微信是否安装
     */
    fun checkWeChatInstalled(): Boolean {
        return wxApi?.isWXAppInstalled ?: false
    }
    
    /**
     * 检查微信版本是否支持
     */
    fun checkWXVersionSupport(): Boolean {
        // Any non-zero supported API level counts as supported. A null wxApi gives 0 and therefore
        // false.
        val supportApi = wxApi?.wxAppSupportAPI ?: 0
        return supportApi != 0
    }
    
    /**
     * 请求向用户确认收款
     * @param mchId 商户号
     * @param appId AppID
     * @param packageInfo package信息
     * @param callback 结果回调
     */
    @Throws(JSONException::class)
    fun requestTransferConfirm(mchId: String, appId: String, packageInfo: String, callback: TransferCallback?) {
        // 检查微信安装
        if (!checkWeChatInstalled()) {
            callback?.onResult(false, "微信未安装，请先安装微信", null)
            return
        }
        
        // 检查版本支持
        if (!checkWXVersionSupport()) {
            callback?.onResult(false, "微信版本过低，请升级微信到8.0.45及以上版本", null)
            return
        }
        
        // 检查参数
        if (mchId.isEmpty() || appId.isEmpty() || packageInfo.isEmpty()) {
            callback?.onResult(false, "参数不能为空", null)
            return
        }
        
        // By this point the install, version and empty-argument checks have run in that order, and
        // each failure calls back once and returns.
        try {
            // 构造查询参数
            val query = "mchId=" + URLEncoder.encode(mchId, "UTF-8") + "&" +
                    "appId=" + URLEncoder.encode(appId, "UTF-8") + "&" +
                    "package=" + encodePackageInfo(packageInfo)
            
            // 构造请求
            val req = WXOpenBusinessView.Req().apply {
                businessType = BUSINESS_TYPE
                this.query = query
            }
            
            // 存储回调处理器
            val callId = UUID.randomUUID().toString()
            // After a successful send this entry stays in the map, so the same callback is invoked
            // again later by handleTransferConfirmResult.
            callback?.let { completionHandlers[callId] = it }
            
            // 发送请求
            val success = wxApi?.sendReq(req) ?: false
            
            if (!success) {
                callback?.onResult(false, "调起微信收款确认页面失败，请确保微信版本 >= 8.0.45", null)
                // Removing the entry keeps a later response from calling this callback after it
                // was already told of the failure.
                completionHandlers.remove(callId)
            } else {
                // 立即回调一个成功通知，实际结果在handleTransferConfirmResult中处理
                callback?.onResult(true, "已成功调起微信收款确认页面", 
                    mapOf("note" to "请等待用户在微信中确认收款，实际结果以微信回调为准"))
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "调起微信收款确认页面失败", e)
            // callId is declared inside the try block, so the catch removes the entry by value;
            // this drops the first entry equal to this callback.
            callback?.let { completionHandlers.values.remove(it) }
            callback?.onResult(false, "调起失败: ${e.message}", null)
        }
    }
    
    /**
     * 从Map参数请求转账确认
     */
    @Throws(JSONException::class)
    fun requestTransferConfirmWithParams(params: Map<String, Any>, callback: TransferCallback?) {
        // Each field tries the camelCase key first, then the snake_case key, and for mchId and
        // appId also the wechat-prefixed forms. A missing or non-String value falls through to "",
        // which requestTransferConfirm then rejects as empty.
        val packageInfo = params["packageInfo"] as? String ?: params["package_info"] as? String ?: ""
        val mchId = params["mchId"] as? String ?: params["mch_id"] as? String ?: 
            params["wechatMchId"] as? String ?: params["wechat_mch_id"] as? String ?: ""
        val appId = params["appId"] as? String ?: params["app_id"] as? String ?: 
            params["wechatAppId"] as? String ?: params["wechat_app_id"] as? String ?: ""
        
        requestTransferConfirm(mchId, appId, packageInfo, callback)
    }
    
    /**
     * 处理微信调起收款确认结果
     * 需要在接收到微信回调时调用
     */
    @Throws(JSONException::class)
    fun handleTransferConfirmResult(resp: WXOpenBusinessView.Resp) {
        val extraInfo = mutableMapOf<String, Any>()
        var success = false
        var message: String? = null
        
        // 处理extMsg中的result
        val extMsgStr = resp.extMsg
        // The result in extMsg takes priority over errCode. For example, {"result":"cancel"} gives
        // false with the cancel message whatever errCode holds. JSON without a result key yields
        // "" and the unknown-result message, which still prevents the errCode fallback.
        if (!extMsgStr.isNullOrEmpty()) {
            try {
                val jsonObject = JSONObject(extMsgStr)
                val result = jsonObject.optString("result", "")
                
                when (result) {
                    "success" -> {
                        success = true
                        message = "用户已确认收款"
                    }
                    "fail" -> {
                        success = false
                        message = "用户确认收款失败"
                    }
                    "cancel" -> {
                        success = false
                        message = "用户取消确认收款"
                    }
                    else -> {
                        success = false
                        message = "未知确认收款结果: $result"
                    }
                }
                extraInfo["result"] = result
            } catch (e: Exception) {
                // On malformed JSON, message stays null, so the errCode branch below decides the
                // outcome.
                Log.e(TAG, "解析extMsg失败", e)
            }
        }
        
        // 如果没有从extMsg获取到结果，则使用errCode
        if (message == null) {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    success = true
                    message = "调起成功"
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    success = false
                    message = "用户取消"
                }
                else -> {
                    success = false
                    message = "调起失败，错误码: ${resp.errCode}"
                }
            }
        }
        
        // errCode and businessType are added in every case, including when extMsg decided the
        // result.
        extraInfo["errCode"] = resp.errCode
        extraInfo["businessType"] = resp.businessType ?: ""
        
        // 触发所有等待的回调
        val handlers = completionHandlers.toMap()
        completionHandlers.clear()
        
        handlers.forEach { (_, callback) ->
            callback.onResult(success, message, extraInfo)
        }
    }
    
    /**
     * 编码package信息
     */
    private fun encodePackageInfo(packageInfo: String): String {
        // URLEncoder writes a space as '+', leaves '*' unencoded and turns '~' into %7E, so the chain
        // below swaps those.
        return try {
            // 使用URL编码，特殊字符额外处理
            val encoded = URLEncoder.encode(packageInfo, "UTF-8")
            // 替换URL编码中的特殊字符
            encoded.replace("+", "%20")
                   .replace("*", "%2A")
                   .replace("%7E", "~")
        } catch (e: Exception) {
            // If encoding throws, the raw text is sent unencoded. Normally "a b*~" encodes to
            // "a+b*%7E" and the chain turns it into "a%20b%2A~". A literal '+' in the input was
            // already encoded as %2B, so the first replace only affects spaces.
            Log.e(TAG, "编码package信息失败", e)
            packageInfo
        }
    }
}
