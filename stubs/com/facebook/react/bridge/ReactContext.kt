// Stand-in for React Native's host runtime (com.facebook.react): only what this app calls.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import java.util.concurrent.CopyOnWriteArraySet

/** The application context the host hands to native code, with the current activity. */
open class ReactContext(base: Context) : ContextWrapper(base) {
  private val listeners = CopyOnWriteArraySet<LifecycleEventListener>()

  var currentActivity: Activity? = null
    private set

  fun addLifecycleEventListener(listener: LifecycleEventListener) {
    listeners.add(listener)
  }

  fun removeLifecycleEventListener(listener: LifecycleEventListener) {
    listeners.remove(listener)
  }

  internal fun onHostResume(activity: Activity) {
    currentActivity = activity
    listeners.forEach { it.onHostResume() }
  }

  internal fun onHostPause() {
    listeners.forEach { it.onHostPause() }
  }

  internal fun onHostDestroy() {
    listeners.forEach { it.onHostDestroy() }
    currentActivity = null
  }
}
