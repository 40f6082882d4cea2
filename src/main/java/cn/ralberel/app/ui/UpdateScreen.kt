/*
 * Renders the app-update screen from the updater state exposed by the view model, so the screen
 * redraws whenever that state changes. A check or download phase disables the endpoint and recheck
 * buttons. When a release is known, a card shows its size and notes, and an action chosen by the
 * phase that calls the updater's download, cancel or install.
 */
package cn.ralberel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import cn.ralberel.app.AppViewModel

@Composable
fun UpdateScreen(model: AppViewModel, endpoint: String, onEndpoint: () -> Unit) {
    // State is collected only while the lifecycle is at least STARTED, so updates made in the
    // background appear when the screen returns.
    val state by model.updater.state.collectAsStateWithLifecycle()
    val busy = state.phase == "checking" || state.phase == "downloading"
    Text("应用更新", style = MaterialTheme.typography.headlineLarge)
    Text("当前版本 0.3.0", style = MaterialTheme.typography.titleMedium)
    Text("服务地址：$endpoint", style = MaterialTheme.typography.bodySmall)
    OutlinedButton(onClick = onEndpoint, enabled = !busy) { Text("登录页更换地址") }
    Text(state.message)
    state.release?.let { release ->
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("新版 ${release.name}", style = MaterialTheme.typography.titleLarge)
                // Divides twice by 1024 and rounds to one decimal, so 3670016 becomes "3.5".
                Text("安装包 %.1f MB".format(release.size / 1024.0 / 1024.0))
                if (release.notes.isNotBlank()) Text(release.notes)
                // Any other phase, such as "checking", shows no action inside the card.
                when (state.phase) {
                    "available" -> Button(onClick = model.updater::download) { Text("下载并在就绪后安装") }
                    "downloading" -> {
                        // Progress is kept as a percentage and scaled to the indicator's 0 to 1
                        // range, so 45 becomes 0.45.
                        LinearProgressIndicator(progress = { state.progress / 100f }, Modifier.fillMaxWidth())
                        Text("已下载 ${state.progress}% · 请保持应用开启")
                        TextButton(onClick = model.updater::cancel) { Text("取消下载") }
                    }
                    "ready" -> Button(onClick = model.updater::install) { Text("继续安装") }
                }
            }
        }
    }
    // Rechecks against the endpoint shown above.
    OutlinedButton(onClick = { model.updater.check(endpoint) }, enabled = !busy) { Text("重新检查") }
    Text(
        "应用启动或回到前台时会自动检查更新，同一服务地址每 4 小时最多检查一次。下载由你发起；安装需要系统确认，首次可能需要允许本应用安装更新。",
        style = MaterialTheme.typography.bodySmall,
    )
}
