/*
 * Stand-in for ML Kit's InputImage, whose decoder is native code for Android alone: only
 * fromMediaImage, which copies the frame's luminance plane for the barcode stand-in.
 */
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val width: Int, val height: Int, val luminance: ByteArray) {
    companion object {
        /** The rotation is not needed: ZXing finds codes in any orientation. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val plane = image.planes[0]
            val buffer = plane.buffer.duplicate()
            val luminance = ByteArray(image.width * image.height)
            for (row in 0 until image.height) {
                for (column in 0 until image.width) {
                    luminance[row * image.width + column] =
                        buffer.get(row * plane.rowStride + column * plane.pixelStride)
                }
            }
            return InputImage(image.width, image.height, luminance)
        }
    }
}
