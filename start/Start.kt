package com.obbero.GameGhost

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.obbero.GameGhost.qrcode.QRCodeScannerActivity
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start: launches MainActivity under Robolectric as the launcher would and plays the web page's
 * part. The page's load finishes at once. Each line of the page file (-Dpage) is one message: a
 * JSON with "interface", "method" and "args" calls that method of the registered JavaScript
 * interface; any other JSON goes to AndroidBridge.sendMessage. Every response that the app
 * evaluates in its WebView is printed, decoded. The phone's part: the camera permission, the scanner looking at -Dcamera.image, and
 * pickers answered with the files of -Dpick (comma-separated; none answers a cancel).
 */
class Start : MainActivityHarness() {
    private var logsSeen = 0

    @Test
    fun run() {
        println("loaded: " + shadowOf(webView).lastLoadedUrl)
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        pump(0)
        for (line in File(System.getProperty("page")).readLines().filter { it.isNotBlank() }) {
            println("page> $line")
            val message = JSONObject(line)
            if (message.has("interface")) {
                val target = jsInterface(message.getString("interface"))
                val args = message.optJSONArray("args")
                val values = Array<Any?>(args?.length() ?: 0) { args!!.get(it).toString() }
                val method = target.javaClass.methods.first { it.name == message.getString("method") && it.parameterCount == values.size }
                method.invoke(target, *values)?.let { println("returned: $it") }
            } else {
                bridge.sendMessage(line)
            }
            pump(200)
            answerStartedActivity()
        }
    }

    /** Plays the phone's part for an activity that the app started for a result. */
    private fun answerStartedActivity() {
        val started = shadowOf(activity).nextStartedActivityForResult ?: return
        if (started.intent.component?.className == QRCodeScannerActivity::class.java.name) {
            val scanner = runScanner(started.intent)
            if (!scanner.isFinishing) scanner.finish()
            shadowOf(activity).receiveResult(started.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        } else {
            val files = System.getProperty("pick").orEmpty().split(',').filter { it.isNotBlank() }
            val uris = files.map { Uri.fromFile(File(it).absoluteFile) }
            println("picked: " + uris.ifEmpty { "nothing (cancel)" })
            if (uris.isEmpty()) {
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, Intent())
            } else {
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, picked(*uris.toTypedArray()))
            }
        }
        pump(200)
    }

    /** Runs the main looper and prints what the app evaluates and logs, waiting [waitMs] for late answers. */
    private fun pump(waitMs: Long) {
        val deadline = System.currentTimeMillis() + waitMs
        do {
            evaluatedScripts().forEach { script ->
                println(decodeResponse(script)?.let { "response: $it" } ?: "evaluated: $script")
            }
            Thread.sleep(10)
        } while (System.currentTimeMillis() < deadline)
        val logs = ShadowLog.getLogs()
        logs.drop(logsSeen).filter { it.type >= Log.ERROR }.forEach { println("log ${it.tag}: ${it.msg}") }
        logsSeen = logs.size
    }
}
