package com.obbero.GameGhost

import android.Manifest
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import com.obbero.GameGhost.bridge.AndroidBridge
import com.obbero.GameGhost.payment.AlipayPayManager
import com.obbero.GameGhost.payment.WeChatTransferManager
import com.obbero.GameGhost.qrcode.QRCodeScannerActivity
import com.obbero.GameGhost.share.ShareManager
import com.obbero.GameGhost.wechat.WeChatAuthManager
import com.obbero.GameGhost.wechat.WeChatPayManager
import com.obbero.GameGhost.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import java.time.Duration
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Launches MainActivity as the launcher does and plays the page: messages go to the registered
 * JavaScript interfaces, answers are read back from the JavaScript that the app evaluates.
 */
@RunWith(RobolectricTestRunner::class)
abstract class MainActivityHarness {
    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity
    lateinit var webView: WebView
    private var lastScript: String? = null

    @Before
    fun launchMainActivity() {
        // The managers are process-wide singletons: each test starts with a new app, so with new ones.
        listOf(
            AlipayPayManager::class.java to "INSTANCE", WeChatPayManager::class.java to "instance",
            WeChatAuthManager::class.java to "instance", WeChatTransferManager::class.java to "instance",
            ShareManager::class.java to "INSTANCE", AndroidBridge::class.java to "INSTANCE"
        ).forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        activity = controller.get()
        webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    }

    fun jsInterface(name: String): Any = shadowOf(webView).getJavascriptInterface(name)

    val bridge: AndroidBridge get() = jsInterface("AndroidBridge") as AndroidBridge

    /** Sends one page message to AndroidBridge and returns the answers that came back. */
    fun send(action: String, payload: String = "{}", requestId: Int = 1): List<JSONObject> {
        bridge.sendMessage("""{"type":"request","action":"$action","requestId":$requestId,"payload":$payload}""")
        return responses()
    }

    /** Runs the main looper and decodes each response that AndroidBridge evaluated meanwhile. */
    fun responses(): List<JSONObject> = evaluatedScripts().mapNotNull(::decodeResponse)

    /** The response inside a script that AndroidBridge evaluates, or null for any other script. */
    fun decodeResponse(script: String): JSONObject? = Regex("var base64Json = '([^']*)'").find(script)?.let {
        JSONObject(String(Base64.decode(it.groupValues[1], Base64.NO_WRAP), Charsets.UTF_8))
    }

    /** What a picker hands back: one item as data, several as clipData. */
    fun picked(vararg uris: Uri): Intent = if (uris.size == 1) Intent().setData(uris[0]) else Intent().apply {
        clipData = ClipData.newRawUri("picked", uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    }

    /** Runs the scanner that a scan started, with the camera permission granted, until it finishes. */
    fun runScanner(started: Intent): QRCodeScannerActivity {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val scanner = Robolectric.buildActivity(QRCodeScannerActivity::class.java, started).setup().get()
        val deadline = System.currentTimeMillis() + 10_000
        while (!scanner.isFinishing && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return scanner
    }

    /** Runs the main looper task by task and returns every script evaluated in the WebView meanwhile. */
    fun evaluatedScripts(): List<String> {
        val scripts = mutableListOf<String>()
        val looper = shadowOf(Looper.getMainLooper())
        do {
            if (!looper.isIdle) looper.runOneTask()
            val script = shadowOf(webView).lastEvaluatedJavascript
            if (script != null && script !== lastScript) {
                scripts.add(script)
                lastScript = script
            }
        } while (!looper.isIdle)
        return scripts
    }

    /** Makes something handle alipay:// as the Alipay app does, and moves the clock past the SDK's repeat guard. */
    fun installAlipay() {
        val alipay = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.eg.android.AlipayGphone"; name = "AlipayEntry" }
        }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("alipay://")), alipay)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    }

    /** Waits for answers that come from another thread, such as Alipay's PayTask. */
    fun awaitResponses(): List<JSONObject> {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            responses().let { if (it.isNotEmpty()) return it }
            Thread.sleep(20)
        }
        return emptyList()
    }

    /** Plays WeChat answering a request: hands its response to WXEntryActivity, WeChat's callback. */
    fun wechatAnswers(response: BaseResp): WXEntryActivity =
        Robolectric.buildActivity(WXEntryActivity::class.java).create().get().apply { onResp(response) }

    /** Makes WeChat look installed, as the WeChat SDK checks it: package, signature, supported API level. */
    fun installWeChat(supportApi: Int = 0x27000D00) {
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
            .apply { isAccessible = true }.get(null) as String
        val info = PackageInfo().apply {
            packageName = "com.tencent.mm"
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(signature))
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                metaData = Bundle().apply {
                    putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", supportApi)
                    putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity")
                }
            }
        }
        shadowOf(activity.packageManager).installPackage(info)
    }
}
