/*
 * Connects a WebView page to native Android features: the page calls sendMessage with a JSON
 * string holding action, requestId and payload, and each known action goes to a handler that
 * answers through sendResponse. Device info, network status, user info and badge requests answer
 * at once. WeChat auth, payments and transfer confirmation answer from a manager callback.
 * Scanning and media picking launch an activity, store the request id in a pending field, and
 * reply only when the host passes the ActivityResult to the matching handle...Result method. A
 * static instance lets outside code push WeChat auth results with requestId 0.
 */
package com.obbero.GameGhost.bridge

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.obbero.GameGhost.payment.AlipayPayManager
import com.obbero.GameGhost.payment.WeChatTransferManager
import com.obbero.GameGhost.qrcode.QRCodeScannerActivity
import com.obbero.GameGhost.wechat.WeChatAuthManager
import com.obbero.GameGhost.wechat.WeChatPayManager
import org.json.JSONObject

/**
 * Android Bridge - Java-JavaScript通信桥梁
 * 用于前端与Android原生代码的双向通信
 */
class AndroidBridge(
    private val context: Context,
    private val webView: WebView?,
    private val qrCodeScannerLauncher: ActivityResultLauncher<Intent>? = null,
    private val imagePickerLauncher: ActivityResultLauncher<Intent>? = null
) {

    /**
     * Holds one process-wide bridge reference, so code that has no bridge object, such as
     * sendAuthResultToFrontend, can still reach the current WebView.
     */
    companion object {
        private const val TAG = "AndroidBridge"

        /**
         * Volatile so an instance set on one thread is seen by reads on another. setInstance
         * replaces any earlier bridge; until it is called, getInstance returns null and pushed
         * results are dropped.
         */
        @Volatile
        private var INSTANCE: AndroidBridge? = null

        fun setInstance(instance: AndroidBridge) {
            INSTANCE = instance
        }

        fun getInstance(): AndroidBridge? {
            return INSTANCE
        }
        
        /**
         * Pushes a WeChat authorization outcome that did not come from a bridge request, so
         * requestId is 0. sendMessage also turns a missing requestId into 0, so the id alone does
         * not tell a push from a request that omitted its id.
         */
        fun sendAuthResultToFrontend(
            success: Boolean,
            code: String?,
            state: String?,
            message: String?
        ) {
            // Nothing is sent when no instance is set, or when code or state is null or empty, so
            // a failure carrying only a message never reaches the page. When something is sent,
            // message becomes the error field and success passes through as given.
            INSTANCE?.let { bridge ->
                if (!code.isNullOrEmpty() && !state.isNullOrEmpty()) {
                    bridge.sendResponse(
                        requestId = 0, // 主动推送，使用0作为requestId
                        success = success,
                        data = mapOf(
                            "code" to code,
                            "state" to state
                        ),
                        error = message,
                        action = "wechatAuth"
                    )
                }
            }
        }
    }
    
    // 当前待处理的Activity请求ID
    private var pendingQRCodeRequestId: Int? = null
    /**
     * Set when the image picker is launched and cleared when its result is handled or the launch
     * fails. Only one id is held, so a second image request before the result replaces the first,
     * and only the later one gets a reply.
     */
    private var pendingImagePickerRequestId: Int? = null
    /**
     * Video requests also launch through imagePickerLauncher. This id, not the launcher, decides
     * whether handleVideoPickerResult answers anything.
     */
    private var pendingVideoPickerRequestId: Int? = null
    /**
     * Copied from the request's maxCount because the ActivityResult that arrives later carries no
     * payload. The result handlers use it to cap how many picked items they read.
     */
    private var pendingImageMaxCount = 1
    private var pendingVideoMaxCount = 1

    /**
     * 接收前端消息
     * 由前端通过JavascriptInterface调用
     */
    @JavascriptInterface
    fun sendMessage(messageJson: String) {
        // Malformed JSON, or any exception that escapes a handler, is only logged. Bad JSON gives
        // no requestId, so the page gets no reply and its request stays unanswered.
        try {
            val message = JSONObject(messageJson)
            val type = message.optString("type", "")
            val action = message.optString("action", "")
            // A missing requestId becomes 0, the same id used for pushed WeChat auth results. A
            // missing payload becomes an empty object, so handlers can call opt methods without
            // null checks.
            val requestId = message.optInt("requestId", 0)
            val payload = message.optJSONObject("payload") ?: JSONObject()
            
            // 根据action分发到不同的处理方法
            when (action) {
                "getDeviceInfo" -> {
                    // Each known action returns right after its handler, which sends its own reply
                    // now or later. Only an unmatched action falls through to the error below,
                    // which echoes the unknown action name back.
                    handleGetDeviceInfo(requestId)
                    return
                }
                "getNetworkStatus" -> {
                    handleGetNetworkStatus(requestId)
                    return
                }
                "getUserInfo" -> {
                    handleGetUserInfo(requestId)
                    return
                }
                "setBadgeCount" -> {
                    handleSetBadgeCount(requestId, payload)
                    return
                }
                "scanQRCode" -> {
                    handleScanQRCode(requestId)
                    return
                }
                "wechatAuth" -> {
                    handleWeChatAuth(requestId, payload)
                    return
                }
                "wechatPay" -> {
                    handleWeChatPay(requestId, payload)
                    return
                }
                "alipayPay" -> {
                    handleAlipayPay(requestId, payload)
                    return
                }
                "wechatTransferConfirm" -> {
                    handleWeChatTransferConfirm(requestId, payload)
                    return
                }
                "selectImage" -> {
                    handleSelectImage(requestId, payload)
                    return
                }
                "selectVideo" -> {
                    handleSelectVideo(requestId, payload)
                    return
                }
                else -> {
                }
            }
            
            // 未知的action，返回错误
            sendResponse(
                requestId = requestId,
                success = false,
                error = "未知的action: $action",
                action = action
            )
        } catch (e: Exception) {
            Log.e(TAG, "处理前端消息失败", e)
        }
    }

    /**
     * 处理获取设备信息请求
     */
    private fun handleGetDeviceInfo(requestId: Int) {
        try {
            // Builds one flat map whose only nested value is safeAreaInsets. Any unexpected
            // exception turns the whole reply into an error that carries the exception message.
            val deviceInfo = mutableMapOf<String, Any>()
            
            // 基础信息
            deviceInfo["platform"] = "Android"
            deviceInfo["version"] = Build.VERSION.RELEASE
            deviceInfo["model"] = Build.MODEL
            
            // 屏幕信息
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? android.view.WindowManager
            // If the WindowManager cast yields null, getMetrics is skipped, and the new
            // DisplayMetrics keeps zero width and height, which are then reported as 0.
            val displayMetrics = android.util.DisplayMetrics()
            windowManager?.defaultDisplay?.getMetrics(displayMetrics)
            deviceInfo["screenWidth"] = displayMetrics.widthPixels.toDouble()
            deviceInfo["screenHeight"] = displayMetrics.heightPixels.toDouble()
            
            // 状态栏高度
            val statusBarHeight = getStatusBarHeight()
            deviceInfo["statusBarHeight"] = statusBarHeight.toDouble()
            
            // 安全区域（Android通过WindowInsetsCompat获取）
            val safeArea = getSafeAreaInsets()
            // Each side falls back to 0.0 if its key is missing from the inset map.
            deviceInfo["safeAreaInsets"] = mapOf(
                "top" to (safeArea["top"]?.toDouble() ?: 0.0),
                "bottom" to (safeArea["bottom"]?.toDouble() ?: 0.0),
                "left" to (safeArea["left"]?.toDouble() ?: 0.0),
                "right" to (safeArea["right"]?.toDouble() ?: 0.0)
            )
            
            // 深色模式
            val isDarkMode = (context.resources.configuration.uiMode and
                    android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                    android.content.res.Configuration.UI_MODE_NIGHT_YES
            // True only when the night bits of uiMode equal UI_MODE_NIGHT_YES, so an undefined
            // night mode counts as false.
            deviceInfo["isDarkMode"] = isDarkMode
            
            // 语言和时区
            deviceInfo["language"] = java.util.Locale.getDefault().language
            // language is the bare language code of the default locale, such as "zh", with no
            // region. timezone is the default zone id, such as "Asia/Shanghai".
            deviceInfo["timezone"] = java.util.TimeZone.getDefault().id
            
            // 应用版本（从PackageInfo获取）
            try {
                // Reads this app's own package. A null versionName becomes "1.0.0", the same value
                // used when the lookup fails.
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                deviceInfo["appVersion"] = packageInfo.versionName ?: "1.0.0"
                // Build号
                deviceInfo["buildNumber"] = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode.toString()
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode.toString()
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e(TAG, "获取应用版本信息失败", e)
                deviceInfo["appVersion"] = "1.0.0"
                deviceInfo["buildNumber"] = "1"
            }
            
            // Reached when every step above succeeds. A failed version lookup alone does not make
            // the reply fail, because its catch fills in defaults.
            sendResponse(requestId, true, deviceInfo, action = "getDeviceInfo")
        } catch (e: Exception) {
            Log.e(TAG, "获取设备信息失败", e)
            sendResponse(requestId, false, error = "获取设备信息失败: ${e.message}", action = "getDeviceInfo")
        }
    }

    /**
     * 获取状态栏高度
     */
    private fun getStatusBarHeight(): Int {
        // Looks up the platform dimen by name at runtime; a resourceId of 0 means it was not
        // found.
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        val height = if (resourceId > 0) {
            context.resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
        // A missing or zero-sized dimen falls back to 24dp scaled by screen density. For example,
        // density 2.75 gives (24 * 2.75).toInt() = 66 px.
        return if (height == 0) {
            (24 * context.resources.displayMetrics.density).toInt() // 默认24dp
        } else {
            height
        }
    }

    /**
     * 获取安全区域（Android通过WindowInsetsCompat获取）
     */
    private fun getSafeAreaInsets(): Map<String, Int> {
        val insets = mutableMapOf<String, Int>()
        try {
            // 优先使用 WindowInsetsCompat API 获取精确的安全区域信息
            if (context is android.app.Activity) {
                // Exact insets are read only when context is an Activity whose root view already
                // has window insets. Otherwise, or when any step throws, the resource-based values
                // below are used.
                val window = context.window
                val rootView = window.decorView.rootView
                val rootWindowInsets = ViewCompat.getRootWindowInsets(rootView)
                
                if (rootWindowInsets != null) {
                    // systemBars covers both the status bar and the navigation bar. The four
                    // values are pixels, like the fallback heights.
                    val systemBars = rootWindowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
                    
                    insets["top"] = systemBars.top
                    insets["bottom"] = systemBars.bottom
                    insets["left"] = systemBars.left
                    insets["right"] = systemBars.right
                    
                    return insets
                }
            }
        } catch (e: Exception) {
            // 如果获取失败，回退到基础实现
        }
        
        // 回退实现：使用基础方法获取状态栏和底部安全区域高度
        val statusBarHeight = getStatusBarHeight()
        // The fallback reports 0 for left and right. top is never 0 here, because a zero status
        // bar height is replaced by the 24dp default, while bottom is 0 when the navigation dimen
        // is missing.
        val navigationBarHeight = getNavigationBarHeight()
        
        insets["top"] = statusBarHeight
        insets["bottom"] = navigationBarHeight
        insets["left"] = 0
        insets["right"] = 0
        
        return insets
    }

    /**
     * 获取导航栏高度
     */
    private fun getNavigationBarHeight(): Int {
        // Unlike getStatusBarHeight there is no default here: a missing dimen yields 0.
        val resourceId = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            context.resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }

    /**
     * 处理获取用户信息请求
     */
    private fun handleGetUserInfo(requestId: Int) {
        try {
            // Every field except isLoggedIn is null, so after the filter the page always receives
            // data {"isLoggedIn": false}.
            val userInfo = mapOf<String, Any?>(
                "userId" to null,
                "username" to null,
                "avatar" to null,
                "isLoggedIn" to false,
                "loginTime" to null
            )
            
            // 过滤掉 null 值
            val filteredData = userInfo.filterValues { it != null }
            
            sendResponse(requestId, true, filteredData, action = "getUserInfo")
        } catch (e: Exception) {
            Log.e(TAG, "获取用户信息失败", e)
            sendResponse(requestId, false, error = "获取用户信息失败: ${e.message}", action = "getUserInfo")
        }
    }

    /**
     * 处理获取网络状态请求
     */
    private fun handleGetNetworkStatus(requestId: Int) {
        try {
            // status ends as "wifi", "cellular", "unknown" or "none". It is "unknown" when the
            // service is unavailable or no checked transport matches, and "none" when there is no
            // active network or it reports no capabilities.
            val connectivityManager = ContextCompat.getSystemService(context, ConnectivityManager::class.java)
            var networkStatus = "unknown"

            if (connectivityManager != null) {
                val network = connectivityManager.activeNetwork
                if (network != null) {
                    val capabilities = connectivityManager.getNetworkCapabilities(network)
                    if (capabilities != null) {
                        when {
                            // Order matters: a network with several transports takes the first
                            // match. Ethernet is also reported as "wifi".
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                                networkStatus = "wifi"
                            }
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                                networkStatus = "cellular"
                            }
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                                networkStatus = "wifi"
                            }
                            else -> {
                                networkStatus = "unknown"
                            }
                        }
                    } else {
                        networkStatus = "none"
                    }
                } else {
                    networkStatus = "none"
                }
            }

            val result = mutableMapOf<String, Any>(
                "status" to networkStatus
            )

            sendResponse(requestId, true, result, action = "getNetworkStatus")
        } catch (e: Exception) {
            Log.e(TAG, "获取网络状态失败", e)
            sendResponse(requestId, false, error = "获取网络状态失败: ${e.message}", action = "getNetworkStatus")
        }
    }

    /**
     * 处理设置应用角标数量请求
     */
    private fun handleSetBadgeCount(requestId: Int, payload: JSONObject) {
        try {
            // A missing count is 0, which cancels the badge notification. Negative counts are
            // handled the same way, since only count > 0 posts one.
            val count = payload.optInt("count", 0)

            // Android应用角标通过通知实现
            val notificationManager = ContextCompat.getSystemService(context, NotificationManager::class.java)

            if (notificationManager != null) {
                // 创建角标通知渠道
                val channel = NotificationChannel(
                    "badge_channel",
                    "角标通知",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "用于显示应用角标数量"
                    setShowBadge(true)
                    enableVibration(false)
                    enableLights(false)
                    setSound(null, null)
                }
                // Called on every request. Creating a channel with an existing id does not reset
                // its importance or sound settings, so the low-importance, silent setup comes from
                // the first creation.
                notificationManager.createNotificationChannel(channel)

                if (count > 0) {
                    // 存在角标数字，创建通知
                    val smallIcon = try {
                        // Uses the app's own icon resource as the small icon. If the lookup
                        // throws, a system info drawable is used instead.
                        context.packageManager.getApplicationInfo(context.packageName, 0).icon
                    } catch (e: Exception) {
                        android.R.drawable.ic_dialog_info
                    }

                    // Empty title and text with setNumber(count) leave the notification carrying
                    // only the count. Ongoing and no auto-cancel keep it until a later call with
                    // count <= 0 cancels it.
                    val notification = androidx.core.app.NotificationCompat.Builder(context, "badge_channel")
                        .setContentTitle("")
                        .setContentText("")
                        .setSmallIcon(smallIcon)
                        .setNumber(count)
                        .setPriority(androidx.core.app.NotificationCompat.PRIORITY_LOW)
                        .setOngoing(true)
                        .setShowWhen(false)
                        .setAutoCancel(false)
                        .build()

                    // The fixed id 1 means each positive count replaces the earlier badge
                    // notification instead of adding another. For example, 3 and then 7 leaves one
                    // notification numbered 7.
                    notificationManager.notify(1, notification)
                } else {
                    notificationManager.cancel(1)
                }

                val result = mutableMapOf<String, Any>("badgeCount" to count)
                sendResponse(requestId, true, result, action = "setBadgeCount")
            } else {
                // Both branches reply success with the requested count, so the page sees success
                // even when no NotificationManager was available and nothing was shown.
                val result = mutableMapOf<String, Any>("badgeCount" to count)
                sendResponse(requestId, true, result, action = "setBadgeCount")
            }
        } catch (e: Exception) {
            Log.e(TAG, "设置角标数量失败", e)
            sendResponse(requestId, false, error = "设置角标数量失败: ${e.message}", action = "setBadgeCount")
        }
    }

    /**
     * 处理微信授权请求
     */
    private fun handleWeChatAuth(requestId: Int, payload: JSONObject) {
        // The "snsapi_base" default applies only when scope is absent. An explicit empty string is
        // caught by the check below.
        val scope = payload.optString("scope", "snsapi_base")
        val state = payload.optString("state", "")

        if (scope.isEmpty()) {
            sendResponse(requestId, false, error = "授权范围不能为空", action = "wechatAuth")
            return
        }

        // Nothing here catches exceptions; any thrown exception reaches sendMessage and is only
        // logged. The reply comes only from AuthCallback, with the same requestId, and extraInfo
        // is copied into the response data.
        val authManager = WeChatAuthManager.getInstance(context)
        authManager.requestAuth(scope, state, object : WeChatAuthManager.AuthCallback {
            override fun onResult(success: Boolean, message: String, extraInfo: Map<String, Any>?) {
                val resultData = extraInfo?.toMutableMap() ?: mutableMapOf()
                sendResponse(requestId, success, resultData, message, action = "wechatAuth")
            }
        })
    }

    /**
     * 处理微信支付请求
     */
    private fun handleWeChatPay(requestId: Int, payload: JSONObject) {
        // 兼容驼峰命名和小写命名的参数
        val appId = payload.optString("appId", "").takeIf { it.isNotEmpty() } 
            ?: payload.optString("appid", "")
        // Each field takes the camelCase key first and uses the lowercase key only when the first
        // is missing or empty, so {"appid":"wx1"} still yields appId "wx1". package tries
        // "package" and then "packageValue"; sign has only one spelling.
        val partnerId = payload.optString("partnerId", "").takeIf { it.isNotEmpty() } 
            ?: payload.optString("partnerid", "")
        val prepayId = payload.optString("prepayId", "").takeIf { it.isNotEmpty() } 
            ?: payload.optString("prepayid", "")
        val packageValue = payload.optString("package", "").takeIf { it.isNotEmpty() } 
            ?: payload.optString("packageValue", "")
        val nonceStr = payload.optString("nonceStr", "").takeIf { it.isNotEmpty() } 
            ?: payload.optString("noncestr", "")
        val timeStamp = payload.optString("timeStamp", "").takeIf { it.isNotEmpty() } 
            ?: payload.optString("timestamp", "")
        val sign = payload.optString("sign", "")

        // All seven values must be non-empty before WeChatPayManager is called. Otherwise the page
        // gets one generic error that does not name the missing field.
        if (appId.isEmpty() || partnerId.isEmpty() || prepayId.isEmpty() ||
            packageValue.isEmpty() || nonceStr.isEmpty() || timeStamp.isEmpty() ||
            sign.isEmpty()) {
            sendResponse(requestId, false, error = "支付参数不完整，缺少必需参数", action = "wechatPay")
            return
        }

        val payManager = WeChatPayManager.getInstance(context)
        // The reply is sent from PayCallback with the original requestId. The nullable
        // errorMessage becomes the error field only when non-null.
        payManager.pay(appId, partnerId, prepayId, packageValue, nonceStr, timeStamp, sign,
            object : WeChatPayManager.PayCallback {
                override fun onResult(success: Boolean, errorMessage: String?, extraInfo: Map<String, Any>?) {
                    val resultData = extraInfo?.toMutableMap() ?: mutableMapOf()
                    sendResponse(requestId, success, resultData, errorMessage, action = "wechatPay")
                }
            }
        )
    }

    /**
     * 处理支付宝支付请求
     */
    private fun handleAlipayPay(requestId: Int, payload: JSONObject) {
        // orderString is passed on unchanged; only its presence is checked here.
        val orderString = payload.optString("orderString", "")

        if (orderString.isEmpty()) {
            sendResponse(requestId, false, error = "支付参数不完整，缺少orderString", action = "alipayPay")
            return
        }

        val payManager = AlipayPayManager.getInstance(context)
        // extraInfo may hold null values here, which sendResponse accepts because its data
        // parameter is Map<String, Any?>.
        payManager.pay(orderString, object : AlipayPayManager.PayCallback {
            override fun onResult(success: Boolean, message: String?, extraInfo: Map<String, Any?>?) {
                val resultData = extraInfo?.toMutableMap() ?: mutableMapOf()
                sendResponse(requestId, success, resultData, message, action = "alipayPay")
            }
        })
    }

    /**
     * 处理二维码扫描请求
     */
    private fun handleScanQRCode(requestId: Int) {
        // A bridge built without a scanner launcher answers at once with an error instead of
        // launching.
        if (qrCodeScannerLauncher == null) {
            sendResponse(requestId, false, error = "扫码功能未初始化", action = "scanQRCode")
            return
        }

        val intent = Intent(context, QRCodeScannerActivity::class.java)
        try {
            // The id is stored before launch so handleQRCodeResult can match the result. If launch
            // throws, the id is cleared and the error sent at once. A second scan before the
            // result overwrites the id, so only the later request gets a reply.
            this.pendingQRCodeRequestId = requestId
            qrCodeScannerLauncher.launch(intent)
        } catch (e: Exception) {
            Log.e(TAG, "启动扫码Activity失败", e)
            sendResponse(requestId, false, error = "启动扫码界面失败: ${e.message}", action = "scanQRCode")
            this.pendingQRCodeRequestId = null
        }
    }

    /**
     * 处理二维码扫描结果
     */
    fun handleQRCodeResult(result: ActivityResult) {
        // A result with no pending id is ignored. The id is cleared before replying, so each scan
        // request is answered at most once.
        val requestId = pendingQRCodeRequestId
        if (requestId != null) {
            pendingQRCodeRequestId = null

            // Any result code other than RESULT_OK is reported as a user cancel. An OK result
            // without a "qrcodeData" string extra gets a separate error.
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                val qrcodeData = data?.getStringExtra("qrcodeData")

                if (qrcodeData != null) {
                    val resultData = mutableMapOf<String, Any>("qrcodeData" to qrcodeData)
                    sendResponse(requestId, true, resultData, action = "scanQRCode")
                } else {
                    sendResponse(requestId, false, error = "未获取到二维码数据", action = "scanQRCode")
                }
            } else {
                sendResponse(requestId, false, error = "用户取消扫码", action = "scanQRCode")
            }
        }
    }

    /**
     * 处理图片选择请求
     */
    private fun handleSelectImage(requestId: Int, payload: JSONObject) {
        if (imagePickerLauncher == null) {
            Log.e(TAG, "图片选择功能未初始化")
            sendResponse(requestId, false, error = "图片选择功能未初始化", action = "selectImage")
            return
        }

        val allowMultiple = payload.optBoolean("allowMultiple", false)
        // maxCount defaults to 10 for multi-select and 1 otherwise, but an explicit value wins in
        // either mode. It only limits how many multi-select result items are read.
        val maxCount = payload.optInt("maxCount", if (allowMultiple) 10 else 1)

        try {
            this.pendingImagePickerRequestId = requestId
            this.pendingImageMaxCount = maxCount

            // Multi-select uses GET_CONTENT with EXTRA_ALLOW_MULTIPLE. Single select asks for
            // ACTION_PICK with an image type and builds a GET_CONTENT intent only if building the
            // PICK intent throws.
            val intent = if (allowMultiple) {
                // 使用GET_CONTENT支持多选
                Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "image/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
            } else {
                // 单选模式，尝试使用PICK或GET_CONTENT
                try {
                    Intent(Intent.ACTION_PICK).apply {
                        type = "image/*"
                    }
                } catch (e: Exception) {
                    Intent(Intent.ACTION_GET_CONTENT).apply {
                        type = "image/*"
                        addCategory(Intent.CATEGORY_OPENABLE)
                    }
                }
            }

            imagePickerLauncher.launch(intent)
        } catch (e: Exception) {
            Log.e(TAG, "启动图片选择失败", e)
            sendResponse(requestId, false, error = "启动图片选择失败: ${e.message}", action = "selectImage")
            this.pendingImagePickerRequestId = null
        }
    }

    /**
     * 处理图片选择结果
     */
    fun handleImagePickerResult(result: ActivityResult) {
        // Same matching rule as the QR result: without a pending image id the result is dropped,
        // and the id is cleared before any reply is sent.
        val requestId = pendingImagePickerRequestId
        if (requestId != null) {
            pendingImagePickerRequestId = null

            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                if (data != null) {
                    try {
                        val images = mutableListOf<Map<String, String>>()

                        // 检查是否是多选
                        val clipData = data.clipData
                        // Multi-select pickers return their items in clipData. Single-select
                        // returns data.data. Items that fail to convert are skipped, so the reply
                        // may hold fewer images than were picked, and zero items becomes an error.
                        // Items past maxCount are not read.
                        if (clipData != null && clipData.itemCount > 0) {
                            // 多选模式
                            for (i in 0 until minOf(clipData.itemCount, pendingImageMaxCount)) {
                                // For example, 15 picked items with maxCount 10 reads items 0 to
                                // 9. A maxCount of 0 or less reads none, which ends in the
                                // "未获取到图片数据" error below.
                                val uri = clipData.getItemAt(i).uri
                                convertUriToBase64(uri)?.let { imageData ->
                                    images.add(imageData)
                                }
                            }
                        } else {
                            // 单选模式
                            val uri = data.data
                            // A single pick with no data URI leaves the list empty and is reported
                            // as a failure, not as a cancel.
                            if (uri != null) {
                                convertUriToBase64(uri)?.let { imageData ->
                                    images.add(imageData)
                                }
                            }
                        }

                        if (images.isNotEmpty()) {
                            val resultData = mutableMapOf<String, Any>("images" to images)
                            sendResponse(requestId, true, resultData, action = "selectImage")
                        } else {
                            Log.e(TAG, "未获取到图片数据")
                            sendResponse(requestId, false, error = "未获取到图片数据，请重试", action = "selectImage")
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "处理图片选择结果失败", e)
                        sendResponse(requestId, false, error = "处理图片失败: ${e.message}", action = "selectImage")
                    }
                } else {
                    Log.e(TAG, "图片选择返回的Intent为null")
                    sendResponse(requestId, false, error = "未获取到图片，请重试", action = "selectImage")
                }
            } else {
                sendResponse(requestId, false, error = "用户取消选择图片", action = "selectImage")
            }
        }
    }

    /**
     * 将图片URI转换为base64数据
     */
    private fun convertUriToBase64(uri: android.net.Uri): Map<String, String>? {
        // Image-only overload: the same conversion with isVideo false, so the defaults are
        // "image/jpeg" and "image.jpg".
        return convertUriToBase64(uri, false)
    }

    /**
     * 将图片/视频URI转换为base64数据
     */
    private fun convertUriToBase64(uri: android.net.Uri, isVideo: Boolean): Map<String, String>? {
        try {
            // 获取URI的持久化权限（如果需要）
            try {
                // Any failure is ignored, and reading goes on with whatever access the picker
                // result already granted.
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (e: Exception) {
                // 忽略权限错误，可能这个URI不支持持久化权限
            }

            // 打开输入流
            val inputStream = context.contentResolver.openInputStream(uri)
            if (inputStream != null) {
                // 读取字节数据
                val bytes = inputStream.readBytes()
                // The whole file is read into memory and then encoded, so a 3,000,000-byte file
                // becomes a 4,000,000-character base64 string. sendResponse then base64-encodes
                // the whole reply again.
                inputStream.close()

                // 转换为base64
                val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)

                // 获取MIME类型和文件名
                val defaultMimeType = if (isVideo) "video/mp4" else "image/jpeg"
                // The MIME type comes from the content resolver. When that returns null or throws,
                // a default chosen by isVideo is used.
                val mimeType = try {
                    context.contentResolver.getType(uri) ?: defaultMimeType
                } catch (e: Exception) {
                    defaultMimeType
                }
                val defaultFileName = if (isVideo) "video.mp4" else "image.jpg"
                val fileName = getFileName(uri, isVideo) ?: defaultFileName
                // size is the raw byte count as a string, for example "3000000", not the length of
                // the base64 text.
                val size = bytes.size.toString()

                return mapOf(
                    "base64" to base64,
                    "mimeType" to mimeType,
                    "fileName" to fileName,
                    "size" to size
                )
            } else {
                Log.e(TAG, "无法打开URI输入流: $uri")
                return null
            }
        } catch (e: Exception) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch. Both
            // paths return null, and the caller leaves the item out.
            Log.e(TAG, "转换URI失败: $uri", e)
            return null
        } catch (e: OutOfMemoryError) {
            // A file too large to hold with its base64 copy is dropped the same way.
            Log.e(TAG, "文件过大，内存不足: $uri", e)
            return null
        }
    }

    /**
     * 获取文件名
     */
    private fun getFileName(uri: android.net.Uri, isVideo: Boolean): String? {
        // Tries the provider's DISPLAY_NAME for content URIs, then the last segment of the URI
        // path, then a fixed default, so it never returns null.
        var fileName: String? = null

        if (uri.scheme == "content") {
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            // use closes the cursor even if reading throws. An empty cursor or a missing column
            // (index -1) leaves fileName null.
            cursor?.use {
                if (it.moveToFirst()) {
                    val nameIndex = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) {
                        fileName = it.getString(nameIndex)
                    }
                }
            }
        }

        if (fileName == null) {
            // For example, path "/storage/emulated/0/DCIM/a.jpg" gives "a.jpg". A path ending in
            // '/' gives an empty name, which is kept because only null triggers the default.
            fileName = uri.path?.let { path ->
                val cut = path.lastIndexOf('/')
                if (cut != -1) {
                    path.substring(cut + 1)
                } else {
                    path
                }
            }
        }

        return fileName ?: (if (isVideo) "video.mp4" else "image.jpg")
    }

    /**
     * 处理视频选择请求
     */
    private fun handleSelectVideo(requestId: Int, payload: JSONObject) {
        // Videos launch through imagePickerLauncher as well. Whichever result handler is called,
        // only the one whose pending id is set replies.
        if (imagePickerLauncher == null) {
            sendResponse(requestId, false, error = "视频选择功能未初始化", action = "selectVideo")
            return
        }

        val allowMultiple = payload.optBoolean("allowMultiple", false)
        // Same maxCount rule as images: 10 when allowMultiple is set, otherwise 1, unless the
        // payload sets it.
        val maxCount = payload.optInt("maxCount", if (allowMultiple) 10 else 1)

        try {
            this.pendingVideoPickerRequestId = requestId
            this.pendingVideoMaxCount = maxCount

            // Always GET_CONTENT with a video type, unlike single image selection, which uses
            // PICK. The multiple flag is added only on request.
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "video/*"
                addCategory(Intent.CATEGORY_OPENABLE)
                if (allowMultiple) {
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
            }

            imagePickerLauncher.launch(intent)
        } catch (e: Exception) {
            Log.e(TAG, "启动视频选择失败", e)
            sendResponse(requestId, false, error = "启动视频选择失败: ${e.message}", action = "selectVideo")
            this.pendingVideoPickerRequestId = null
        }
    }

    /**
     * 处理视频选择结果
     */
    fun handleVideoPickerResult(result: ActivityResult) {
        // Mirrors handleImagePickerResult but passes isVideo true, so the defaults become
        // "video/mp4" and "video.mp4" and the list goes under "videos".
        val requestId = pendingVideoPickerRequestId
        if (requestId != null) {
            pendingVideoPickerRequestId = null

            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                if (data != null) {
                    try {
                        val videos = mutableListOf<Map<String, String>>()

                        // 检查是否是多选
                        val clipData = data.clipData
                        if (clipData != null && clipData.itemCount > 0) {
                            // 多选模式
                            for (i in 0 until minOf(clipData.itemCount, pendingVideoMaxCount)) {
                                // Items beyond pendingVideoMaxCount are not read, and items whose
                                // conversion returns null are left out of the list.
                                val uri = clipData.getItemAt(i).uri
                                convertUriToBase64(uri, isVideo = true)?.let { videoData ->
                                    videos.add(videoData)
                                }
                            }
                        } else {
                            // 单选模式
                            val uri = data.data
                            if (uri != null) {
                                convertUriToBase64(uri, isVideo = true)?.let { videoData ->
                                    videos.add(videoData)
                                }
                            }
                        }

                        // An empty list, from a missing URI or from every conversion failing, is
                        // reported as a failure.
                        if (videos.isNotEmpty()) {
                            val resultData = mutableMapOf<String, Any>("videos" to videos)
                            sendResponse(requestId, true, resultData, action = "selectVideo")
                        } else {
                            sendResponse(requestId, false, error = "未获取到视频数据", action = "selectVideo")
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "处理视频选择结果失败", e)
                        sendResponse(requestId, false, error = "处理视频失败: ${e.message}", action = "selectVideo")
                    }
                } else {
                    sendResponse(requestId, false, error = "未获取到视频", action = "selectVideo")
                }
            } else {
                sendResponse(requestId, false, error = "用户取消选择视频", action = "selectVideo")
            }
        }
    }

    /**
     * 处理微信转账确认收款请求
     */
    private fun handleWeChatTransferConfirm(requestId: Int, payload: JSONObject) {
        // 兼容驼峰命名和下划线命名的参数
        val packageInfo = payload.optString("packageInfo", "").takeIf { it.isNotEmpty() }
            ?: payload.optString("package_info", "")
        // mchId and appId each try four spellings (camelCase, snake_case and the wechat-prefixed
        // forms) and take the first non-empty one; packageInfo tries two. For example,
        // {"wechat_mch_id":"123"} yields mchId "123".
        val mchId = payload.optString("mchId", "").takeIf { it.isNotEmpty() }
            ?: payload.optString("mch_id", "").takeIf { it.isNotEmpty() }
            ?: payload.optString("wechatMchId", "").takeIf { it.isNotEmpty() }
            ?: payload.optString("wechat_mch_id", "")
        val appId = payload.optString("appId", "").takeIf { it.isNotEmpty() }
            ?: payload.optString("app_id", "").takeIf { it.isNotEmpty() }
            ?: payload.optString("wechatAppId", "").takeIf { it.isNotEmpty() }
            ?: payload.optString("wechat_app_id", "")

        // All three values are required. The error lists all three names rather than the one that
        // is missing.
        if (packageInfo.isEmpty() || mchId.isEmpty() || appId.isEmpty()) {
            sendResponse(requestId, false, error = "缺少必需参数：packageInfo、mchId、appId", action = "wechatTransferConfirm")
            return
        }

        val transferManager = WeChatTransferManager.getInstance(context)
        // The argument order is mchId, appId, packageInfo, which differs from the order they are
        // read above.
        transferManager.requestTransferConfirm(mchId, appId, packageInfo,
            object : WeChatTransferManager.TransferCallback {
                override fun onResult(success: Boolean, message: String?, extraInfo: Map<String, Any>?) {
                    val resultData = extraInfo?.toMutableMap() ?: mutableMapOf()
                    sendResponse(requestId, success, resultData, message, action = "wechatTransferConfirm")
                }
            }
        )
    }

    /**
     * 发送响应
     * 通过JavaScript调用前端代码来传递响应
     */
    private fun sendResponse(
        requestId: Int,
        success: Boolean,
        data: Map<String, Any?>? = null,
        error: String? = null,
        action: String? = null
    ) {
        // Every reply has type "response", the requestId and success; action, data and error are
        // added only when non-null. For example:
        // {"type":"response","requestId":5,"success":false,"action":"alipayPay","error":"..."}.
        val response = JSONObject()
        response.put("type", "response")
        response.put("requestId", requestId)
        response.put("success", success)
        if (action != null) {
            response.put("action", action)
        }
        
        if (data != null) {
            val dataJson = JSONObject()
            // Nested maps and lists are wrapped so they arrive as JSON objects and arrays.
            for ((key, value) in data) {
                dataJson.put(key, JSONObject.wrap(value))
            }
            response.put("data", dataJson)
        }
        
        if (error != null) {
            response.put("error", error)
        }

        // 生成日志摘要（不输出base64数据）
        if (data != null) {
            // 处理图片和视频数据，生成摘要（不输出base64）
            val logData = mutableMapOf<String, Any?>()
            for ((key, value) in data) {
                when {
                    key == "images" && value is List<*> -> {
                        val summaryList = value.mapIndexed { idx, img ->
                            when (img) {
                                is Map<*, *> -> mapOf(
                                    "index" to idx + 1,
                                    "hasBase64" to img.containsKey("base64"),
                                    "base64Length" to (img["base64"]?.toString()?.length ?: 0),
                                    "fileName" to (img["fileName"] ?: ""),
                                    "mimeType" to (img["mimeType"] ?: ""),
                                    "size" to (img["size"] ?: "")
                                )
                                else -> "unknown"
                            }
                        }
                        logData[key] = summaryList
                    }
                    key == "videos" && value is List<*> -> {
                        val summaryList = value.mapIndexed { idx, vid ->
                            when (vid) {
                                is Map<*, *> -> mapOf(
                                    "index" to idx + 1,
                                    "hasBase64" to vid.containsKey("base64"),
                                    "base64Length" to (vid["base64"]?.toString()?.length ?: 0),
                                    "fileName" to (vid["fileName"] ?: ""),
                                    "mimeType" to (vid["mimeType"] ?: ""),
                                    "size" to (vid["size"] ?: "")
                                )
                                else -> "unknown"
                            }
                        }
                        logData[key] = summaryList
                    }
                    else -> logData[key] = value
                }
            }
        }

        // 通过base64传递响应（避免JSON转义问题）
        try {
            // 1. 获取JSON字符串（原始JSON）
            val responseJsonString = response.toString()
            
            // 2. 转换为字节数组（UTF-8编码）
            val utf8Bytes = responseJsonString.toByteArray(Charsets.UTF_8)
            
            // 3. 转换为base64字符串（android.util.Base64）
            val base64Json = Base64.encodeToString(utf8Bytes, Base64.NO_WRAP)
            
            // 4. 构建JavaScript代码
            val js = """
                (function() {
                    try {
                        var base64Json = '${base64Json}';
                        var jsonString = atob(base64Json);
                        console.log('[AndroidBridge] 收到响应，JSON长度:', jsonString.length);
                        var response = JSON.parse(jsonString);
                        // 只输出响应结构，不输出base64数据
                        var responseInfo = {
                            type: response.type,
                            requestId: response.requestId,
                            success: response.success,
                            action: response.action,
                            hasData: !!response.data,
                            error: response.error
                        };
                        if (response.data) {
                            if (response.data.images && Array.isArray(response.data.images)) {
                                responseInfo.imagesCount = response.data.images.length;
                                responseInfo.imagesInfo = response.data.images.map(function(img, idx) {
                                    return {
                                        index: idx + 1,
                                        hasBase64: !!img.base64,
                                        base64Length: img.base64 ? img.base64.length : 0,
                                        fileName: img.fileName,
                                        mimeType: img.mimeType,
                                        size: img.size
                                    };
                                });
                            }
                            if (response.data.videos && Array.isArray(response.data.videos)) {
                                responseInfo.videosCount = response.data.videos.length;
                                responseInfo.videosInfo = response.data.videos.map(function(vid, idx) {
                                    return {
                                        index: idx + 1,
                                        hasBase64: !!vid.base64,
                                        base64Length: vid.base64 ? vid.base64.length : 0,
                                        fileName: vid.fileName,
                                        mimeType: vid.mimeType,
                                        size: vid.size
                                    };
                                });
                            }
                            if (!responseInfo.imagesCount && !responseInfo.videosCount) {
                                responseInfo.dataKeys = Object.keys(response.data);
                            }
                        }
                        console.log('[AndroidBridge] 解析后的响应:', responseInfo);
                        
                        // 方法1: 使用CustomEvent
                        try {
                            var event = new CustomEvent('AndroidMessage', {
                                detail: response,
                                bubbles: true,
                                cancelable: true
                            });
                            
                            var dispatched = window.dispatchEvent(event);
                            console.log('[AndroidBridge] CustomEvent已触发，dispatchEvent返回:', dispatched);
                            
                            // 方法2: 同时尝试直接调用全局函数（备用方案）
                            if (typeof window.onAndroidMessage === 'function') {
                                console.log('[AndroidBridge] 检测到window.onAndroidMessage，直接调用');
                                try {
                                    window.onAndroidMessage(response);
                                    console.log('[AndroidBridge] window.onAndroidMessage调用成功');
                                } catch (e) {
                                    console.error('[AndroidBridge] window.onAndroidMessage调用失败:', e.message);
                                }
                            }
                            
                            // 方法3: 尝试通过postMessage（如果支持）
                            if (window.postMessage && typeof window.postMessage === 'function') {
                                try {
                                    window.postMessage({
                                        type: 'AndroidMessage',
                                        detail: response
                                    }, '*');
                                    console.log('[AndroidBridge] postMessage已发送');
                                } catch (e) {
                                    console.warn('[AndroidBridge] postMessage失败:', e.message);
                                }
                            }
                        } catch (e) {
                            console.error('[AndroidBridge] 触发事件失败:', e.message);
                            if (e.stack) {
                                console.error('[AndroidBridge] 错误堆栈:', e.stack);
                            }
                        }
                    } catch (e) {
                        console.error('[AndroidBridge] 处理响应失败:', e.message);
                        if (e.stack) {
                            console.error('[AndroidBridge] 错误堆栈:', e.stack);
                        }
                    }
                })();
            """.trimIndent()
            
            // 在主线程执行JavaScript
            webView?.post {
                // Posted because evaluateJavascript must run on the UI thread, while sendMessage
                // runs on the JavascriptInterface thread and callbacks run on whatever thread
                // invokes them. The elvis logs only when webView is null, since post returns a
                // non-null Boolean. The script hands the same object to an 'AndroidMessage'
                // CustomEvent, to window.onAndroidMessage if defined, and to window.postMessage,
                // so a page listening on more than one path sees each reply more than once.
                webView.evaluateJavascript(js, null)
            } ?: Log.e(TAG, "WebView为null，无法执行JavaScript")
        } catch (e: Exception) {
            // Reached only if building the base64 script throws. The reply is then embedded as
            // escaped JSON text, with a single CustomEvent as its only delivery path.
            Log.e(TAG, "构建JavaScript代码失败", e)
            // 即使base64失败，也尝试使用最简单的方式发送
            try {
                // 手动转义JSON字符串后直接嵌入
                val simpleJson = response.toString()
                    .replace("\\", "\\\\")
                    .replace("'", "\\'")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                    .replace("\u0000", "")
                
                // Base64 text holds only letters, digits, '+', '/' and '=', so the main path can
                // quote it without escaping. Here the raw JSON is quoted instead, so backslashes
                // are doubled first, before quotes and line breaks gain their own backslashes
                // (it's becomes it\'s), and NUL characters are removed.
                val simpleJs = """
                    (function() {
                        try {
                            var responseJson = '$simpleJson';
                            var response = JSON.parse(responseJson);
                            var event = new CustomEvent('AndroidMessage', { detail: response });
                            window.dispatchEvent(event);
                        } catch (e) {
                            console.error('[AndroidBridge] 处理响应失败:', e);
                        }
                    })();
                """.trimIndent()
                
                webView?.post {
                    webView.evaluateJavascript(simpleJs, null)
                }
            } catch (e2: Exception) {
                // If the fallback also fails, the reply is only logged, and the page receives
                // nothing for this requestId.
                Log.e(TAG, "降级方案也失败", e2)
            }
        }
    }
}
