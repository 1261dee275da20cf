// Stand-in for React Native's host runtime (com.facebook.react): only what this app calls.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  /** True once the app has loaded React Native; the real host loads its native libraries here. */
  @JvmStatic
  var isLoaded = false
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    isLoaded = true
  }
}
