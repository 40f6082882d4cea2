// Shared test setup: the stand-in server on a free port, the app's address setting pointed at it, WorkManager, waiting.
package cn.ralberel.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import cn.ralberel.app.data.ApiClient
import cn.ralberel.stub.StubServer
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

class StandIn(release: File? = null, releaseCode: Long = 0, releaseName: String = "") {
    val server = StubServer(0, release, releaseCode, releaseName).start()
    val address = "http://127.0.0.1:${server.port}"
    val app: RalberelApp = ApplicationProvider.getApplicationContext()
    val model: AppViewModel

    init {
        // WorkManager, androidx.startup and the view-model factory (which would hand MainActivity's model an earlier
        // test's application) keep static instances that outlive a test's application: drop them, then let the
        // manifest's startup provider (which Robolectric does not install) make this test's one.
        for ((type, field) in listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance", AppInitializer::class.java to "sInstance",
                ViewModelProvider.AndroidViewModelFactory::class.java to "_instance"))
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        // The host's part too: an active, validated network, which WorkManager's CONNECTED constraint reads.
        val net = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(net).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(net).setNetworkCapabilities(net.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        Robolectric.setupContentProvider(InitializationProvider::class.java, "cn.ralberel.app.androidx-startup")
        model = AppViewModel(app)
        // The screens keep these flows collected; the view model reads events.value.
        model.viewModelScope.launch { model.events.collect {} }
        model.viewModelScope.launch { model.decisions.collect {} }
        run { saveEndpoint(address) }
    }

    /** One view-model call, waited for like a user waits for the busy state to end; gives model.message. */
    fun run(call: AppViewModel.() -> Unit): String? {
        model.message = null; model.call(); waitUntil { !model.busy }; return model.message
    }

    fun signIn(username: String = "ann_01", register: Boolean = true, password: String = "password1") = run { login(username, password, register) }

    fun waitUntil(seconds: Int = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting: ${model.message} ${model.events.value}" }
            Thread.sleep(20)
        }
    }

    /** Another client of the same server, as a phone or a teammate would be. */
    fun call(path: String, method: String = "GET", body: JSONObject? = null, token: String? = null) =
        runBlocking { ApiClient().call(address, path, method, body, token) }

    fun token(username: String, register: Boolean = true) = call(if (register) "/v1/auth/register" else "/v1/auth/login", "POST",
        JSONObject().put("username", username).put("password", "password1")).getString("access_token")
}
