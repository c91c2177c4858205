/*
 * Acts as a WebRTC video sink that saves the next frame after a captureFrame request. captureFrame
 * stores a pending job under the object's lock. Under the same lock, onFrame hands the first frame
 * that follows to the job together with the latest orientation, then clears the job. An
 * orientation listener keeps that orientation current until release disables it.
 */
package com.meldelix.ibremote.webrtc

import android.content.Context
import android.hardware.SensorManager
import android.util.Log
import android.view.OrientationEventListener
import com.facebook.react.bridge.Promise
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

class VideoFrameCapturer(private val context: Context) : VideoSink {
  private var captureJob: VideoFrameCaptureJob? = null
  private val orientationEventListener: OrientationEventListener

  /**
   * Holds -90, 0 or 90; readings outside the snapping bands leave it unchanged.
   */
  private var deviceOrientation = 0

  init {
    orientationEventListener = object : OrientationEventListener(context, SensorManager.SENSOR_DELAY_UI) {
      override fun onOrientationChanged(orientation: Int) {
        if (orientation == ORIENTATION_UNKNOWN) {
          deviceOrientation = 0
          return
        }

        // Each band spans 5 degrees either side of a right angle, and an upside-down reading of
        // 180 counts as 0; for example, 92 sets 90, while 45 keeps the previous value.
        if (orientation > 355 || orientation < 5) {
          deviceOrientation = 0
          return
        }

        if (orientation > 85 && orientation < 95) {
          deviceOrientation = 90
          return
        }

        if (orientation > 175 && orientation < 185) {
          deviceOrientation = 0
          return
        }

        if (orientation > 265 && orientation < 275) {
          deviceOrientation = -90
          return
        }
      }
    }

    if (orientationEventListener.canDetectOrientation()) {
      orientationEventListener.enable()
    } else {
      orientationEventListener.disable()
    }
  }

  override fun onFrame(frame: VideoFrame) {
    synchronized(this) {
      // Frames that arrive with no pending job are ignored without any conversion.
      val job = this.captureJob ?: return

      Log.i("VideoFrameCapturer", "Capturing frame")

      val buffer = frame.buffer.toI420()

      if (buffer != null) {
        job.onFrameCaptured(buffer, deviceOrientation)
      } else {
        job.promise.reject("E_CONVERSION", "Could not convert frame to I420")
      }

      // The job is cleared even when the I420 conversion returned null (its promise is rejected),
      // so each request is tried on one frame only.
      this.captureJob = null
    }
  }

  fun captureFrame(promise: Promise) {
    // Locked like onFrame. A request still waiting for a frame is rejected, as the new one replaces it.
    synchronized(this) {
      captureJob?.promise?.reject("E_REPLACED", "A newer captureFrame call replaced this one")
      captureJob = VideoFrameCaptureJob(context, promise)
    }
  }

  fun release() {
    orientationEventListener.disable()
  }
}
