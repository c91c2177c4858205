// Stand-in for React Native's runtime (Hermes, Fabric), which cannot run on the JVM: one short
// example of the JavaScript side's part, run by the README's start command and not by the tests.
// It captures a frame made from the picture named by -Dframe and uploads it to the stand-in server.
package com.meldelix.ibremote.stubs

import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.meldelix.ibremote.uploader.IBRImageUploader
import com.meldelix.ibremote.webrtc.WebRTCModule
import java.io.File
import java.nio.file.Files
import java.util.UUID
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LiveInspectExample {

  private fun show(call: String, js: JsPromise) =
      println("$call -> " + if (js.error != null) "rejected ${js.error}" else "resolved ${(js.value as? ReadableMap)?.toHashMap() ?: js.value}")

  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val js = JsSideContext(app)
    val modules = js.appModules()
    val uploader = modules.getValue("IBRImageUploader") as IBRImageUploader
    val webrtc = modules.getValue("WebRTCModule") as WebRTCModule
    UploadServer("example-key", Files.createTempDirectory("uploads").toFile()).use { server ->
      WorkManagerTestInitHelper.initializeTestWorkManager(app)

      show("IBRImageUploader.setUp", JsPromise().also { uploader.setUp(it.promise) })
      val capture = JsPromise().also { webrtc.captureFrame(it.promise) }
      CameraStandIn.sendFrame(webrtc.videoFrameCapturer, ImageIO.read(File(System.getProperty("frame"))))
      show("WebRTCModule.captureFrame", capture)

      val path = (capture.value as ReadableMap).toHashMap()["path"] as String
      val options = JavaOnlyMap.of(
          "apiKey", "example-key", "url", server.url, "filePath", path,
          "uuid", UUID.randomUUID().toString(), "takenAt", System.currentTimeMillis().toString())
      show("IBRImageUploader.uploadImage", JsPromise().also { uploader.uploadImage(options, it.promise) })

      js.events.forEach { (name, data) -> println("event $name ${(data as ReadableMap).toHashMap()}") }
      println("captured file: ${File(path).length()} bytes")
      server.uploads.values.forEach {
        println("server stored ${it.file.length()} bytes for ?${it.query} with headers ${it.headers.toMap()}")
      }
    }
  }
}
