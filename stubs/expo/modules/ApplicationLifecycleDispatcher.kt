// Stand-in for Expo's module runtime (expo.modules): only what MainApplication calls. Expo hands
// these calls to the application lifecycle listeners of its packages; the app's modules have none.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  @JvmStatic
  fun onApplicationCreate(application: Application) {}

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
