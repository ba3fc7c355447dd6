package com.ralnozo.app

import androidx.test.core.app.ApplicationProvider
import com.ralnozo.app.data.Repositories
import com.ralnozo.app.data.SessionHolder
import com.ralnozo.app.data.User
import com.ralnozo.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/** Starts the stub server, points the app's stored address at it and starts each test logged out. */
class StubRule(private val minVersion: Int = 0) : ExternalResource() {
    lateinit var server: StubServer

    val app: PlugShareApp get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        server = StubServer(0, minVersion).start()
        app.tokenStorage.clear()
        app.tokenStorage.apiBaseUrl = server.baseUrl
        SessionHolder.setUser(null)
    }

    override fun after() {
        server.stop()
        SessionHolder.setUser(null)
    }

    fun login(email: String, password: String): User = runBlocking { Repositories.login(email, password) }
}
