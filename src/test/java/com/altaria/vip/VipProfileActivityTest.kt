/*
 * Tests VipProfileActivity, opened with the extras that MainActivity's card action sends. With a
 * stored session, the screen refreshes the card from the server, saves the share URL to prefs,
 * draws a QR code and enables the wallet button. Without a session it shows the given extras and
 * asks the user to sign in. If the extras name another membership, it refuses to show that
 * membership's data.
 */
package com.altaria.vip

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class VipProfileActivityTest : StubServerTest() {
    // The extras that MainActivity's card action sends.
    private fun open(name: String, member: String, shareUrl: String) = Robolectric.buildActivity(
        VipProfileActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), VipProfileActivity::class.java)
            .putExtra("customer_name", name).putExtra("member_number", member)
            .putExtra("points", "1000.0").putExtra("vip_level", "ذهبي").putExtra("share_url", shareUrl)
    ).setup().get()

    @Test
    fun showsTheCardThenRefreshesItDrawsTheQrCodeAndOpensTheWallet() {
        storeSession("0501234567", "VIP-1001")
        // The short name and empty share_url passed in are replaced by the server's data, so the
        // refreshed card is what these assertions see.
        val a = open("سارة", "VIP-1001", "")
        waitUntil { a.text(R.id.vipProfileStatus) == "بيانات عضوية VIP" }
        assertEquals("سارة أحمد", a.text(R.id.vipProfileName))
        assertEquals("النقاط: 1250.0", a.text(R.id.vipProfilePoints))
        val shareUrl = "https://loyalty.example/vip/card/VIP-1001"
        // The refreshed share URL is saved in prefs.
        assertEquals(shareUrl, prefs.getString("share_url", null))
        val qr = a.findViewById<ImageView>(R.id.vipQrCode)
        assertEquals(View.VISIBLE, qr.visibility)
        assertTrue(qr.drawable is BitmapDrawable)
        a.findViewById<View>(R.id.vipWalletButton).performClick()
        val wallet = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, wallet.action)
        assertEquals(Uri.parse(shareUrl), wallet.data)
    }

    @Test
    fun refusesTheProfileOfAnotherMembership() {
        storeSession("0501234567", "VIP-1001")
        // The session belongs to VIP-1001, but the extras name VIP-1002. The screen shows a
        // warning and keeps the values it was given instead of showing the signed-in member's
        // data.
        val a = open("خالد علي", "VIP-1002", "")
        waitUntil { a.text(R.id.vipProfileStatus) == "⚠️ تم منع عرض بيانات عضوية مختلفة" }
        assertEquals("خالد علي", a.text(R.id.vipProfileName))
        assertEquals("رقم العضوية: VIP-1002", a.text(R.id.vipProfileMember))
    }

    @Test
    fun withoutASessionShowsTheGivenValuesAndAsksToSignIn() {
        // There is no session, so nothing is fetched and the values are checked at once.
        val a = open("سارة", "VIP-1001", "https://loyalty.example/vip/card/VIP-1001")
        assertEquals("سارة", a.text(R.id.vipProfileName))
        assertEquals("رقم العضوية: VIP-1001", a.text(R.id.vipProfileMember))
        assertEquals("النقاط: 1000.0", a.text(R.id.vipProfilePoints))
        assertEquals("المستوى: ذهبي", a.text(R.id.vipProfileLevel))
        assertEquals("يرجى تسجيل الدخول أولاً", a.text(R.id.vipProfileStatus))
        // The wallet button stays disabled even though a share_url extra was given.
        assertFalse(a.findViewById<View>(R.id.vipWalletButton).isEnabled)
    }

    @Test
    fun customerWithoutShareUrlHasNoQrCodeOrWallet() {
        // In the stub data this customer has no share URL, so the QR code is hidden and the wallet
        // button stays disabled.
        storeSession("0559876543", "VIP-1002")
        val a = open("خالد علي", "VIP-1002", "")
        waitUntil { a.text(R.id.vipProfileStatus) == "بيانات عضوية VIP" }
        assertEquals(View.GONE, a.findViewById<View>(R.id.vipQrCode).visibility)
        assertFalse(a.findViewById<View>(R.id.vipWalletButton).isEnabled)
        a.findViewById<View>(R.id.vipProfileClose).performClick()
        // The close button finishes the screen.
        assertTrue(a.isFinishing)
    }
}
