/*
 * Failure case of IBRResult: it holds the caught Throwable, reports not-ok and no value, and hands
 * the error to WorkManager or React.
 */
package com.meldelix.ibremote.utils

import androidx.work.Data
import androidx.work.ListenableWorker
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

data class Err<R>(
  val error: Throwable
) : IBRResult<R>() {
  override val isOk: Boolean
    get() = false

  override fun valueOrNull(): R? = null

  override fun asWorkerError(): ListenableWorker.Result {
    // The worker fails with the exception message stored under the key "Exception".
    return ListenableWorker.Result.failure(
      Data.Builder()
        .putString("Exception", error.message)
        .build()
    )
  }

  override fun handlePromise(promise: Promise, dataIfOk: WritableMap?) {
    promise.reject(this.error)
  }

  fun error(): Throwable = error
}
