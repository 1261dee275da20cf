package app.syvoro

import android.os.Bundle
import androidx.activity.ComponentActivity
import com.facebook.react.ReactApplication

/**
 * The app's single activity, as a React Native app has: it hosts the views that JavaScript mounts
 * in its content and tells the React host of its lifecycle.
 */
class MainActivity : ComponentActivity() {
  private val reactHost get() = (application as ReactApplication).reactHost

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    reactHost
  }

  override fun onResume() {
    super.onResume()
    reactHost.onHostResume(this)
  }

  override fun onPause() {
    reactHost.onHostPause(this)
    super.onPause()
  }

  override fun onDestroy() {
    reactHost.onHostDestroy(this)
    super.onDestroy()
  }
}
