// Stand-in for the JavaScript side of React Native: the context that native modules are created
// on, whose RCTDeviceEventEmitter records each event sent to JavaScript.
package com.meldelix.ibremote.stubs

import android.content.Context
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class JsSideContext(base: Context) : BridgeReactContext(base) {
  val events = mutableListOf<Pair<String, Any?>>()

  private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) {
      synchronized(events) { events.add(eventName to data) }
    }
  }

  /** The React host's package list, read as React Native reads it (getPackages is protected). */
  @Suppress("UNCHECKED_CAST")
  fun packages(): List<ReactPackage> = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
      .apply { isAccessible = true }
      .invoke((baseContext as ReactApplication).reactNativeHost) as List<ReactPackage>

  /** The native modules of the app's own packages, created on this context, by name. */
  fun appModules(): Map<String, NativeModule> = packages()
      .filter { it.javaClass.name.startsWith("com.meldelix.") }
      .flatMap { it.createNativeModules(this) }
      .associateBy { it.name }

  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
      if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) emitter as T else super.getJSModule(jsInterface)
}

/** A promise as JavaScript sees it: the value it resolved with, or the error it was rejected with. */
class JsPromise {
  var settled = false
  var value: Any? = null
  var error: Map<String, Any?>? = null

  val promise = PromiseImpl(
      object : Callback {
        override fun invoke(vararg args: Any?) { settled = true; value = args.firstOrNull() }
      },
      object : Callback {
        override fun invoke(vararg args: Any?) { settled = true; error = (args[0] as ReadableMap).toHashMap() }
      })
}
