/*
 * Lists the React Native packages this app loads: one Expo modules package wrapping eight of the
 * app's module classes, through which the host registers each module's name, functions, events and
 * views.
 */
package com.facebook.react

import android.app.Application
import app.fetch.StreamParserModule
import app.player.WakoPlayerModule
import app.syvoro.wakonestedscroll.WakoNestedScrollModule
import app.ui.cards.WakoTvFocusModule
import app.ui.cards.WakoTvListModule
import app.ui.cards.WakoVerticalListModule
import app.watchnext.WatchNextModule
import expo.modules.ExpoModulesPackage
import tvprogressbar.module.WakoTvProgressBarModule

/**
 * The packages React Native loads for this app, as its autolinking would generate them: the app's
 * own Expo modules.
 */
class PackageList(private val application: Application) {
  /**
   * A getter, so each read builds a new list and a new Expo package; the modules are handed over
   * in the order written.
   */
  val packages: List<ReactPackage>
    get() = listOf(
      ExpoModulesPackage(
        listOf(
          WatchNextModule::class.java,
          WakoTvProgressBarModule::class.java,
          StreamParserModule::class.java,
          WakoTvListModule::class.java,
          WakoVerticalListModule::class.java,
          WakoTvFocusModule::class.java,
          WakoNestedScrollModule::class.java,
          WakoPlayerModule::class.java,
        )
      )
    )
}
