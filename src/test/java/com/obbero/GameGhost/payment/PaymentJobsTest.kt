/*
 * Covers the payment actions end to end: WeChat pay, WeChat merchant-transfer confirmation, Alipay
 * pay, and the Payment JavaScript interface. WeChat is faked by installWeChat, its pay request is
 * read back from the started activity's extras, and wechatAnswers feeds its reply through
 * WXEntryActivity. Transfer requests reach a content provider under WeChat's authority, played by
 * WeChatProvider. Private manager state (timeout timers, pending Alipay callbacks, result
 * handlers) is reached by reflection, so renaming those members breaks these tests.
 */
package com.obbero.GameGhost.payment

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import com.obbero.GameGhost.MainActivityHarness
import com.obbero.GameGhost.wechat.WeChatPayManager
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PaymentJobsTest : MainActivityHarness() {

    /**
     * All seven WeChat pay fields in lower-case keys; the missing-params test instead uses
     * camelCase keys and leaves out sign.
     */
    private val payParams =
        """{"appid":"wx1","partnerid":"p1","prepayid":"pp1","package":"Sign=WXPay","noncestr":"n1","timestamp":"1700","sign":"s1"}"""

    /**
     * Pops the next activity start recorded for the application, which is where the SDK's launch
     * of WeChat shows up.
     */
    private fun startedInWeChat(): Intent = shadowOf(activity.application).nextStartedActivity

    /** Plays WeChat's provider that takes business-view requests, keeping the arguments of each. */
    class WeChatProvider : ContentProvider() {
        /**
         * Each entry holds the selection args of one openBusinessView query, in call order.
         */
        val requests = mutableListOf<List<String>>()

        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? {
            // Other paths are ignored and null args are recorded as an empty list; the null cursor
            // is enough, since only the request is inspected.
            if (uri.lastPathSegment == "openBusinessView") requests.add(args.orEmpty().toList())
            return null
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * Registers the fake under the authority the WeChat SDK queries, so the SDK's call reaches it.
     */
    private fun weChatProvider(): WeChatProvider =
        Robolectric.buildContentProvider(WeChatProvider::class.java).create("com.tencent.mm.sdk.comm.provider").get()

    @Test
    fun wechatPayAnswersMissingParamsAndAbsentWeChat() {
        val missing = send("wechatPay", """{"appId":"wx1","partnerId":"p1","prepayId":"pp1","package":"x","nonceStr":"n","timeStamp":"1"}""")
        assertEquals("支付参数不完整，缺少必需参数", missing.single().getString("error"))
        // Complete params still fail while WeChat is not installed.
        assertEquals("微信未安装", send("wechatPay", payParams).single().getString("error"))
    }

    @Test
    fun wechatPaySendsThePayRequestAndAnswersWeChatsResultWithABroadcast() {
        installWeChat()
        // A launched pay answers nothing until WeChat replies.
        assertTrue(send("wechatPay", payParams, requestId = 8).isEmpty())
        // PayReq.fromBundle reads back the request the SDK put into the launch intent's extras.
        val request = PayReq().apply { fromBundle(startedInWeChat().extras) }
        assertEquals(listOf("wx1", "p1", "pp1", "Sign=WXPay", "n1", "1700", "s1"), with(request) {
            listOf(appId, partnerId, prepayId, packageValue, nonceStr, timeStamp, sign)
        })

        // WXEntryActivity finishes right after handing the response on.
        assertTrue(wechatAnswers(PayResp().apply { errCode = 0; returnKey = "key" }).isFinishing)
        val answer = responses().single()
        assertEquals(8, answer.getInt("requestId"))
        assertTrue(answer.getBoolean("success"))
        assertEquals("key", answer.getJSONObject("data").getString("returnKey"))
        // Besides the page answer, the result is broadcast with this action and a success extra.
        val broadcast = shadowOf(activity.application).broadcastIntents.single { it.action == "com.obbero.WECHAT_PAY_RESULT" }
        assertTrue(broadcast.getBooleanExtra("success", false))
    }

    @Test
    fun wechatPayErrorCodesMapToTheirMessages() {
        installWeChat()
        // Known codes map to fixed messages; an unknown one such as -9 gets a message that embeds
        // it, and each case also returns errCode in data.
        mapOf(
            -1 to "签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等",
            -2 to "用户取消支付", -3 to "发送失败", -4 to "授权失败", -5 to "微信不支持", -9 to "未知错误，错误码: -9"
        ).forEach { (code, message) ->
            send("wechatPay", payParams)
            wechatAnswers(PayResp().apply { errCode = code })
            val answer = responses().single()
            assertFalse(answer.getBoolean("success"))
            assertEquals(message, answer.getString("error"))
            assertEquals(code, answer.getJSONObject("data").getInt("errCode"))
        }
    }

    @Test
    fun wechatPayTimesOutOnceAndALateResultIsNotAnsweredAgain() {
        installWeChat()
        send("wechatPay", payParams)
        val manager = WeChatPayManager.getInstance(activity)
        // payTimeoutTimers is keyed by pay id, so one pending pay leaves exactly one key.
        val timers = WeChatPayManager::class.java.getDeclaredField("payTimeoutTimers").apply { isAccessible = true }
            .get(manager) as Map<*, *>
        // Calls the timeout handler directly instead of waiting for the real timer.
        WeChatPayManager::class.java.getDeclaredMethod("handlePayTimeout", String::class.java).apply { isAccessible = true }
            .invoke(manager, timers.keys.single())
        assertEquals("支付超时，请重试", responses().single().getString("error"))
        // The timeout removes its timer, so the late success below finds no pending pay and
        // answers nothing.
        assertTrue(timers.isEmpty())
        wechatAnswers(PayResp().apply { errCode = 0 })
        assertTrue(responses().isEmpty())
    }

    @Test
    fun alipayPayRunsPayTaskFromMainActivityAndAnswersItsMappedStatus() {
        // A missing orderString is reported before Alipay's presence is checked.
        assertEquals("支付参数不完整，缺少orderString", send("alipayPay").single().getString("error"))
        assertEquals("支付宝未安装", send("alipayPay", """{"orderString":"a=b"}""").single().getString("error"))

        installAlipay()
        // PayTask answers from its own thread, sometimes before send has stopped running the looper.
        val answer = send("alipayPay", """{"orderString":"app_id=2021&biz_content=%7B%7D&sign=x"}""", requestId = 9)
            .ifEmpty { awaitResponses() }.single()
        assertEquals(9, answer.getInt("requestId"))
        assertFalse(answer.getBoolean("success"))
        // The SDK answers unpaid here: 4000, or 5000 when its repeat guard saw an earlier pay.
        val status = answer.getJSONObject("data").getString("resultStatus")
        // Looking the status up in the map makes any other status yield null and fail the
        // comparison.
        assertEquals(mapOf("4000" to "订单支付失败", "5000" to "重复请求")[status], answer.getString("error"))

        val callback = Uri.parse("gameghost://pay/result?x=1")
        // The pay return URL arrives as a new intent and becomes the activity's intent.
        controller.newIntent(Intent(Intent.ACTION_VIEW, callback))
        assertEquals(callback, activity.intent.data)
    }

    /** The Alipay callbacks that wait for PayTask's answer. */
    @Suppress("UNCHECKED_CAST")
    private fun alipayPending() = AlipayPayManager::class.java.getDeclaredField("payCompletionHandlers")
        .apply { isAccessible = true }.get(AlipayPayManager.getInstance(activity)) as MutableMap<String, AlipayPayManager.PayCallback>

    @Test
    fun alipayResultStatusesMapToTheirMessages() {
        val manager = AlipayPayManager.getInstance(activity)
        val pending = alipayPending()
        // handlePayResultFromSDK takes the SDK's result map and the pay id the callback is stored
        // under.
        val fromSdk = AlipayPayManager::class.java.getDeclaredMethod("handlePayResultFromSDK", Map::class.java, String::class.java)
            .apply { isAccessible = true }
        mapOf(
            "9000" to null, "8000" to "支付处理中，请稍后查询订单状态", "6001" to "用户取消支付", "6002" to "网络连接出错",
            "6004" to "支付结果未知，请查询订单状态", "5000" to "重复请求", "4000" to "订单支付失败", "1234" to "备注", "" to "备注"
        ).forEach { (status, message) ->
            var result: Pair<Boolean, String?>? = null
            // The callback is put back each round, since handling a result consumes the pending
            // entry.
            pending["id"] = object : AlipayPayManager.PayCallback {
                override fun onResult(success: Boolean, message: String?, extraInfo: Map<String, Any?>?) {
                    result = success to message
                }
            }
            fromSdk.invoke(manager, mapOf("resultStatus" to status, "memo" to "备注"), "id")
            // Only 9000 succeeds, with a null message; statuses without a mapping, the empty one
            // included, fall back to the memo.
            assertEquals(status, (message == null) to message, result)
        }
    }

    @Test
    fun transferConfirmReadsAliasesSendsTheRequestAndAnswersWeChatsResponse() {
        val missing = send("wechatTransferConfirm", """{"packageInfo":"p","mchId":"m"}""").single()
        // appId is missing here, and the error names all three required parameters.
        assertEquals("缺少必需参数：packageInfo、mchId、appId", missing.getString("error"))
        // Alias keys: package_info, wechat_mch_id and wechatAppId stand in for packageInfo, mchId
        // and appId.
        val params = """{"package_info":"pkg+1","wechat_mch_id":"m1","wechatAppId":"wx1"}"""
        assertEquals("微信未安装，请先安装微信", send("wechatTransferConfirm", params).single().getString("error"))

        installWeChat()
        val weChat = weChatProvider()
        val launched = send("wechatTransferConfirm", params, requestId = 10).single()
        assertTrue(launched.getBoolean("success"))
        // A successful launch answers at once with success true, its message carried in the error
        // field.
        assertEquals("已成功调起微信收款确认页面", launched.getString("error"))
        val request = weChat.requests.single()
        assertTrue(request.toString(), "requestMerchantTransfer" in request)
        // The query string is URL-encoded: the + in the package becomes %2B.
        assertTrue(request.toString(), "mchId=m1&appId=wx1&package=pkg%2B1" in request)

        // WeChat's later reply answers the same requestId 10 a second time.
        wechatAnswers(transferResponse("""{"result":"success"}""", 0))
        val answer = responses().single()
        assertEquals(10, answer.getInt("requestId"))
        assertTrue(answer.getBoolean("success"))
        assertEquals("用户已确认收款", answer.getString("error"))
        assertEquals("success", answer.getJSONObject("data").getString("result"))
    }

    /**
     * Builds WeChat's business-view reply with the transfer business type, an extMsg and an error
     * code.
     */
    private fun transferResponse(extMsg: String?, code: Int) = WXOpenBusinessView.Resp().apply {
        businessType = "requestMerchantTransfer"
        this.extMsg = extMsg
        errCode = code
    }

    @Test
    fun transferResultsMapFromExtMsgOrElseErrCode() {
        installWeChat()
        // A parsable extMsg decides by its result field; with no extMsg, errCode 0 counts as
        // launched, and an unparsable extMsg falls back to errCode, with unknown codes embedded in
        // the message.
        listOf(
            transferResponse("""{"result":"fail"}""", 0) to (false to "用户确认收款失败"),
            transferResponse("""{"result":"cancel"}""", 0) to (false to "用户取消确认收款"),
            transferResponse("""{"result":"odd"}""", 0) to (false to "未知确认收款结果: odd"),
            transferResponse(null, 0) to (true to "调起成功"),
            transferResponse("not json", -2) to (false to "用户取消"),
            transferResponse(null, -3) to (false to "调起失败，错误码: -3")
        ).forEach { (response, expected) ->
            send("wechatTransferConfirm", """{"packageInfo":"p","mchId":"m","appId":"wx1"}""")
            wechatAnswers(response)
            val answer = responses().single()
            assertEquals(expected, answer.getBoolean("success") to answer.getString("error"))
        }
    }

    @Test
    fun paymentInterfaceChecksInstallsAndStartsBothFlows() {
        val payment = jsInterface("Payment") as PaymentInterface
        // Both checks answer a JSON string, not a boolean.
        assertEquals("""{"installed":false}""", payment.checkAlipayInstalled())
        assertEquals("""{"installed":false}""", payment.checkWeChatInstalled())
        installWeChat()
        installAlipay()
        assertEquals("""{"installed":true}""", payment.checkAlipayInstalled())
        assertEquals("""{"installed":true}""", payment.checkWeChatInstalled())

        val weChat = weChatProvider()
        // The snake_case aliases mch_id and app_id also work through the interface.
        payment.weChatTransferConfirm("""{"package_info":"p","mch_id":"m","app_id":"wx1"}""")
        assertTrue("mchId=m&appId=wx1&package=p" in weChat.requests.single())

        val pending = alipayPending()
        payment.alipayPay("""{"orderString":"app_id=2021&sign=x"}""")
        // The interface call registers one pending callback right away; PayTask answers later from
        // its own thread.
        assertEquals(1, pending.size)
        val deadline = System.currentTimeMillis() + 20_000
        // responses() keeps running the main looper while waiting, up to 20 seconds, for the
        // pending callback to be cleared.
        while (pending.isNotEmpty() && System.currentTimeMillis() < deadline) {
            responses()
            Thread.sleep(20)
        }
        assertTrue("PayTask answered the pay", pending.isEmpty())
    }
}
