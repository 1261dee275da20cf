/*
 * Boots the app under Robolectric and checks its React host. The host must run at the stable
 * new-architecture release level, register exactly the eight Wako modules in the listed order, and
 * report the launched MainActivity as its current activity.
 */
package app.syvoro

import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  @Test
  fun appStartsUnderItsHostWithTheModulesInTheBuild() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    // Launching the activity with setup() gives the host a current activity, which the last
    // assertion compares against this instance.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val appContext = app.reactHost.appContext
    assertEquals(
      listOf(
        "WakoWatchNext", "WakoTvProgressBar", "WakoStreamParser", "WakoTvList", "WakoVerticalList",
        "WakoTvFocus", "WakoNestedScroll", "WakoPlayer",
      ),
      appContext.moduleNames,
    )
    assertSame(activity, appContext.currentActivity)
  }
}
