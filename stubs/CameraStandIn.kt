// Stand-in for the camera and the local video track, which are a device: turns a picture into an
// I420 frame over direct buffers and hands it to a video sink, as the track does.
package com.meldelix.ibremote.stubs

import java.awt.image.BufferedImage
import java.nio.ByteBuffer
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

object CameraStandIn {
  fun sendFrame(sink: VideoSink, picture: BufferedImage) {
    val w = picture.width
    val h = picture.height
    val cw = (w + 1) / 2
    val dataY = ByteBuffer.allocateDirect(w * h)
    val dataU = ByteBuffer.allocateDirect(cw * ((h + 1) / 2))
    val dataV = ByteBuffer.allocateDirect(cw * ((h + 1) / 2))
    for (row in 0 until h) for (col in 0 until w) {
      val rgb = picture.getRGB(col, row)
      val r = rgb shr 16 and 0xff
      val g = rgb shr 8 and 0xff
      val b = rgb and 0xff
      dataY.put(row * w + col, (0.299 * r + 0.587 * g + 0.114 * b).toInt().toByte())
      if (row % 2 == 0 && col % 2 == 0) {
        val chroma = row / 2 * cw + col / 2
        dataU.put(chroma, (128 - 0.169 * r - 0.331 * g + 0.5 * b).toInt().coerceIn(0, 255).toByte())
        dataV.put(chroma, (128 + 0.5 * r - 0.419 * g - 0.081 * b).toInt().coerceIn(0, 255).toByte())
      }
    }
    val frame = VideoFrame(JavaI420Buffer.wrap(w, h, dataY, w, dataU, cw, dataV, cw, null), 0, System.nanoTime())
    sink.onFrame(frame)
    frame.release()
  }
}
