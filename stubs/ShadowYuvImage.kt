// Stand-in for Android's native JPEG encoder behind YuvImage.compressToJpeg, which Robolectric
// lacks (it writes nothing): a shadow that encodes the NV21 data with javax.imageio.
package com.meldelix.ibremote.stubs

import android.graphics.YuvImage
import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(YuvImage::class)
class ShadowYuvImage {
  companion object {
    // Only NV21 is handled: a Y plane, then interleaved V and U at half resolution.
    @JvmStatic @Implementation
    fun nativeCompressToJpeg(
        data: ByteArray, format: Int, width: Int, height: Int, offsets: IntArray, strides: IntArray,
        quality: Int, stream: OutputStream, tempStorage: ByteArray): Boolean {
      val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
      for (row in 0 until height) for (col in 0 until width) {
        val y = data[offsets[0] + row * strides[0] + col].toInt() and 0xff
        val vu = offsets[1] + row / 2 * strides[1] + col / 2 * 2
        val v = (data[vu].toInt() and 0xff) - 128
        val u = (data[vu + 1].toInt() and 0xff) - 128
        fun clamp(c: Double) = c.toInt().coerceIn(0, 255)
        image.setRGB(col, row, (clamp(y + 1.402 * v) shl 16) or
            (clamp(y - 0.344 * u - 0.714 * v) shl 8) or clamp(y + 1.772 * u))
      }
      val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
      val param = writer.defaultWriteParam.apply {
        compressionMode = ImageWriteParam.MODE_EXPLICIT
        compressionQuality = quality / 100f
      }
      ImageIO.createImageOutputStream(stream).use {
        writer.output = it
        writer.write(null, IIOImage(image, null, null), param)
      }
      writer.dispose()
      return true
    }
  }
}
