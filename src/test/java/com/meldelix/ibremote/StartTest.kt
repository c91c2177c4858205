/*
 * Checks under Robolectric that the manifest's application and launcher activity start the app. It
 * also checks that the React host lists the core package, the app's custom package and the WebRTC
 * package in that order, and that only the two app packages give native modules, found by the
 * names JavaScript uses.
 */
package com.meldelix.ibremote

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.shell.MainReactPackage
import com.meldelix.ibremote.stubs.JsSideContext
import com.meldelix.ibremote.webrtc.WebRTCModulePackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {

  @Test
  fun androidStartsTheAppFromItsManifestWithTheAppsPackages() {
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is MainApplication)
    // onCreate has loaded the New Architecture entry point.
    assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)
    val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, launcher.component!!.className)

    val js = JsSideContext(app)
    // appModules keeps only packages whose class name starts with the app's own prefix, so
    // MainReactPackage adds no module name to the keys checked below.
    assertEquals(
        listOf(MainReactPackage::class.java, IBRemoteCustomPackage::class.java, WebRTCModulePackage::class.java),
        js.packages().map { it.javaClass })
    assertEquals(setOf("IBRImageUploader", "WebRTCModule"), js.appModules().keys)
  }
}
