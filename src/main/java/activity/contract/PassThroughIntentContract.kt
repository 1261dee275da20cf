/*
 * Launches a caller-built Intent as it is and returns the raw result code and data as an
 * ActivityResult. The context is ignored, so the Intent must already be complete.
 */
package activity.contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContract

public class PassThroughIntentContract : ActivityResultContract<Intent, ActivityResult>() {
    override fun createIntent(context: Context, input: Intent): Intent {
        return passThroughIntent(context, input)
    }

    public fun passThroughIntent(context: Context, input: Intent): Intent {
        return input
    }

    override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
        return ActivityResult(resultCode, intent)
    }

    public companion object
}
