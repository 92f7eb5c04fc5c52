/*
 * Stand-in for ML Kit barcode scanning, whose decoder is native code for Android alone: the
 * decoding is handed on to ZXing. Each code found is a Barcode, TYPE_URL where ZXing's result
 * parser reads a URI, else TYPE_TEXT; the answer is a play-services Task.
 */
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.client.result.ParsedResultType
import com.google.zxing.client.result.ResultParser
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

object BarcodeScanning {
    @JvmStatic
    fun getClient(): BarcodeScanner = BarcodeScanner()
}

class BarcodeScanner internal constructor() {
    /** ZXing's decoding holds nothing between calls, so there is nothing to release. */
    fun close() {}

    fun process(image: InputImage): Task<List<Barcode>> {
        return try {
            Tasks.forResult(decode(image))
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    private fun decode(image: InputImage): List<Barcode> {
        val source = PlanarYUVLuminanceSource(
            image.luminance, image.width, image.height, 0, 0, image.width, image.height, false
        )
        val reader = GenericMultipleBarcodeReader(MultiFormatReader())
        val results = try {
            reader.decodeMultiple(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true))
        } catch (e: NotFoundException) {
            emptyArray()
        }
        return results.map { result ->
            val type = if (ResultParser.parseResult(result).type == ParsedResultType.URI) Barcode.TYPE_URL else Barcode.TYPE_TEXT
            Barcode(type, result.text)
        }
    }
}
