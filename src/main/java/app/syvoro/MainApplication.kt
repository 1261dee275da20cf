/*
 * Starts the React Native runtime for the app process and forwards application lifecycle callbacks
 * to Expo modules. onCreate sets the release level, then calls loadReactNative, then notifies
 * Expo. The React host is built lazily from the autolinked package list on first access.
 */
package app.syvoro

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {
  override val reactHost: ReactHost by lazy {
    val packages = PackageList(this).packages
    ExpoReactHostFactory.getDefaultReactHost(applicationContext, packages)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }

  override fun onCreate() {
    super.onCreate()
    // The constant string uppercases to STABLE, so the catch only matters if the enum lacks that
    // name, and both paths yield STABLE.
    val releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    DefaultNewArchitectureEntryPoint.releaseLevel = releaseLevel
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }
}
