package com.meldelix.ibremote.webrtc

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * React Native bridge to the WebRTC side: captures the next frame of the local video track as a
 * JPEG in the app's files directory.
 */
class WebRTCModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

  // The sink that the call layer's local video track feeds.
  val videoFrameCapturer = VideoFrameCapturer(context)

  override fun getName(): String = "WebRTCModule"

  @ReactMethod
  fun captureFrame(promise: Promise) {
    videoFrameCapturer.captureFrame(promise)
  }

  // The React instance is going away: the capturer's orientation listener is unregistered.
  override fun invalidate() {
    videoFrameCapturer.release()
    super.invalidate()
  }
}
