/*
 * Tests PartnersActivity, which lists the stub server's partners as cards built in code, and the
 * PartnerProfileActivity that a card opens. The cards have no view ids, so helpers walk the view
 * tree: texts() collects TextView texts depth-first, clickText() clicks the first TextView with
 * exactly the given text, and logo() follows a fixed child path. start() waits until the list has
 * at least one card.
 */
package com.altaria.vip

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PartnersActivityTest : StubServerTest() {
    /**
     * The tests then read the whole list at once, so they rely on all cards arriving in the same
     * pass.
     */
    private fun start() = Robolectric.buildActivity(PartnersActivity::class.java).setup().get().also { a ->
        waitUntil { a.findViewById<LinearLayout>(R.id.partnersList).childCount > 0 }
    }

    /**
     * Each direct child of the list is treated as a card; a child that isn't a ViewGroup makes the
     * cast throw.
     */
    private fun PartnersActivity.cards() = findViewById<ViewGroup>(R.id.partnersList).let { list -> (0 until list.childCount).map { list.getChildAt(it) as ViewGroup } }

    // card > box > header > logo
    private fun ViewGroup.logo() = ((getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as ImageView

    /** The texts of every TextView under this view, in order. */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /**
     * any() stops at the first TextView whose text matches and whose performClick returns true. A
     * matching TextView with no click listener returns false, so the search goes on; the result is
     * false if nothing is clicked.
     */
    private fun View.clickText(text: String): Boolean = when (this) {
        is TextView -> this.text.toString() == text && performClick()
        is ViewGroup -> (0 until childCount).any { getChildAt(it).clickText(text) }
        else -> false
    }

    @Test
    fun listsEachPartnerAsACardWithItsLogoAndContacts() {
        val a = start()
        val cards = a.cards()
        // A card's first text is its name with the handshake prefix, so this also checks the order
        // of the partners.
        assertEquals(listOf("🤝  متجر التقنية", "🤝  مطعم الواحة", "🤝  مقهى الركن"), cards.map { it.texts().first() })
        assertEquals(
            listOf("🤝  متجر التقنية", "التصنيف: technology", "🎁  خصم VIP: 15%", "أجهزة وإكسسوارات", "📞  0111111111", "🌐  زيارة الموقع"),
            cards[0].texts()
        )
        // Logos load asynchronously, and only the first two cards are waited on.
        waitUntil { cards[0].logo().drawable is BitmapDrawable && cards[1].logo().drawable is BitmapDrawable }
        cards[0].clickText("📞  0111111111")
        val dial = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:0111111111"), dial.data)
        cards[0].clickText("🌐  زيارة الموقع")
        val site = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals(Uri.parse("https://tech.example"), site.data)
    }

    @Test
    fun categoryButtonsFilterTheList() {
        val a = start()
        val row = a.findViewById<ViewGroup>(R.id.categoriesList)
        // The row starts with "الكل" (all), followed by one button per category.
        assertEquals(listOf("الكل", "الإلكترونيات والتقنية 📱", "مطاعم ومقاهي 🍽️"), row.texts())
        row.clickText("مطاعم ومقاهي 🍽️")
        // After the restaurants filter, only the two partners of that category remain.
        assertEquals(listOf("🤝  مطعم الواحة", "🤝  مقهى الركن"), a.cards().map { it.texts().first() })
        row.clickText("الكل")
        // Choosing "الكل" brings back all three cards.
        assertEquals(3, a.cards().size)
    }

    @Test
    fun tappingACardOpensThePartnerProfile() {
        val a = start()
        a.cards()[0].performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(PartnerProfileActivity::class.java.name, intent.component!!.className)
        assertEquals(1L, intent.getLongExtra("partner_id", 0))
        // The server turns the partner's relative logo path into an absolute URL on itself.
        assertEquals(server.url + "images/logo-tech.png", intent.getStringExtra("logo_url"))
        // Robolectric records the started intent but does not launch it, so the profile is built
        // from that intent.
        val profile = Robolectric.buildActivity(PartnerProfileActivity::class.java, intent).setup().get()
        assertEquals("متجر التقنية", profile.text(R.id.partnerName))
        assertEquals("التصنيف: technology", profile.text(R.id.partnerCategory))
        assertEquals("🎁  خصم VIP: 15%", profile.text(R.id.partnerDiscount))
        assertEquals("أجهزة وإكسسوارات", profile.text(R.id.partnerInfo))
        // Waits until the downloaded 32-pixel-wide logo has replaced the placeholder.
        waitUntil { (profile.findViewById<ImageView>(R.id.partnerLogo).drawable as BitmapDrawable).bitmap.width == 32 }
        profile.findViewById<View>(R.id.phoneButton).performClick()
        val dial = shadowOf(profile).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:0111111111"), dial.data)
        profile.findViewById<View>(R.id.websiteButton).performClick()
        assertEquals(Uri.parse("https://tech.example"), shadowOf(profile).nextStartedActivity.data)
        profile.findViewById<View>(R.id.backButton).performClick()
        assertTrue(profile.isFinishing)
    }

    @Test
    fun partnerWithoutPhoneOrWebsiteHasThoseButtonsHidden() {
        val a = start()
        a.cards()[2].performClick()
        // The third partner has neither a phone number nor a website in the stub data.
        val profile = Robolectric.buildActivity(PartnerProfileActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        assertEquals(View.GONE, profile.findViewById<View>(R.id.phoneButton).visibility)
        assertEquals(View.GONE, profile.findViewById<View>(R.id.websiteButton).visibility)
    }
}
