// Stand-in for React Native's host runtime (com.facebook.react): only what this app calls. The
// host keeps the React context and the Expo modules' AppContext, and passes the activity's
// lifecycle on to both.
package com.facebook.react

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module

class ReactHost(context: Context, moduleClasses: List<Class<out Module>>) {
  init {
    check(ReactNativeApplicationEntryPoint.isLoaded) { "loadReactNative was not called" }
  }

  val reactContext = ReactContext(context)

  val appContext = AppContext(reactContext, moduleClasses)

  fun onHostResume(activity: Activity) {
    reactContext.onHostResume(activity)
    appContext.onActivityEntersForeground()
  }

  fun onHostPause(activity: Activity) {
    reactContext.onHostPause()
  }

  fun onHostDestroy(activity: Activity) {
    reactContext.onHostDestroy()
    appContext.onDestroy()
  }
}
