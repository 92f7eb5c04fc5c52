/*
 * Stand-in for ML Kit's Barcode: the value type and raw text of one code that the barcode
 * stand-in found.
 */
package com.google.mlkit.vision.barcode.common

class Barcode(val valueType: Int, val rawValue: String?) {
    companion object {
        const val TYPE_TEXT = 7
        const val TYPE_URL = 8
    }
}
