/*
 * Checks what a launch of MainActivity leaves in place, using the harness that starts it before
 * each test: the start URL, the JavaScript interfaces, the status-bar script after page load, and
 * which URLs stay in the WebView. The request goes to AndroidBridge, and its answer is decoded
 * from the script the bridge evaluates.
 */
package com.obbero.GameGhost

import com.obbero.GameGhost.bridge.AndroidBridge
import com.obbero.GameGhost.payment.PaymentInterface
import com.obbero.GameGhost.share.ShareInterface
import com.obbero.GameGhost.wechat.WeChatPayWebInterfaceV2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppStartTest : MainActivityHarness() {

    @Test
    fun startLoadsThePageRegistersTheInterfacesAndAnswersAMessage() {
        assertEquals("https://app.example", shadowOf(webView).lastLoadedUrl)
        assertTrue(jsInterface("Share") is ShareInterface)
        assertTrue(jsInterface("Payment") is PaymentInterface)
        assertTrue(jsInterface("WeChatPay") is WeChatPayWebInterfaceV2)
        // The bridge on the WebView must be the singleton's instance, which the harness cleared
        // before this launch.
        assertSame(bridge, AndroidBridge.getInstance())
        assertTrue(webView.settings.javaScriptEnabled)

        // requestId 7 is echoed back so the page can match answer to request.
        val response = send("getUserInfo", requestId = 7).single()
        assertEquals("response", response.getString("type"))
        assertEquals(7, response.getInt("requestId"))
        assertEquals(false, response.getJSONObject("data").getBoolean("isLoggedIn"))
    }

    @Test
    fun statusBarHeightReachesThePageOnceItHasLoaded() {
        // Calling onPageFinished directly plays the page load.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://app.example/")
        val script = evaluatedScripts().single()
        assertTrue(script, Regex("window.__ANDROID_STATUS_BAR_HEIGHT__ = \\d+;").matches(script))
    }

    @Test
    fun onlyTheAppsOwnHostLoadsInTheWebView() {
        val client = shadowOf(webView).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app.example/game?id=1"))
        // A host that only begins with app.example is another host and is handed off.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://app.example.evil.test/"))
        // Here app.example is the user-info part before @ and the host is evil.test, so a prefix
        // match on the URL string would let it through.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://app.example@evil.test/"))
    }
}
