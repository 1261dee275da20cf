/*
 * Wraps an IntentSenderRequest in an Intent under a fixed action for launching, and turns the
 * returned code and data into an ActivityResult without inspecting them.
 */
package activity.contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContract

public class IntentSenderContract : ActivityResultContract<IntentSenderRequest, ActivityResult>() {
    override fun createIntent(context: Context, input: IntentSenderRequest): Intent {
        return buildIntentSenderIntent(context, input)
    }

    public fun buildIntentSenderIntent(context: Context, input: IntentSenderRequest): Intent {
        // The request travels as a Parcelable extra, so whatever handles this action must read it
        // back under this same key.
        return Intent(ACTION_INTENT_SENDER_REQUEST)
            .putExtra(EXTRA_INTENT_SENDER_REQUEST, input)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
        // A null intent is kept as null.
        return ActivityResult(resultCode, intent)
    }

    public companion object {
        private const val ACTION_INTENT_SENDER_REQUEST: String =
                "androidx.activity.result.contract.action.INTENT_SENDER_REQUEST"

        private const val EXTRA_INTENT_SENDER_REQUEST: String =
                "androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST"
    }
}
