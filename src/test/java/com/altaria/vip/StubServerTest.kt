package com.altaria.vip

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.LoyaltyServer

/** Each test gets its own loyalty server stand-in from stubs/, with Api pointed at it. */
@RunWith(RobolectricTestRunner::class)
abstract class StubServerTest {
    lateinit var server: LoyaltyServer
    val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("vip", Context.MODE_PRIVATE)

    @Before
    fun startServer() {
        server = LoyaltyServer(File("stubs/data.json"))
        System.setProperty("vip.base_url", server.apiUrl)
    }

    @After
    fun stopServer() = server.stop()

    /** Idles the main looper, so that background work can post its results, until the condition holds. */
    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** A real sign-in through Api, its session stored where MainActivity keeps it. */
    fun storeSession(phone: String, member: String) {
        prefs.edit().putString("session", Api.login(phone, member).token).commit()
    }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
}
