/*
 * Checks under Robolectric that MainActivity's activity result registry launches an
 * IntentSenderContract and a PassThroughIntentContract and hands each result to its own callback.
 * The first launch is read back from the shadow's last intent sender request and answered with
 * dispatchResult. The second is read as a started activity and answered with receiveResult.
 */
package activity.contract

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import app.syvoro.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContractsTest {
  @Test
  fun theActivitysRegistryLaunchesBothContractsAndHandsBackTheirResults() {
    // setup() takes the activity through create, start and resume, so its registry can register
    // and launch.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val registry = activity.activityResultRegistry
    val results = mutableListOf<ActivityResult>()

    // The registry sends an intent sender only when it finds the request under the action and
    // extra it reads.
    val sender = PendingIntent.getActivity(activity, 0, Intent("app.test.PICK"), PendingIntent.FLAG_IMMUTABLE).intentSender
    registry.register("sender", IntentSenderContract()) { results += it }
      .launch(IntentSenderRequest.Builder(sender).setFillInIntent(Intent().putExtra("account", "a1")).build())
    val sent = shadowOf(activity).lastIntentSenderRequest
    assertEquals(sender, sent.intentSender)
    assertEquals("a1", sent.fillInIntent!!.getStringExtra("account"))
    // Answering under the request code the registry chose sends RESULT_OK and its data to the
    // first callback.
    registry.dispatchResult(sent.requestCode, Activity.RESULT_OK, Intent().putExtra("picked", "p1"))

    val own = Intent("app.test.VIEW").putExtra("id", 7)
    registry.register("plain", PassThroughIntentContract()) { results += it }.launch(own)
    val started = shadowOf(activity).nextStartedActivityForResult
    assertTrue(own.filterEquals(started.intent))
    assertEquals(7, started.intent.getIntExtra("id", 0))
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)

    // Both callbacks append to one list, so this order shows the sender's result came back before
    // the cancelled one.
    assertEquals(listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED), results.map { it.resultCode })
    assertEquals("p1", results[0].data!!.getStringExtra("picked"))
    assertNull(results[1].data)
  }
}
