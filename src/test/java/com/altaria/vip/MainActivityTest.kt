/*
 * Drives MainActivity under Robolectric against the stub loyalty server, which StubServerTest
 * starts fresh for each test. Tests fill the login fields and click, then call waitUntil, which
 * idles the main looper until a status or name text changes, because network work runs on
 * background threads and posts its results back. storeSession makes a stored session through a
 * real Api.login. Started services and activities are read from Robolectric shadows, dialogs from
 * ShadowDialog and toasts from ShadowToast. The expected Arabic strings are those the app and the
 * stub data produce.
 */
package com.altaria.vip

import android.app.Notification
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.ExecutorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MainActivityTest : StubServerTest() {
    /**
     * setup() takes the activity through create, start and resume, so the work onCreate starts,
     * such as the stored-session refresh and the background load, is already under way.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Only types and clicks; callers must wait for the asynchronous result themselves.
     */
    private fun MainActivity.signIn(phone: String, member: String) {
        findViewById<EditText>(R.id.phone).setText(phone)
        findViewById<EditText>(R.id.member).setText(member)
        findViewById<View>(R.id.login).performClick()
    }

    private fun startSignedIn(): MainActivity {
        storeSession("0501234567", "VIP-1001")
        // "تم تحديث البيانات" is the status shown once a stored session has been refreshed from
        // the server, so the returned screen holds the server's data.
        return start().also { a -> waitUntil { a.text(R.id.status) == "تم تحديث البيانات" } }
    }

    /**
     * Reads the application's record of started services, so tests can check which service the
     * activity started.
     */
    private fun nextStartedService() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService

    private fun dialogMessage(): String {
        // The dialog appears only after its list has been fetched in the background, so this waits
        // for it before reading it.
        waitUntil { ShadowDialog.getLatestDialog() != null }
        // android.R.id.message is the TextView that holds an AlertDialog's message text.
        return (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    @Test
    fun startsOnTheLoginPanel() {
        val a = start()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.loginPanel).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.dashboard).visibility)
        assertEquals("تسجيل الدخول", a.text(R.id.status))
    }

    @Test
    fun signInShowsTheCardStoresTheSessionAndStartsTheKeepAliveService() {
        val a = start()
        a.signIn("0501234567", "VIP-1001")
        waitUntil { a.text(R.id.name) == "سارة أحمد" }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.dashboard).visibility)
        assertEquals("عضوية VIP: VIP-1001", a.text(R.id.memberOut))
        assertEquals("النقاط: 1250.0", a.text(R.id.points))
        assertEquals("المستوى: ذهبي", a.text(R.id.level))
        assertEquals("أهلاً بك، سارة أحمد 👋", a.text(R.id.welcome))
        assertNotNull(prefs.getString("session", null))
        // A successful sign-in also starts the keep-alive service.
        assertEquals(DeviceKeepAliveService::class.java.name, nextStartedService().component!!.className)
    }

    @Test
    fun signInNeedsBothFields() {
        val a = start()
        a.signIn(" ", "VIP-1001")
        // A phone made only of a space counts as empty. The unchanged status and the still-enabled
        // button show that no request was sent.
        assertEquals("أدخل رقم الهاتف ورقم عضوية VIP", ShadowToast.getTextOfLatestToast())
        assertEquals("تسجيل الدخول", a.text(R.id.status))
        assertTrue(a.findViewById<View>(R.id.login).isEnabled)
    }

    @Test
    fun wrongPairFailsWithTheServersMessage() {
        val a = start()
        a.signIn("0501234567", "VIP-1002")
        waitUntil { a.text(R.id.status) == "فشل تسجيل الدخول" }
        assertEquals("رقم الهاتف أو رقم العضوية غير صحيح", ShadowToast.getTextOfLatestToast())
        // After a refused sign-in, the login button is enabled again so the user can retry.
        assertTrue(a.findViewById<View>(R.id.login).isEnabled)
    }

    @Test
    fun signInRegistersTheDeviceForPush() {
        val a = start()
        a.signIn("0501234567", "VIP-1001")
        waitUntil { a.text(R.id.status) == "تم تسجيل الدخول وتفعيل الإشعارات ✅" }
        // The server keys devices by installation_id, and the app keeps that id in prefs;
        // customer_id 1 is added by the server from the session, not sent by the app.
        val device = server.devices[prefs.getString("installation_id", null)]!!
        // The stub FirebaseMessaging makes one token per process, so it matches the token the app
        // registered.
        assertEquals(FirebaseMessaging.getInstance().token.result, device["fcm_token"].asString)
        assertEquals(1, device["customer_id"].asInt)
    }

    @Test
    fun pushTokenArrivingAfterTheScreenIsDestroyedIsDropped() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().signIn("0501234567", "VIP-1001")
        // The single-thread executor runs this after the sign-in, which has by then asked for the token.
        (MainActivity::class.java.getDeclaredField("executor").apply { isAccessible = true }.get(controller.get()) as ExecutorService).submit {}.get()
        controller.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // The token callback ran after destroy and was dropped, so no device reached the server.
        assertTrue(server.devices.isEmpty())
    }

    @Test
    fun refusedRegistrationFailsWithTheServersMessage() {
        // Calls Api directly, because the stub token is never blank and the app can't be made to
        // send a blank one.
        val session = Api.login("0501234567", "VIP-1001").token!!
        val error = assertThrows(Exception::class.java) { Api.registerDevice(session, " ", "install-1") }
        // The server answers registered=false with a message, and Api turns that into an exception
        // carrying the message.
        assertEquals("رمز الإشعارات فارغ", error.message)
        assertTrue(server.devices.isEmpty())
    }

    @Test
    fun storedSessionShowsTheCardAtOnceAndRefreshesIt() {
        storeSession("0501234567", "VIP-1001")
        val a = start()
        // This is checked with no wait: a stored session shows the dashboard before the refresh
        // returns.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.dashboard).visibility)
        assertEquals(DeviceKeepAliveService::class.java.name, nextStartedService().component!!.className)
        waitUntil { a.text(R.id.status) == "تم تحديث البيانات" }
        assertEquals("سارة أحمد", a.text(R.id.name))
    }

    @Test
    fun storedSessionReturnsToTheLoginPanelWhenRefusedNotWhenTheServerIsUnreachable() {
        // "expired" is not a session the server issued, so /me answers 401.
        prefs.edit().putString("session", "expired").commit()
        val a = start()
        waitUntil { a.text(R.id.status) == "انتهت الجلسة أو تعذر الاتصال" }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.loginPanel).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.dashboard).visibility)
        // With the server stopped, the refresh fails to connect. The status is the same, but the
        // dashboard stays, so only a refusal signs the user out.
        server.stop()
        val b = start()
        waitUntil { b.text(R.id.status) == "انتهت الجلسة أو تعذر الاتصال" }
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.dashboard).visibility)
    }

    @Test
    fun notificationsActionListsTheCustomersNotifications() {
        startSignedIn().findViewById<View>(R.id.notificationsAction).performClick()
        val message = dialogMessage()
        // Each entry is title, body and date on separate lines. Only notifications whose
        // customer_id matches the signed-in customer are returned, so another customer's
        // notification is missing.
        assertTrue(message.contains("مرحباً بك\nتم تفعيل عضويتك الذهبية\n2026-12-01 10:00"))
        assertFalse(message.contains("خصم فضي لهذا الشهر"))
    }

    @Test
    fun offersActionListsTheOffers() {
        startSignedIn().findViewById<View>(R.id.offersAction).performClick()
        // Offers are separated by a blank line. The second offer has no "valid until" line, which
        // shows that line is written only when the offer has a date.
        assertEquals(
            "عرض نهاية الأسبوع\nالخصم: 20%\nعلى جميع المشتريات\nصالح حتى: 2027-01-31\n\nنقاط مضاعفة\nالخصم: 2x\nضعف النقاط على كل فاتورة",
            dialogMessage()
        )
    }

    @Test
    fun partnersAndCardActionsOpenTheirScreens() {
        val a = startSignedIn()
        a.findViewById<View>(R.id.partnersAction).performClick()
        assertEquals(PartnersActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.findViewById<View>(R.id.cardAction).performClick()
        val card = shadowOf(a).nextStartedActivity
        assertEquals(VipProfileActivity::class.java.name, card.component!!.className)
        assertEquals("سارة أحمد", card.getStringExtra("customer_name"))
        assertEquals("VIP-1001", card.getStringExtra("member_number"))
        assertEquals("1250.0", card.getStringExtra("points"))
        assertEquals("ذهبي", card.getStringExtra("vip_level"))
        // The share URL comes from the refreshed customer record, not from the sign-in fields.
        assertEquals("https://loyalty.example/vip/card/VIP-1001", card.getStringExtra("share_url"))
    }

    @Test
    fun backgroundComesFromTheAppConfigElseStaysDefault() {
        val a = start()
        waitUntil { a.window.decorView.background is BitmapDrawable }
        // The test changes the server's in-memory data, so the next app-config reply has no
        // background_url.
        server.data["app_config"].asJsonObject.remove("background_url")
        val b = start()
        // There is no change to wait for, so the test sleeps to give the background thread time to
        // run, then idles the looper so anything it posted is applied.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(b.window.decorView.background is BitmapDrawable)
    }

    @Test
    fun keepAliveServiceRunsInTheForeground() {
        val service = Robolectric.buildService(DeviceKeepAliveService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("إشعارات VIP مفعّلة", notification.extras.getString(Notification.EXTRA_TITLE))
        // setOngoing(true) sets FLAG_ONGOING_EVENT on the built notification.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertFalse(shadowOf(service).isForegroundStopped)
    }
}
