// Stand-in for Expo's module runtime (expo.modules): only what the app's start glue calls.
package expo.modules

import com.facebook.react.ReactPackage
import expo.modules.kotlin.modules.Module

/** The package that carries the app's Expo modules to the host. */
class ExpoModulesPackage(val moduleClasses: List<Class<out Module>>) : ReactPackage
