/*
 * Runs one queued upload in the background. It reads the job's five string inputs, streams a
 * locally stored file to the server as a POST body, and reports progress and completion to
 * JavaScript through the uploader module's shared event emitter. Everything runs inside
 * IBRResult.tryCatch, and asWorkerError turns its outcome into the worker result. Missing inputs,
 * I/O errors and non-200 responses all end up there.
 */
package com.meldelix.ibremote.uploader

import android.content.Context
import android.util.Log

import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.meldelix.ibremote.utils.IBRResult

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class IBRUploadJob(
  val context: Context,
  workerParams: WorkerParameters
): Worker(context, workerParams) {

  override fun doWork(): ListenableWorker.Result {
    return IBRResult
      .tryCatch {
          val apiKey = inputData.getString("apiKey") ?: throw IllegalArgumentException("apiKey is null")
          val url = inputData.getString("url") ?: throw IllegalArgumentException("url is null")
          val filePath = inputData.getString("filePath") ?: throw IllegalArgumentException("filePath is null")
          val uuid = inputData.getString("uuid") ?: throw IllegalArgumentException("uuid is null")
          val takenAt = inputData.getString("takenAt") ?: throw IllegalArgumentException("takenAt is null")

        val file = File(filePath)

        // The uuid and takenAt values travel as query parameters and the API key as a bearer
        // token. The body is raw bytes.
        val conn = (URL("$url?uuid=$uuid&takenAt=$takenAt").openConnection() as HttpURLConnection?) ?: throw IllegalStateException("Connection is null")
        conn.setRequestProperty("Authorization", "Bearer $apiKey")
        conn.setRequestProperty("content-type", "application/octet-stream")
        conn.useCaches = true
        conn.requestMethod = "POST"
        conn.doOutput = true

        // Only the file name is used, so the file is read from the app's private files directory,
        // whatever folder filePath names.
        val stream = context.openFileInput(file.name)
        val len = stream.channel.size()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var progress = 0L

        while (true) {
          val byteCount = stream.read(buffer)

          // read returns -1 at end of stream. An empty file exits here at once, so onProgress
          // never divides by a zero length.
          if (byteCount <= 0) {
            break
          }

          Log.i("IBRUploadJob", "[$uuid] looping")
          conn.outputStream.write(buffer, 0, byteCount)
          progress += byteCount

          onProgress(
            uuid,
            progress,
            len
          )
        }
        stream.close()
        conn.outputStream.flush()
        conn.outputStream.close()

        // Reading the response code waits for the server's reply after the body is closed. Any
        // code other than 200 counts as a failure.
        val response = conn.responseCode
        conn.disconnect()

        if (response != HttpURLConnection.HTTP_OK) {
          onError(uuid, response)
          throw IllegalStateException("Response code $response")
        }

        onDone(uuid)
      }
      .asWorkerError()
  }

  private fun onProgress(uuid: String, bytesRead: Long, totalBytes: Long) {
    val eventData = WritableNativeMap()
    eventData.putString("uuid", uuid)
    // The fraction runs from 0 to 1. For example, a 16384-byte file read in 8192-byte chunks
    // reports 0.5, then 1.0.
    eventData.putDouble("progress", bytesRead.toDouble() / totalBytes.toDouble())
    sendEventToJS("fileUploadProgress", eventData)
  }

  private fun onError(uuid: String, response: Int) {
    Log.e("IBRUploadJob", "[$uuid] upload got a non-ok [$response] response code")
  }

  private fun onDone(uuid: String) {
    val eventData = WritableNativeMap()
    eventData.putString("uuid", uuid)
    sendEventToJS("fileUploaded", eventData)
  }

  private fun sendEventToJS(eventName: String, params: WritableMap) {
    IBRImageUploader.sendEventToJS(eventName, params)
  }

}
