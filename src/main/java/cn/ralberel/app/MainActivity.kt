/*
 * Hosts the Compose UI and turns incoming image share intents into a URI state that the root
 * screen collects. Both the launch intent and later intents pass through receiveShare, and the
 * root gets a callback that resets the URI to null once it has been used.
 */
package cn.ralberel.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.core.content.IntentCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.ralberel.app.ui.RalberelRoot
import cn.ralberel.app.ui.RalberelTheme
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {
  private val model: AppViewModel by viewModels()
  private val sharedImage = MutableStateFlow<Uri?>(null)
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState); enableEdgeToEdge(); receiveShare(intent)
    setContent { val theme by model.theme.collectAsStateWithLifecycle(); val shared by sharedImage.collectAsStateWithLifecycle()
      RalberelTheme(theme) { RalberelRoot(model, shared) { sharedImage.value = null } } }
  }
  /**
   * setIntent makes later reads of intent return this delivery rather than the launch intent.
   */
  override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); receiveShare(intent) }
  /**
   * Only ACTION_SEND with an image MIME type is taken; any other intent leaves the current value
   * unchanged.
   */
  private fun receiveShare(intent: Intent?) { if (intent?.action == Intent.ACTION_SEND && intent.type?.startsWith("image/") == true)
    sharedImage.value = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java) }
}
