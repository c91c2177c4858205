// Stand-in for React Native's JNI-backed maps and arrays (WritableNativeMap, WritableNativeArray),
// whose C++ side cannot load on the JVM: a map stores what is put, so toHashMap() returns it.
package com.meldelix.ibremote.stubs

import com.facebook.react.bridge.ReadableNativeMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = ReadableNativeMap::class, isInAndroidSdk = false)
open class ShadowReadableNativeMap {
  val values = HashMap<String, Any?>()

  @Implementation
  fun toHashMap(): HashMap<String, Any?> = values
}

@Implements(value = WritableNativeMap::class, isInAndroidSdk = false)
class ShadowWritableNativeMap : ShadowReadableNativeMap() {
  @Implementation
  fun putString(key: String, value: String?) { values[key] = value }

  @Implementation
  fun putDouble(key: String, value: Double) { values[key] = value }
}

// Its native members do nothing: PromiseImpl.reject only builds a stack trace array with it.
@Implements(value = WritableNativeArray::class, isInAndroidSdk = false)
class ShadowWritableNativeArray
