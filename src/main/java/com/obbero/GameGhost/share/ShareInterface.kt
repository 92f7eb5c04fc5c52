/*
 * Exposes two share entry points to JavaScript running in a WebView. Each takes a JSON string,
 * turns it into a data object and passes it on, logging rather than throwing on failure. The QQ
 * path parses into ShareData and hands it, with a logging callback, to the shared ShareManager
 * singleton. The WeChat path parses into WeChatShareData, builds a WeChatShareHelper, checks that
 * WeChat is installed and supports the API, then sends a text or webpage message.
 */
package com.obbero.GameGhost.share

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * JS桥接接口
 * 供WebView中的JavaScript调用分享功能
 */
class ShareInterface(private val context: Context) {

    private val TAG = "ShareInterface"
    /**
     * ShareManager is a process-wide singleton, so whether shares go through depends on
     * initialize() having been called on it elsewhere.
     */
    private val shareManager = ShareManager.getInstance()

    /**
     * 供JavaScript调用的分享方法
     * 
     * @param jsonData JSON格式的分享数据
     */
    @JavascriptInterface
    fun shareToQQ(jsonData: String) {
        // Malformed JSON makes JSONObject throw, and this catch keeps that or any platform failure
        // from crossing back over the JavaScript bridge; errors are only logged.
        try {
            val shareData = parseShareData(jsonData)

            // 创建默认的分享回调
            val callback = object : ShareCallback {
                override fun onSuccess(message: String) {
                }

                // Only failures are logged; success and cancel results are dropped, and the
                // JavaScript caller gets no return value either way.
                override fun onError(error: Throwable, message: String) {
                    Log.e(TAG, "QQ分享失败: $message", error)
                }

                override fun onCancel(message: String) {
                }
            }

            shareManager.shareToQQ(context, shareData, callback)
        } catch (e: Exception) {
            Log.e(TAG, "QQ分享请求处理失败", e)
        }
    }

    /**
     * 供JavaScript调用的微信分享方法
     * 
     * @param jsonData JSON格式的分享数据
     */
    @JavascriptInterface
    fun shareToWeChat(jsonData: String) {
        try {
            val shareData = parseWeChatShareData(jsonData)
            // A new helper, and so a new IWXAPI creation and registration, is made on every call.
            val wxHelper = WeChatShareHelper(context, "YOUR_WECHAT_APP_ID")
            // Both checks return silently, so a page calling this without a usable WeChat gets no
            // error and no log entry.
            if (!wxHelper.isWXAppInstalled()) {
                return
            }

            if (!wxHelper.isWXAppSupportAPI()) {
                return
            }

            // The raw shareType is matched case-sensitively, unlike the QQ path, so "Text" falls
            // to the else branch and is sent as a webpage.
            val success = when (shareData.shareType) {
                "text" -> {
                    wxHelper.shareText(shareData.content, shareData.scene)
                }
                "webpage" -> {
                    wxHelper.shareWebPage(
                        url = shareData.url,
                        title = shareData.title,
                        description = shareData.description,
                        scene = shareData.scene
                    )
                }
                else -> wxHelper.shareWebPage(
                    url = shareData.url,
                    title = shareData.title,
                    description = shareData.description,
                    scene = shareData.scene
                )
            }

            if (!success) {
                Log.e(TAG, "微信分享请求发送失败")
            }
        } catch (e: Exception) {
            Log.e(TAG, "微信分享请求处理失败", e)
        }
    }

    /**
     * 解析分享数据
     * 
     * JSON格式示例：
     * {
     *   "shareType": "miniprogram",
     *   "title": "标题",
     *   "summary": "摘要",
     *   "targetUrl": "https://share.example",
     *   "imageUrl": "https://share.example/image.jpg",
     *   "appName": "应用名称",
     *   "miniProgramAppId": "小程序AppId",
     *   "miniProgramPath": "pages/index/index"
     * }
     */
    private fun parseShareData(jsonData: String): ShareData {
        val json = JSONObject(jsonData)
        
        // Lowercased first, so "MiniProgram" and "MINI_PROGRAM" both map to MINI_PROGRAM; a
        // missing or unknown value becomes DEFAULT.
        val shareTypeString = json.optString("shareType", "default").lowercase()
        val shareType = when (shareTypeString) {
            "image" -> ShareType.IMAGE
            "music" -> ShareType.MUSIC
            "miniprogram", "mini_program" -> ShareType.MINI_PROGRAM
            else -> ShareType.DEFAULT
        }

        // optString returns the given fallback for absent keys, so an input of "{}" still yields a
        // complete ShareData.
        return ShareData(
            title = json.optString("title", "GameGhost"),
            summary = json.optString("summary", "精彩内容分享"),
            targetUrl = json.optString("targetUrl", "https://share.example"),
            imageUrl = json.optString("imageUrl", ""),
            appName = json.optString("appName", "GameGhost"),
            shareType = shareType,
            imageLocalUrl = json.optString("imageLocalUrl", ""),
            audioUrl = json.optString("audioUrl", ""),
            miniProgramAppId = json.optString("miniProgramAppId", ""),
            miniProgramPath = json.optString("miniProgramPath", ""),
            miniProgramType = json.optString("miniProgramType", "3"),
            arkInfo = json.optString("arkInfo", "")
        )
    }

    private fun parseWeChatShareData(jsonData: String): WeChatShareData {
        val json = JSONObject(jsonData)
        // Anything other than timeline or favorite, including a missing key, selects the session
        // scene (0).
        val sceneString = json.optString("scene", "session").lowercase()
        val scene = when (sceneString) {
            "timeline" -> WeChatShareHelper.SHARE_TO_TIMELINE
            "favorite" -> WeChatShareHelper.SHARE_TO_FAVORITE
            else -> WeChatShareHelper.SHARE_TO_SESSION
        }
        return WeChatShareData(
            shareType = json.optString("shareType", "webpage"),
            title = json.optString("title", "GameGhost"),
            description = json.optString("description", "精彩内容分享"),
            content = json.optString("content", ""),
            url = json.optString("url", "https://share.example"),
            imageUrl = json.optString("imageUrl", ""),
            scene = scene
        )
    }
}
