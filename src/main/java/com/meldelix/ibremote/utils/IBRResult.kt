/*
 * Sealed result type with exactly two cases, Ok and Err; tryCatch runs a block and wraps its
 * return value in Ok, or wraps any thrown Throwable, Errors included, in Err.
 */
package com.meldelix.ibremote.utils

import androidx.work.ListenableWorker
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

sealed class IBRResult<R> {
  abstract val isOk: Boolean
  abstract fun valueOrNull(): R?

  abstract fun asWorkerError(): ListenableWorker.Result

  abstract fun handlePromise(promise: Promise, dataIfOk: WritableMap?)

  companion object {
    fun <R> tryCatch(block: () -> R): IBRResult<R> = try {
      Ok(block())
    } catch (e: Throwable) {
      Err(e)
    }
  }
}
