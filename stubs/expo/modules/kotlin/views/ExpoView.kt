// Stand-in for Expo's module runtime (expo.modules.kotlin): only what the app's views call.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

/** The base of native views that a module registers with View(…). */
open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context)
