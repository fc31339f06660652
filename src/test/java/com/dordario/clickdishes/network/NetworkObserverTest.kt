package com.dordario.clickdishes.network

import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.network.request.PhoneLoginRequest
import com.dordario.clickdishes.network.response.LoginResponse
import com.dordario.clickdishes.network.response.VersionResponse
import com.dordario.clickdishes.network.service.AppService
import com.dordario.clickdishes.network.service.BaseService
import com.orhanobut.logger.LogAdapter
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.http.GET
import com.dordario.clickdishes.network.service.UserService
import java.net.ServerSocket
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NetworkObserverTest {

    private interface Unknown {
        @GET("/api/v2/no-such-endpoint")
        fun call(): Observable<NetworkResponse<Unit>>
    }

    @Test
    fun envelopeSuccessAndRefusalReachTheirHooks() {
        StandIn.port
        val version = StandIn.Recorder<VersionResponse>()
        AppService.create().getVersion().subscribe(version)
        assertEquals(listOf("success"), version.calls)

        val login = StandIn.Recorder<LoginResponse>()
        UserService.create().login(PhoneLoginRequest("13900000001", "86", "123456", null)).subscribe(login)
        assertEquals(listOf("message 400 The verification code is not correct", "failure 400"), login.calls)
    }

    @Test
    fun httpErrorIsServerError() {
        StandIn.port
        val recorder = StandIn.Recorder<Unit>()
        BaseService.create<Unknown>(Unknown::class.java).call().subscribe(recorder)
        val message = RuntimeEnvironment.getApplication().getString(R.string.server_error)
        assertEquals(listOf("message -3 $message", "failure -3"), recorder.calls)
    }

    @Test
    fun refusedConnectionIsNetworkFailure() {
        StandIn.port
        val closedPort = ServerSocket(0).use { it.localPort }
        val url = System.getProperty("clickdishes.api.url")
        System.setProperty("clickdishes.api.url", "http://127.0.0.1:$closedPort")
        try {
            val recorder = StandIn.Recorder<VersionResponse>()
            BaseService.getClient(false).create(AppService::class.java).getVersion().subscribe(recorder)
            assertEquals(listOf("network"), recorder.calls)
        } finally {
            System.setProperty("clickdishes.api.url", url)
        }
    }

    @Test
    fun theNetworkLogSendsEachCallsOwnLinesWhateverItsBodyAndGoesOnAfterAFailedCall() {
        val log = LoggingInterceptor()
        val sent = Collections.synchronizedList(mutableListOf<String>())
        val started = CountDownLatch(1)
        val second = Thread { log.log("--> GET http://127.0.0.1/b"); started.countDown(); log.log("--> END GET") }
        Logger.addLogAdapter(object : LogAdapter {
            override fun isLoggable(priority: Int, tag: String?) = tag == "Network"
            override fun log(priority: Int, tag: String?, message: String) {
                sent += message
                // A second call starts logging while the first one's lines are sent.
                if (message.startsWith("<-- 200")) { second.start(); started.await(1, TimeUnit.SECONDS) }
            }
        })
        log.log("<-- 200 OK http://127.0.0.1/a")
        log.log("""[{"Id":1}]""")
        log.log("Closed on {holidays}")
        log.log("<-- END HTTP (29-byte body)")
        second.join(5000)
        log.log("<-- HTTP FAILED: java.net.ConnectException")
        Thread { log.log("--> GET http://127.0.0.1/c"); log.log("--> END GET") }.apply { isDaemon = true; start(); join(5000) }
        Logger.clearLogAdapters()
        assertEquals("<-- 200 OK http://127.0.0.1/a\n[\n  {\n    \"Id\": 1\n  }\n]\nClosed on {holidays}\n", sent[0])
        assertEquals(listOf("--> GET http://127.0.0.1/b\n", "<-- HTTP FAILED: java.net.ConnectException\n", "--> GET http://127.0.0.1/c\n"), sent.drop(1))
    }
}
