// Stand-in for the device and for React Native's JavaScript side, which cannot run here: boots
// the app under Robolectric as Android would (MainApplication.onCreate, then MainActivity resumed)
// and plays a JSON file of steps in the place of the app's JavaScript. Every event a module or
// view sends is printed as a JSON line naming its sender.
package host

import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

fun main(args: Array<String>) {
  require(args.size == 1) { "usage: Start STEPS.json" }
  System.setProperty("host.steps", File(args[0]).absolutePath)
  val result = JUnitCore().run(Start::class.java)
  result.failures.forEach { System.err.println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class Start {
  @Test
  fun run() {
    StepPlayer(System.out).play(File(System.getProperty("host.steps")).readText())
  }
}
