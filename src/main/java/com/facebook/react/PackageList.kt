package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackage

/**
 * The packages React Native loads for this app, as its autolinking would generate them: the app's
 * own Expo modules.
 */
class PackageList(private val application: Application) {
  val packages: List<ReactPackage>
    get() = listOf(
      ExpoModulesPackage(
        listOf(
          app.player.WakoPlayerModule::class.java,
        )
      )
    )
}
