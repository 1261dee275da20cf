// Stand-in for React Native's host runtime (com.facebook.react): only what this app calls.
package com.facebook.react.bridge

/** Told when the host's activity resumes, pauses or is destroyed. */
interface LifecycleEventListener {
  fun onHostResume()
  fun onHostPause()
  fun onHostDestroy()
}
