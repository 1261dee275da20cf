// Stand-in for React Native's host runtime (com.facebook.react): only what this app calls.
package com.facebook.react

/** A unit of native code that the host loads; here, a list of Expo module classes. */
interface ReactPackage
