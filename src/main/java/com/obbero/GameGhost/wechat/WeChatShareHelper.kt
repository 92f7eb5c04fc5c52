/*
 * Wraps the WeChat OpenSDK to send text, web-page and image messages to a chosen scene.
 * Construction creates the IWXAPI handle and registers the app id with it, so every share method
 * can later call sendReq on that same handle. Each share method first checks that WeChat is
 * installed. It then fills a WXMediaMessage with the matching media object and wraps it in a
 * SendMessageToWX.Req, tagged with a type-prefixed transaction string and the scene, and returns
 * sendReq's result. Any exception while building or sending is logged and reported as false, so
 * callers get one Boolean for both "not installed" and "failed".
 */
package com.obbero.GameGhost.wechat

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayOutputStream

/**
 * 微信分享工具类
 * 支持分享到微信好友、朋友圈、收藏
 * 要求微信 api-level >= 553779201
 */
class WeChatShareHelper(
    private val context: Context,
    private val appId: String
) {
    /**
     * This handle is created at construction and shared by all methods; the registration in init
     * must come after this assignment, because Kotlin runs property initializers and init blocks
     * in declaration order.
     */
    private val api: IWXAPI = WXAPIFactory.createWXAPI(context, appId)
    
    init {
        // 将应用注册到微信
        api.registerApp(appId)
    }
    
    /**
     * 检查微信是否已安装
     */
    fun isWXAppInstalled(): Boolean {
        // Every share method calls this first and returns false without building a request when it
        // is false.
        return api.isWXAppInstalled
    }
    
    /**
     * 检查微信版本是否支持API
     */
    fun checkWXVersionSupported(): Boolean {
        // TIMELINE_SUPPORTED_SDK_INT is the 553779201 named in the class comment; older WeChat
        // versions report a lower level and get false.
        return api.wxAppSupportAPI >= Build.TIMELINE_SUPPORTED_SDK_INT
    }
    
    /**
     * 分享文本
     * @param text 文本内容
     * @param scene 分享场景（SHARE_TO_SESSION / SHARE_TO_TIMELINE / SHARE_TO_FAVORITE）
     */
    fun shareText(text: String, scene: Int = SHARE_TO_SESSION): Boolean {
        // Returning here skips the try block, so nothing is logged when WeChat is not installed.
        if (!isWXAppInstalled()) {
            return false
        }
        
        return try {
            // 初始化一个WXTextObject对象，填写分享的文本内容
            val textObj = WXTextObject()
            textObj.text = text
            
            // 用WXTextObject对象初始化一个WXMediaMessage对象
            val msg = WXMediaMessage()
            msg.mediaObject = textObj
            // The text is copied into description as well as into the text object, so the message
            // carries the same string in both places.
            msg.description = text
            
            // 构造一个Req
            val req = SendMessageToWX.Req()
            req.transaction = buildTransaction("text")
            req.message = msg
            // The scene is passed through unchecked; the companion constants 0, 1 and 2 select
            // friend chat, Moments and Favorites.
            req.scene = scene
            
            // 调用api接口发送数据到微信
            api.sendReq(req)
        } catch (e: Exception) {
            Log.e(TAG, "分享文本失败", e)
            false
        }
    }
    
    /**
     * 分享网页
     * @param url 网页链接
     * @param title 网页标题
     * @param description 网页描述
     * @param thumbBitmap 缩略图（可选）
     * @param scene 分享场景
     */
    fun shareWebPage(
        url: String,
        title: String,
        description: String,
        thumbBitmap: Bitmap? = null,
        scene: Int = SHARE_TO_SESSION
    ): Boolean {
        if (!isWXAppInstalled()) {
            return false
        }
        
        return try {
            // 初始化一个WXWebpageObject，填写url
            val webpage = WXWebpageObject()
            webpage.webpageUrl = url
            
            // 用WXWebpageObject对象初始化一个WXMediaMessage对象
            val msg = WXMediaMessage(webpage)
            msg.title = title
            msg.description = description
            
            // 设置缩略图
            if (thumbBitmap != null) {
                // Without a thumbnail, thumbData stays unset and only the title, description and
                // url are sent.
                msg.thumbData = bitmapToByteArray(thumbBitmap)
            }
            
            // 构造一个Req
            val req = SendMessageToWX.Req()
            req.transaction = buildTransaction("webpage")
            req.message = msg
            req.scene = scene
            
            // 调用api接口发送数据到微信
            api.sendReq(req)
        } catch (e: Exception) {
            Log.e(TAG, "分享网页失败", e)
            false
        }
    }
    
    /**
     * 分享图片
     * @param bitmap 图片Bitmap
     * @param scene 分享场景
     */
    fun shareImage(bitmap: Bitmap, scene: Int = SHARE_TO_SESSION): Boolean {
        if (!isWXAppInstalled()) {
            return false
        }
        
        return try {
            // 初始化WXImageObject和WXMediaMessage对象
            val imageObj = WXImageObject(bitmap)
            val msg = WXMediaMessage()
            msg.mediaObject = imageObj
            
            // 设置缩略图
            val thumbBitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true)
            msg.thumbData = bitmapToByteArray(thumbBitmap)
            // The scaled copy is only needed until its bytes are taken, so it is released right
            // after compression.
            thumbBitmap.recycle()
            
            // 构造一个Req
            val req = SendMessageToWX.Req()
            req.transaction = buildTransaction("img")
            req.message = msg
            req.scene = scene
            
            // 调用api接口发送数据到微信
            api.sendReq(req)
        } catch (e: Exception) {
            Log.e(TAG, "分享图片失败", e)
            false
        }
    }
    
    /**
     * 构建唯一的事务标识
     */
    private fun buildTransaction(type: String): String {
        // The result is the type, an underscore and the current time in milliseconds, such as
        // "webpage_" followed by that number; the prefix lets a response's transaction be traced
        // back to the kind of share.
        return "${type}_${System.currentTimeMillis()}"
    }
    
    /**
     * Bitmap转字节数组
     */
    private fun bitmapToByteArray(bitmap: Bitmap): ByteArray {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // PNG output is lossless, so the byte size depends on the image content rather than on the
        // quality value.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        return byteArrayOutputStream.toByteArray()
    }
    
    companion object {
        private const val TAG = "WeChatShareHelper"
        /**
         * These are the values the scene parameters expect, and SHARE_TO_SESSION is their default.
         */
        const val SHARE_TO_SESSION = 0      // 分享到微信好友
        const val SHARE_TO_TIMELINE = 1     // 分享到朋友圈
        const val SHARE_TO_FAVORITE = 2     // 分享到收藏
    }
}
