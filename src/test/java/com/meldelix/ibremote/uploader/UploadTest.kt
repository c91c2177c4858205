/*
 * Drives IBRImageUploader through its JavaScript-facing methods against a local UploadServer that
 * writes into a temporary folder. Each upload writes a file into the app's files directory and
 * calls uploadImage with a map of options. It then checks the promise, the events JsSideContext
 * recorded, what the server stored, and the WorkManager work tagged with IBRUploadJob's class
 * name. The test WorkManager is set up before uploader.setUp, and results are read right after
 * uploadImage returns.
 */
package com.meldelix.ibremote.uploader

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.meldelix.ibremote.stubs.JsPromise
import com.meldelix.ibremote.stubs.JsSideContext
import com.meldelix.ibremote.stubs.UploadServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UploadTest {
  @get:Rule val folder = TemporaryFolder()

  private val app = RuntimeEnvironment.getApplication()
  private val js = JsSideContext(app)
  private val uploader = js.appModules()["IBRImageUploader"] as IBRImageUploader
  private lateinit var server: UploadServer

  @Before
  fun setUp() {
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    server = UploadServer("secret", folder.root)
    uploader.setUp(JsPromise().promise)
  }

  @After
  fun tearDown() = server.close()

  /**
   * Keys named in leftOut are dropped from the options. Because leftOut follows a default
   * parameter, a caller leaving keys out passes apiKey by position, as in upload("a2",
   * ByteArray(10), "secret", "uuid").
   */
  private fun upload(name: String, bytes: ByteArray, apiKey: String = "secret", vararg leftOut: String): JsPromise {
    app.openFileOutput(name, 0).use { it.write(bytes) }
    val options = listOf(
        "apiKey" to apiKey, "url" to server.url, "filePath" to File(app.filesDir, name).path,
        "uuid" to name, "takenAt" to "1765965600").filter { it.first !in leftOut }
    // Flattens the pairs into alternating keys and values, the form JavaOnlyMap.of takes.
    val map = JavaOnlyMap.of(*options.flatMap { it.toList() }.toTypedArray())
    return JsPromise().also { uploader.uploadImage(map, it.promise) }
  }

  /**
   * Event payloads are turned into HashMaps so they compare equal to the hashMapOf values in the
   * expectations.
   */
  private fun events() = js.events.map { it.first to (it.second as ReadableMap).toHashMap() }

  private fun work() = WorkManager.getInstance(app).getWorkInfosByTag(IBRUploadJob::class.java.name).get()

  @Test
  fun uploadsTheFileInChunksWithProgressThenFileUploaded() {
    val bytes = ByteArray(20000) { it.toByte() }
    val promise = upload("a1", bytes)

    assertTrue(promise.settled && promise.error == null)
    val stored = server.uploads.getValue("a1")
    assertTrue(bytes.contentEquals(stored.file.readBytes()))
    assertEquals("uuid=a1&takenAt=1765965600", stored.query)
    assertEquals("Bearer secret", stored.headers.getFirst("Authorization"))
    assertEquals("application/octet-stream", stored.headers.getFirst("Content-Type"))
    // Expected progress follows 8192-byte steps: 8192/20000 = 0.4096, then 16384/20000 = 0.8192,
    // and the last 3616 bytes give 1.0, after which a single fileUploaded event comes.
    assertEquals(
        listOf(8192.0 / 20000, 16384.0 / 20000, 1.0).map { "fileUploadProgress" to hashMapOf("uuid" to "a1", "progress" to it) } +
            ("fileUploaded" to hashMapOf<String, Any?>("uuid" to "a1")),
        events())
    assertEquals(WorkInfo.State.SUCCEEDED, work().single().state)
  }

  @Test
  fun aMissingOptionRejectsAndQueuesNoWork() {
    val promise = upload("a2", ByteArray(10), "secret", "uuid")

    assertEquals("uuid must not be null", promise.error!!["message"])
    assertTrue(work().isEmpty())
  }

  @Test
  fun anAnswerOtherThan200FailsTheWorkWithoutFileUploaded() {
    upload("a3", ByteArray(10), apiKey = "wrong")

    // With the wrong key the server answers 401 and stores nothing, and the failed work's output
    // carries the response code under "Exception".
    val info = work().single()
    assertEquals(WorkInfo.State.FAILED, info.state)
    assertEquals("Response code 401", info.outputData.getString("Exception"))
    assertTrue(events().none { it.first == "fileUploaded" })
    assertTrue(server.uploads.isEmpty())
  }

  @Test
  fun anEmptyFileSendsNoProgressAndEndsInFileUploaded() {
    upload("a4", ByteArray(0))

    assertEquals(listOf("fileUploaded" to hashMapOf<String, Any?>("uuid" to "a4")), events())
    assertEquals(0L, server.uploads.getValue("a4").file.length())
  }
}
