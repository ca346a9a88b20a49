/*
 * Shows one partner's details, all taken from the launching intent's string extras; only the logo
 * and the background are fetched over the network. Each text or button whose extra is null or
 * blank is hidden. The logo starts as a bundled drawable and is replaced only if a download on
 * this screen's own single-thread executor returns a bitmap. onDestroy shuts that executor down,
 * and the UI update checks that the screen is still alive before it touches the view.
 */
package com.altaria.vip

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.util.concurrent.Executors

class PartnerProfileActivity : AppCompatActivity() {
    /**
     * This screen owns the executor, which runs the logo download off the main thread and is shut
     * down in onDestroy.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_partner_profile)
        AppBackground.apply(this)
        findViewById<View>(R.id.backButton).setOnClickListener { finish() }

        val category = intent.getStringExtra("category")
        val discount = intent.getStringExtra("discount")
        showText(R.id.partnerName, intent.getStringExtra("name"))
        // The prefix is added only to a non-blank category, so a blank one passes null and the
        // view is hidden rather than showing the bare label.
        showText(R.id.partnerCategory, if (category.isNullOrBlank()) null else "التصنيف: $category")
        showText(R.id.partnerDiscount, if (discount.isNullOrBlank()) null else "🎁  خصم VIP: $discount")
        showText(R.id.partnerInfo, intent.getStringExtra("info"))

        // The number is trimmed before it goes into the tel: URI, so " 0111111111 " dials
        // tel:0111111111.
        showButton(R.id.phoneButton, intent.getStringExtra("phone")) { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${it.trim()}"))) }
        showButton(R.id.websiteButton, intent.getStringExtra("website_url")) { openUrl(it) }

        val logo = findViewById<ImageView>(R.id.partnerLogo)
        // The placeholder is set first, so a failed or skipped download leaves it showing.
        logo.setImageResource(R.drawable.ic_launcher_source)
        val logoUrl = intent.getStringExtra("logo_url")
        if (!logoUrl.isNullOrBlank()) loadLogo(logoUrl, logo)
    }

    // A blank value hides its view.
    private fun showText(id: Int, value: String?) {
        val view = findViewById<TextView>(id)
        // A non-blank value only sets the text; the view keeps the visibility the layout gave it.
        if (value.isNullOrBlank()) view.visibility = View.GONE else view.text = value
    }

    private fun showButton(id: Int, value: String?, action: (String) -> Unit) {
        val button = findViewById<View>(id)
        // The listener captures the already-checked value, so the action never receives null or
        // blank text.
        if (value.isNullOrBlank()) button.visibility = View.GONE else button.setOnClickListener { action(value) }
    }

    private fun loadLogo(url: String, imageView: ImageView) {
        executor.execute {
            try {
                val bitmap = Api.downloadBitmap(url) ?: return@execute
                // The download can finish after the user has left, so the bitmap is dropped once
                // the screen is finishing or destroyed.
                runOnUiThread { if (!isFinishing && !isDestroyed) imageView.setImageBitmap(bitmap) }
            } catch (_: Exception) {
                // يُتجاهل فشل تحميل الشعار.
            }
        }
    }

    private fun openUrl(url: String) {
        try {
            // If no installed app can handle the link, startActivity throws, and the user sees a
            // toast instead of a crash.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            Toast.makeText(this, "تعذر فتح الرابط", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        // shutdownNow drops any queued download and interrupts a running one before the activity
        // goes away.
        executor.shutdownNow()
        super.onDestroy()
    }
}
