// Stand-in for React Native's host runtime (com.facebook.react): only what this app calls.
package com.facebook.react.common

enum class ReleaseLevel { CANARY, EXPERIMENTAL, STABLE }
