// Stand-in for WebRTC's native libyuv call behind YuvHelper.I420ToNV12, which cannot load on the
// JVM: a Robolectric shadow doing the same conversion in Kotlin.
package com.meldelix.ibremote.stubs

import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.webrtc.YuvHelper

@Implements(value = YuvHelper::class, isInAndroidSdk = false)
class ShadowYuvHelper {
  companion object {
    // Copies the Y plane row by row and interleaves the second and third planes, with absolute
    // puts, so the destination buffers keep their positions as the native call does.
    @JvmStatic @Implementation
    fun nativeI420ToNV12(
        srcY: ByteBuffer, srcStrideY: Int, srcU: ByteBuffer, srcStrideU: Int, srcV: ByteBuffer, srcStrideV: Int,
        dstY: ByteBuffer, dstStrideY: Int, dstUV: ByteBuffer, dstStrideUV: Int, width: Int, height: Int) {
      for (row in 0 until height) for (col in 0 until width) {
        dstY.put(row * dstStrideY + col, srcY.get(row * srcStrideY + col))
      }
      for (row in 0 until (height + 1) / 2) for (col in 0 until (width + 1) / 2) {
        dstUV.put(row * dstStrideUV + 2 * col, srcU.get(row * srcStrideU + col))
        dstUV.put(row * dstStrideUV + 2 * col + 1, srcV.get(row * srcStrideV + col))
      }
    }
  }
}
