// Stand-in for React Native's native loading, which cannot run on the JVM: SoLoader finds and
// loads the app's .so files, and the feature flags are handed to C++. Robolectric shadows.
package com.meldelix.ibremote.stubs

import android.content.Context
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = SoLoader::class, isInAndroidSdk = false)
class ShadowSoLoader {
  companion object {
    @JvmStatic @Implementation
    fun init(context: Context, mapping: ExternalSoMapping) {}

    // There is no native library to load: every one counts as loaded.
    @JvmStatic @Implementation
    fun loadLibrary(name: String): Boolean = true
  }
}

@Implements(value = ReactNativeFeatureFlagsCxxInterop::class, isInAndroidSdk = false)
class ShadowReactNativeFeatureFlagsCxxInterop {
  companion object {
    @JvmStatic @Implementation
    fun override(provider: Any) {}
  }
}
