/*
 * Checks WebRTCModule.captureFrame: a capture is requested, then one I420 frame built from a
 * red-and-blue picture goes to the module's videoFrameCapturer. The promise resolves with the path
 * of a JPEG in the files directory, whose size, and in one case its colors, show the rotation the
 * device orientation chose. Other tests cover frames with no capture waiting, a capture replaced
 * before its frame, and the orientation listener on a SensorManager shadow.
 */
package com.meldelix.ibremote.webrtc

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import com.facebook.react.bridge.ReadableMap
import com.meldelix.ibremote.stubs.CameraStandIn
import com.meldelix.ibremote.stubs.JsPromise
import com.meldelix.ibremote.stubs.JsSideContext
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
  private val app = RuntimeEnvironment.getApplication()
  private val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)

  private fun module() = JsSideContext(app).appModules()["WebRTCModule"] as WebRTCModule

  // Left half red, right half blue.
  private fun picture(w: Int, h: Int) = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).apply {
    for (x in 0 until w) for (y in 0 until h) setRGB(x, y, if (x < w / 2) 0xff0000 else 0x0000ff)
  }

  /**
   * The capture is requested before the frame is sent, since only a frame arriving after
   * captureFrame is saved. The promise has settled by the time sendFrame returns.
   */
  private fun capture(module: WebRTCModule, w: Int, h: Int): BufferedImage {
    val js = JsPromise()
    module.captureFrame(js.promise)
    CameraStandIn.sendFrame(module.videoFrameCapturer, picture(w, h))
    val result = (js.value as ReadableMap).toHashMap()
    val file = File(result["path"] as String)
    assertEquals(file.absolutePath, result["absolute"])
    assertEquals(app.filesDir, file.parentFile)
    assertTrue(file.name.endsWith(".jpg"))
    return ImageIO.read(file)
  }

  private fun jpegs() = app.filesDir.listFiles()!!.filter { it.name.endsWith(".jpg") }

  @Test
  fun eachCaptureSavesTheNextFrameAsARotatedJpeg() {
    val module = module()

    val first = capture(module, 64, 48)
    val second = capture(module, 32, 16)

    // With no accelerometer added, a 64x48 frame comes back 48x64, so width and height are
    // swapped. Each capture writes its own file, hence two JPEGs.
    assertEquals(48 to 64, first.width to first.height)
    assertEquals(16 to 32, second.width to second.height)
    assertEquals(2, jpegs().size)
  }

  @Test
  fun theDeviceOrientationPicksTheRotation() {
    // The sensor is added before the module is built, so the capturer can register its listener on
    // it.
    val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    sensors.addSensor(accelerometer)
    val module = module()
    fun tilt(x: Float, y: Float) = sensors.sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, y, 0f)).build())
    val g = SensorManager.GRAVITY_EARTH

    tilt(-g, 0f) // 90 degrees: rotated by 180
    assertEquals(64 to 48, capture(module, 64, 48).let { it.width to it.height })

    tilt(g, 0f) // 270 degrees: not rotated, pixels kept
    val kept = capture(module, 64, 48)
    assertEquals(64 to 48, kept.width to kept.height)
    // In the 64-wide picture, x = 8 lies in the red left half and x = 56 in the blue right half.
    // Finding them there shows no 180 turn, and the loose thresholds allow for YUV and JPEG loss.
    assertTrue(kept.getRGB(8, 24) and 0xff0000 > 0xc00000 && kept.getRGB(8, 24) and 0xff < 0x40)
    assertTrue(kept.getRGB(56, 24) and 0xff > 0xc0 && kept.getRGB(56, 24) and 0xff0000 < 0x400000)

    tilt(0f, g) // upright: rotated by 90
    assertEquals(48 to 64, capture(module, 64, 48).let { it.width to it.height })
  }

  @Test
  fun onlyTheNextFrameAfterACaptureIsSaved() {
    val module = module()

    CameraStandIn.sendFrame(module.videoFrameCapturer, picture(8, 8))
    // A frame with no capture waiting writes no JPEG. After a capture resolves, a further frame
    // writes none either.
    assertTrue(jpegs().isEmpty())

    capture(module, 8, 8)
    CameraStandIn.sendFrame(module.videoFrameCapturer, picture(8, 8))
    assertEquals(1, jpegs().size)
  }

  @Test
  fun aCaptureStillWaitingIsRejectedWhenANewerOneReplacesIt() {
    val module = module()
    val waiting = JsPromise()
    module.captureFrame(waiting.promise)

    capture(module, 8, 8)

    // The earlier promise is rejected with code E_REPLACED, and the one frame serves only the
    // newer capture.
    assertEquals("E_REPLACED", waiting.error!!["code"])
    assertEquals(1, jpegs().size)
  }

  @Test
  fun invalidatingTheModuleUnregistersTheOrientationListener() {
    sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    val module = module()
    // With an accelerometer present, building the module registers one listener. invalidate
    // releases the capturer, which removes it.
    assertEquals(1, sensors.listeners.size)

    module.invalidate()

    assertTrue(sensors.listeners.isEmpty())
  }
}
