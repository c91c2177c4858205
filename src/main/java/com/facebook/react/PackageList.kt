package com.facebook.react

import com.facebook.react.shell.MainReactPackage

/**
 * The autolinked package list. React Native's Gradle autolinking writes this class from
 * node_modules; this build links no library, so it holds React Native's core package only.
 */
class PackageList(reactNativeHost: ReactNativeHost) {
  val packages: MutableList<ReactPackage> = arrayListOf(MainReactPackage())
}
