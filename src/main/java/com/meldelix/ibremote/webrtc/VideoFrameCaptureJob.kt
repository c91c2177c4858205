/*
 * Turns one WebRTC I420 frame into a rotated JPEG file in app-private storage and reports the
 * file's path through a React promise. In onFrameCaptured, the I420 data is repacked to NV21,
 * compressed to JPEG and decoded to a Bitmap. The Bitmap is rotated by an angle derived from the
 * device orientation, re-encoded as JPEG and written under a random UUID name. Rotation and write
 * failures go through IBRResult and end in a promise rejection.
 */
package com.meldelix.ibremote.webrtc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableNativeMap
import com.meldelix.ibremote.utils.IBRResult
import com.meldelix.ibremote.utils.Ok
import com.meldelix.ibremote.utils.isErr
import org.webrtc.VideoFrame.I420Buffer
import org.webrtc.YuvHelper
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Single-use job that settles its promise once: it resolves with the saved JPEG's path, or rejects
 * when rotation or writing the file fails.
 */
class VideoFrameCaptureJob(private val context: Context, val promise: Promise) {
  fun onFrameCaptured(buffer: I420Buffer, deviceOrientation: Int) {
    Log.i("VideoFrameCaptureJob", "Capturing frame")

    val w = buffer.width
    val h = buffer.height
    Log.i("VideoFrameCaptureJob", "Width: $w, Height: $h")
    Log.i("VideoFrameCaptureJob", "Device orientation: $deviceOrientation")
    Log.i("VideoFrameCaptureJob", "Creating YUV image")
    val yuvImage = YuvImage(
      createNV21Data(buffer),
      ImageFormat.NV21,
      w, h,
      null
    )

    Log.i("VideoFrameCaptureJob", "Compressing YUV image to JPEG")
    val outputStream = ByteArrayOutputStream()
    // Quality 100 over the full frame keeps the intermediate JPEG as close to the source as
    // possible before it is decoded.
    yuvImage.compressToJpeg(Rect(0, 0, w, h), 100, outputStream)

    Log.i("VideoFrameCaptureJob", "Decoding JPEG to bitmap")
    val imageByteArray = outputStream.toByteArray()
    val bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.size)
    outputStream.flush()
    outputStream.close()

    Log.i("VideoFrameCaptureJob", "Rotating bitmap")
    val rotation = calculateRotation(deviceOrientation)
    val rotateResult = rotateBitmap(bitmap, rotation)

    if (isErr(rotateResult)) {
      promise.reject("E_ROTATION", "Could not rotate bitmap")
      return
    }

    Log.i("VideoFrameCaptureJob", "Compressing JPEG")
    // The cast holds because IBRResult is sealed with only Ok and Err, and Err was ruled out just
    // above.
    val rotatedBitmap = (rotateResult as Ok<Bitmap>).value
    val jpegOutputStream = ByteArrayOutputStream()
    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpegOutputStream)

    Log.i("VideoFrameCaptureJob", "Writing bitmap to file")
    // A random UUID name keeps repeated captures from overwriting one another.
    val filename = UUID.randomUUID().toString() + ".jpg"
    val fileOutputStream = context.openFileOutput(filename, Context.MODE_PRIVATE)
    val writeResult = IBRResult.tryCatch { fileOutputStream.write(jpegOutputStream.toByteArray()) }

    if (isErr(writeResult)) {
      fileOutputStream.close()
      promise.reject("E_WRITE", "Could not write file")
      return
    }

    outputStream.flush()
    outputStream.close()

    fileOutputStream.flush()
    fileOutputStream.close()

    // getFileStreamPath resolves the same name to the file that openFileOutput wrote in the app's
    // files directory.
    val file = context.getFileStreamPath(filename)

    val result = WritableNativeMap()
    result.putString("path", file.toString())
    result.putString("absolute", file.absolutePath)

    promise.resolve(result)
  }

  private fun createNV21Data(image: I420Buffer) : ByteArray {
    val dataY = image.dataY
    val dataU = image.dataU
    val dataV = image.dataV

    val w = image.width
    val h = image.height

    // The size is a full Y plane plus two chroma planes, each half the width and height rounded
    // up; for a 5x3 frame that is 15 + 2*(3*2) = 27 bytes.
    val size = w * h + 2 * (((w + 1) / 2) * ((h + 1) / 2))

    val result = ByteBuffer.allocateDirect(size)
    // U and V planes are swapped so the NV12 conversion yields NV21 layout
    YuvHelper.I420ToNV12(
      dataY,
      image.strideY,
      dataV,
      image.strideV,
      dataU,
      image.strideU,
      result,
      w,
      h
    )

    // The bytes are copied out: a direct buffer's array() throws on the JVM, and on Android its data
    // starts at an alignment offset.
    return ByteArray(size).also {
      result.rewind()
      result.get(it)
    }
  }

  /**
   * Any exception from createBitmap, such as running out of memory, comes back as Err instead of
   * being thrown.
   */
  fun rotateBitmap(bitmap: Bitmap, rotation: Int) : IBRResult<Bitmap> {
    val matrix = Matrix()
    matrix.postRotate(rotation.toFloat())

    return IBRResult.tryCatch {
      Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
  }

  /**
   * Maps the capturer's orientation to a clockwise angle: -90 gives 0, 90 gives 180, and 0 or any
   * other value gives 90.
   */
  private fun calculateRotation(deviceOrientation: Int) : Int {
    return when (deviceOrientation) {
      -90 -> 0
      90 -> 180
      else -> 90
    }
  }
}
