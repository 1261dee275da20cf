// Stand-in for React Native's host runtime (com.facebook.react): only what this app calls.
package com.facebook.react

/** An Application that owns the React host. */
interface ReactApplication {
  val reactHost: ReactHost
}
