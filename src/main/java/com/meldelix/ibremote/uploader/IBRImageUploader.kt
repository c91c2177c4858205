/*
 * Exposes an upload call to JavaScript that checks the request options and hands them to
 * WorkManager as a background job. JavaScript first calls setUp, which stores the context in a
 * shared companion field. Upload jobs later use that field to send progress and completion events
 * back to JS. Until setUp has run, those events are dropped.
 */
package com.meldelix.ibremote.uploader

import android.util.Log

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.meldelix.ibremote.utils.IBRResult

class IBRImageUploader(val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

  override fun getName(): String = "IBRImageUploader"

  // Stores the context so that upload events can be sent to JS
  @ReactMethod
  fun setUp(promise: Promise) {
    promise.resolve(null)
    reactContext = context
  }

  @ReactMethod
  fun uploadImage(optionsMap: ReadableMap, promise: Promise) {
    // All five keys are required. A missing key throws inside tryCatch, so nothing is enqueued and
    // the error goes to handlePromise.
    IBRResult
      .tryCatch {
          val apiKey = optionsMap.getString("apiKey") ?: throw IllegalArgumentException("apiKey must not be null")
          val url = optionsMap.getString("url") ?: throw IllegalArgumentException("url must not be null")
          val filePath = optionsMap.getString("filePath") ?: throw IllegalArgumentException("filePath must not be null")
          val uuid = optionsMap.getString("uuid") ?: throw IllegalArgumentException("uuid must not be null")
          val takenAt = optionsMap.getString("takenAt") ?: throw IllegalArgumentException("takenAt must not be null")

          val workData = Data
              .Builder()
              .putString("apiKey", apiKey)
              .putString("url", url)
              .putString("filePath", filePath)
              .putString("uuid", uuid)
              .putString("takenAt", takenAt)
              .build()

          Log.i("IBRUploader", "Building upload job $uuid")
          val uploadWorkRequest =
            OneTimeWorkRequest.Builder(IBRUploadJob::class.java)
              .setInputData(workData)
              .build()

          Log.i("IBRUploader", "Enqueueing upload job $uuid")
          // The promise settles once the job is queued, not when the upload finishes. Progress and
          // completion reach JS only through events.
          WorkManager
            .getInstance(context)
            .enqueue(uploadWorkRequest)
      }
      .handlePromise(promise, null)
  }

  companion object {

    const val TAG = "IBRImageUploader"
    var reactContext: ReactApplicationContext? = null

    /**
     * Does nothing while reactContext is null, so events sent before setUp are lost.
     */
    fun sendEventToJS(eventName: String, params: WritableMap) {
      reactContext
        ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        ?.emit(eventName, params)
    }

  }

}
