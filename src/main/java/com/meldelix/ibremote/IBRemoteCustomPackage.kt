/*
 * Registers the app's own native modules with React Native: one upload module that JavaScript can
 * call, and no custom views.
 */
package com.meldelix.ibremote

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.meldelix.ibremote.uploader.IBRImageUploader

class IBRemoteCustomPackage : ReactPackage {

    override fun createNativeModules(reactApplicationContext: ReactApplicationContext): List<NativeModule> {
        // Each call builds a new uploader bound to the given context, which it later uses to reach
        // WorkManager.
        return arrayListOf(IBRImageUploader(reactApplicationContext))
    }

    override fun createViewManagers(reactApplicationContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList<ViewManager<*, *>>()
    }

}
