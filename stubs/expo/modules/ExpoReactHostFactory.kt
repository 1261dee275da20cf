// Stand-in for Expo's module runtime (expo.modules): only what MainApplication calls.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packages: List<ReactPackage>): ReactHost =
    ReactHost(context, packages.filterIsInstance<ExpoModulesPackage>().flatMap { it.moduleClasses })
}
