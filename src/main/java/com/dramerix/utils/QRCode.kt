/*
 * Renders text as a black-and-white QR code bitmap with ZXing: it encodes a BitMatrix with medium
 * error correction, then copies each cell into an ARGB pixel array.
 */
package com.dramerix.utils

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object QRCode {

    /**
     * 生成 size x size 像素的黑白二维码（UTF-8，1 个模块的白边）。
     * size 为 0（控件尚未布局）时按二维码本身的最小尺寸生成。
     */
    fun createQRCode(content: String, size: Int): Bitmap {
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 1
        )
        // A negative size would make encode throw, so it is clamped to 0. QRCodeWriter widens any
        // size smaller than the code to the code's own size; a version 1 code of 21 modules with
        // margin 1 then comes out 23 by 23 pixels.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size.coerceAtLeast(0), size.coerceAtLeast(0), hints)
        val width = matrix.width
        val height = matrix.height
        // The pixels are stored row by row, as createBitmap expects: the index is y * width + x.
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                // A set cell is a dark module.
                pixels[y * width + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
