/*
 * Success case of IBRResult: it holds a value, readable through value, value() or get(), and maps
 * to a WorkManager success.
 */
package com.meldelix.ibremote.utils

import androidx.work.ListenableWorker
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

data class Ok<R>(
  private val result: R
) : IBRResult<R>() {

  override val isOk: Boolean
    get() = true

  override fun valueOrNull(): R? = result

  override fun asWorkerError(): ListenableWorker.Result = ListenableWorker.Result.success()

  /**
   * The promise resolves with dataIfOk, not with the held value.
   */
  override fun handlePromise(promise: Promise, dataIfOk: WritableMap?) {
    promise.resolve(dataIfOk)
  }

  val value: R
    get() = result

  fun value(): R = result

  fun get(): R = result
}
