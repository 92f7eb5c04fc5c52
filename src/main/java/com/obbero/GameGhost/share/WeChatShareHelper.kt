/*
 * Wraps the WeChat OpenSDK for one app ID. The constructor creates and registers an IWXAPI; the
 * share methods put a text or webpage object into a WXMediaMessage, wrap it in a
 * SendMessageToWX.Req with a scene and transaction tag, and send it. Each share method first
 * checks that WeChat is installed and returns false rather than throwing on failure. If API
 * creation fails, wxApi stays null and every check and send reports false.
 */
package com.obbero.GameGhost.share

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayOutputStream

/**
 * 微信分享辅助类
 * 提供微信分享功能的封装，支持文本、网页等分享类型
 */
class WeChatShareHelper(
    private val context: Context,
    private val appId: String
) {

    /**
     * Null until initWXAPI succeeds; every use goes through ?. so a failed setup degrades to false
     * results.
     */
    private var wxApi: IWXAPI? = null

    companion object {
        private const val TAG = "WeChatShareHelper"
        
        /** 分享到会话 */
        const val SHARE_TO_SESSION = 0
        
        /** 分享到朋友圈 */
        const val SHARE_TO_TIMELINE = 1
        
        /** 分享到收藏 */
        const val SHARE_TO_FAVORITE = 2
    }

    init {
        initWXAPI()
    }

    /**
     * 初始化微信API
     */
    private fun initWXAPI() {
        try {
            // The third argument enables the SDK's signature check; registerApp then registers the
            // app ID with WeChat before any request is sent.
            wxApi = WXAPIFactory.createWXAPI(context, appId, true)
            wxApi?.registerApp(appId)
        } catch (e: Exception) {
            Log.e(TAG, "初始化微信API失败", e)
        }
    }

    /**
     * 检查微信是否安装
     */
    fun isWXAppInstalled(): Boolean {
        // Comparing with true turns a null API into false.
        return wxApi?.isWXAppInstalled == true
    }

    /**
     * 检查微信是否支持API
     */
    fun isWXAppSupportAPI(): Boolean {
        // wxAppSupportAPI is the API level reported by the installed WeChat; zero, or a null API,
        // counts as unsupported.
        return (wxApi?.wxAppSupportAPI ?: 0) != 0
    }

    /**
     * 分享文本消息
     * 
     * @param text 要分享的文本内容
     * @param scene 分享场景：SHARE_TO_SESSION(会话)、SHARE_TO_TIMELINE(朋友圈)、SHARE_TO_FAVORITE(收藏)
     * @return 是否发送成功
     */
    fun shareText(
        text: String,
        scene: Int = SHARE_TO_SESSION
    ): Boolean {
        if (!isWXAppInstalled()) {
            Log.e(TAG, "微信未安装")
            return false
        }

        return try {
            // 初始化一个WXTextObject对象
            val textObj = WXTextObject().apply {
                this.text = text
            }

            // 用WXTextObject对象初始化一个WXMediaMessage对象
            val msg = WXMediaMessage().apply {
                mediaObject = textObj
                description = text
            }

            // 构造一个Req
            val req = SendMessageToWX.Req().apply {
                transaction = buildTransaction("text")
                message = msg
                this.scene = scene
            }

            // 调用api接口发送数据到微信
            wxApi?.sendReq(req) ?: false
        } catch (e: Exception) {
            Log.e(TAG, "分享文本失败", e)
            false
        }
    }

    /**
     * 分享网页消息
     * 
     * @param url 网页链接
     * @param title 消息标题
     * @param description 消息描述
     * @param thumbBitmap 缩略图（可选）
     * @param scene 分享场景：SHARE_TO_SESSION(会话)、SHARE_TO_TIMELINE(朋友圈)、SHARE_TO_FAVORITE(收藏)
     * @return 是否发送成功
     */
    fun shareWebPage(
        url: String,
        title: String,
        description: String = "",
        thumbBitmap: Bitmap? = null,
        scene: Int = SHARE_TO_SESSION
    ): Boolean {
        if (!isWXAppInstalled()) {
            Log.e(TAG, "微信未安装")
            return false
        }

        return try {
            // 初始化一个WXWebpageObject对象
            val webpage = WXWebpageObject().apply {
                webpageUrl = url
            }

            // 用WXWebpageObject对象初始化一个WXMediaMessage对象
            val msg = WXMediaMessage(webpage).apply {
                this.title = title
                this.description = description

                // 设置缩略图
                if (thumbBitmap != null) {
                    // Only set when a bitmap is supplied; ShareInterface never passes one, so its
                    // webpage shares carry no thumbnail.
                    setThumbImage(thumbBitmap)
                }
            }

            // 构造一个Req
            val req = SendMessageToWX.Req().apply {
                transaction = buildTransaction("webpage")
                this.message = msg
                this.scene = scene
            }

            // 调用api接口发送数据到微信
            wxApi?.sendReq(req) ?: false
        } catch (e: Exception) {
            Log.e(TAG, "分享网页失败", e)
            false
        }
    }

    /**
     * 创建默认缩略图
     * 读取应用图标，但不生成缩略图，始终返回null
     */
    private fun createDefaultThumb(): Bitmap? {
        try {
            context.packageManager.getApplicationIcon(context.packageName)
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * 压缩图片至指定大小
     * 默认上限为32KB
     */
    private fun compressImage(bitmap: Bitmap, maxSize: Int = 32 * 1024): ByteArray? {
        return try {
            val outputStream = ByteArrayOutputStream()
            // Quality starts at 100 and drops by 10 while the JPEG exceeds maxSize, so at most 11
            // encodings run (100, 90, …, 0); if quality 0 is still too large, that oversized
            // result is returned anyway.
            var quality = 100
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)

            var bytes = outputStream.toByteArray()
            while (bytes.size > maxSize && quality > 0) {
                // reset() empties the stream so the next encoding replaces the previous bytes
                // instead of appending to them.
                outputStream.reset()
                quality -= 10
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
                bytes = outputStream.toByteArray()
            }

            bytes
        } catch (e: Exception) {
            Log.e(TAG, "压缩图片失败", e)
            null
        }
    }

    /**
     * 构建事务ID：类型加当前时间戳
     */
    private fun buildTransaction(type: String): String {
        // For type "webpage" at 123456 ms this gives "webpage_123456"; two calls of the same type
        // within one millisecond get the same ID.
        return "${type}_${System.currentTimeMillis()}"
    }
}
