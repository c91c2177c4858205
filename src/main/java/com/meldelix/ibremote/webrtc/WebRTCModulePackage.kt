package com.meldelix.ibremote.webrtc

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class WebRTCModulePackage : ReactPackage {

    /**
     * Exposes WebRTCModule to JavaScript under the name from its getName(). This package
     * provides no view managers.
     */
    override fun createNativeModules(reactApplicationContext: ReactApplicationContext): List<NativeModule> {
        return arrayListOf(WebRTCModule(reactApplicationContext))
    }

    override fun createViewManagers(reactApplicationContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList<ViewManager<*, *>>()
    }

}
