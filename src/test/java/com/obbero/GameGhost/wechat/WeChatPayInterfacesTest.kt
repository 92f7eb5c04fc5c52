/*
 * Tests WeChat Pay from three sides: the WeChatPay JavaScript interface the page calls, the entry
 * activity that receives WeChat's responses, and WeChatPayExample with its result broadcast. Pay
 * requests are read back as PayReq from the extras of the next started activity. WeChat's replies
 * go in through wechatAnswers, whose returned activity shows whether it finished. Results reach
 * the page as evaluated scripts that name the callback function.
 */
package com.obbero.GameGhost.wechat

import android.content.ComponentName
import android.os.Looper
import android.webkit.JavascriptInterface
import com.obbero.GameGhost.MainActivityHarness
import com.obbero.GameGhost.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class WeChatPayInterfacesTest : MainActivityHarness() {

    private val payJson =
        """{"appId":"wx1","partnerId":"p1","prepayId":"pp1","package":"Sign=WXPay","nonceStr":"n1","timeStamp":"1","sign":"s1"}"""

    /**
     * Each call takes one started activity from the queue, so it must follow exactly one pay that
     * reached WeChat.
     */
    private fun payRequestSent(): PayReq = PayReq().apply { fromBundle(shadowOf(activity.application).nextStartedActivity.extras) }

    @Test
    fun weChatPayInterfaceChecksWeChatAndCallsTheNamedPageFunction() {
        val weChatPay = jsInterface("WeChatPay") as WeChatPayWebInterfaceV2
        assertFalse(weChatPay.isWeChatInstalled())
        assertFalse(weChatPay.checkWeChatSupportPay())
        // Missing fields are reported before the installation check. The dotted callback name goes
        // into the script as a quoted string that is split on dots to find the function.
        weChatPay.pay("""{"appId":"wx1"}""", "app.onPay")
        val missing = evaluatedScripts().single()
        assertTrue(missing, missing.contains("\"app.onPay\".split('.')") && missing.contains("\"message\":\"支付参数不完整\""))
        weChatPay.pay(payJson, "app.onPay")
        assertTrue(evaluatedScripts().single().contains("\"message\":\"微信未安装\""))

        // With this supportApi value WeChat counts as installed but pay is not supported; the
        // default install passes both checks.
        installWeChat(supportApi = 0x21020001)
        assertTrue(weChatPay.isWeChatInstalled())
        assertFalse(weChatPay.checkWeChatSupportPay())
        installWeChat()
        assertTrue(weChatPay.checkWeChatSupportPay())
        weChatPay.pay(payJson, "onWeChatPayResult")
        assertEquals("pp1", payRequestSent().prepayId)
        // errCode 0 reaches the named function with success true and an empty message.
        wechatAnswers(PayResp().apply { errCode = 0 })
        val result = evaluatedScripts().single()
        assertTrue(result, result.contains("\"onWeChatPayResult\"") && result.contains("{\"success\":true,\"message\":\"\""))
    }

    @Test
    fun payWithOnlyTheJsonAnswersTheDefaultPageFunction() {
        val weChatPay = jsInterface("WeChatPay")
        // The WebView calls the annotated method whose name and argument count match the page's call.
        val pay = weChatPay.javaClass.methods.single { it.name == "pay" && it.parameterCount == 1 }
        // Only annotated methods can be called from the page, so the one-argument overload must
        // carry the annotation; it answers to onWeChatPayResult.
        assertTrue(pay.isAnnotationPresent(JavascriptInterface::class.java))
        pay.invoke(weChatPay, payJson)
        val answer = evaluatedScripts().single()
        assertTrue(answer, answer.contains("\"onWeChatPayResult\"") && answer.contains("\"message\":\"微信未安装\""))
    }

    @Test
    fun wxEntryHandlesOtherResponsesGenericallyAndAlwaysFinishes() {
        // WXPayEntryActivity is a manifest alias whose target is WXEntryActivity, so pay results
        // land in the same handler as every other response.
        val alias = activity.packageManager.getActivityInfo(ComponentName(activity, "com.obbero.GameGhost.wxapi.WXPayEntryActivity"), 0)
        assertEquals(WXEntryActivity::class.java.name, alias.targetActivity)

        installWeChat()
        send("wechatTransferConfirm", """{"packageInfo":"p","mchId":"m","appId":"wx1"}""")
        // A WXOpenBusinessView response with a different businessType leaves the pending transfer
        // confirm unanswered, yet the activity still finishes.
        val otherBusiness = WXOpenBusinessView.Resp().apply { businessType = "somethingElse"; errCode = 0 }
        assertTrue(wechatAnswers(otherBusiness).isFinishing)
        assertTrue("a pending transfer is not answered by another business type", responses().isEmpty())
        // Every SendMessageToWX code finishes the activity; -1 is not one of the listed codes and
        // reaches the generic failure log checked below.
        listOf(0, -2, -4, -5, -1).forEach { code ->
            assertTrue(wechatAnswers(SendMessageToWX.Resp().apply { errCode = code }).isFinishing)
        }
        assertTrue(ShadowLog.getLogsForTag("WXEntryActivity").any { it.msg.startsWith("微信操作失败，错误码: -1") })
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).create().get()
        // Even a null request finishes the entry activity.
        entry.onReq(null)
        assertTrue(entry.isFinishing)
    }

    @Test
    fun payExampleRegistersItsReceiverReachesThePayManagerAndCleansUp() {
        // Counts receivers registered for the pay result action, so init must add exactly one and
        // cleanup must remove it.
        fun receivers() = shadowOf(activity.application).registeredReceivers.count { it.intentFilter.hasAction("com.obbero.WECHAT_PAY_RESULT") }
        val example = WeChatPayExample()
        example.init(activity)
        assertEquals(1, receivers())

        installWeChat()
        example.payWithJsonString(payJson)
        assertEquals("pp1", payRequestSent().prepayId)
        // No package value is passed here, and the request still carries Sign=WXPay.
        example.payWithDetailParams("wx1", "p1", "pp2", nonceStr = "n1", timeStamp = "1", sign = "s1")
        assertEquals("Sign=WXPay", payRequestSent().packageValue)

        wechatAnswers(PayResp().apply { errCode = -2 })
        // Idles the main looper so the broadcast reaches the receiver before the logs are counted.
        shadowOf(Looper.getMainLooper()).idle()
        // Both pay callbacks and the broadcast receiver handle the cancel.
        assertEquals(3, ShadowLog.getLogsForTag("WeChatPayExample").count { it.msg.startsWith("支付失败: 用户取消支付, 额外信息:") })

        example.cleanup()
        assertEquals(0, receivers())
    }
}
