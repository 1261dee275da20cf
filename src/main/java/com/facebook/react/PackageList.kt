package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackage
import tvprogressbar.module.WakoTvProgressBarModule

/**
 * The packages React Native loads for this app, as its autolinking would generate them: the app's
 * own Expo modules.
 */
class PackageList(private val application: Application) {
  val packages: List<ReactPackage>
    get() = listOf(
      ExpoModulesPackage(
        listOf(
          app.watchnext.WatchNextModule::class.java,
          WakoTvProgressBarModule::class.java,
          app.fetch.StreamParserModule::class.java,
          app.ui.cards.WakoTvListModule::class.java,
          app.ui.cards.WakoVerticalListModule::class.java,
          app.ui.cards.WakoTvFocusModule::class.java,
          app.syvoro.wakonestedscroll.WakoNestedScrollModule::class.java,
        )
      )
    )
}
