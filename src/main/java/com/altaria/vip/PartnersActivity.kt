/*
 * Shows a list of partner offers fetched by Api.partners() on a background pool, with a row of
 * category filter chips above it. loadPartners fetches off the main thread and posts back to the
 * UI thread, which stores the full result in allItems, builds the chips and renders the cards.
 * Tapping a chip sets selectedCategory, rebuilds the chips to move the highlight, and re-renders a
 * filtered subset of allItems without fetching again. Each card opens PartnerProfileActivity with
 * the partner's fields as extras, and logos download on the same pool, which onDestroy shuts down.
 */
package com.altaria.vip

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.card.MaterialCardView

import java.net.URL
import java.util.concurrent.Executors

class PartnersActivity : AppCompatActivity() {
    /**
     * One pool serves both the partner fetch and every logo download, so at most four of these run
     * at once and the rest wait in the queue.
     */
    private val executor = Executors.newFixedThreadPool(4)
    private lateinit var list: LinearLayout
    private lateinit var loading: TextView
    private lateinit var categoriesList: LinearLayout
    /**
     * Chip clicks always filter from this full list, never from what is currently shown, so moving
     * from one category straight to another works.
     */
    private var allItems: List<Api.Partner> = emptyList()
    /**
     * Null means the "All" chip is selected; otherwise it holds a trimmed category key as built in
     * buildCategories.
     */
    private var selectedCategory: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_partners)
        AppBackground.apply(this)
        list = findViewById(R.id.partnersList)
        loading = findViewById(R.id.loading)
        categoriesList = findViewById(R.id.categoriesList)
        findViewById<View>(R.id.backButton).setOnClickListener { finish() }
        loadPartners()
    }

    private fun loadPartners() {
        loading.visibility = View.VISIBLE
        // The network call stays off the main thread, and views are touched only inside
        // runOnUiThread.
        executor.execute {
            try {
                val partners = Api.partners()
                runOnUiThread {
                    loading.visibility = View.GONE
                    // Kept so that later chip clicks can filter locally instead of refetching.
                    allItems = partners
                    buildCategories(partners)
                    render(partners)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    loading.visibility = View.GONE
                    // Falls back to a generic text when the exception carries no message.
                    Toast.makeText(this, "تعذر تحميل شركائنا: ${e.message ?: "خطأ غير معروف"}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun buildCategories(items: List<Api.Partner>) {
        categoriesList.removeAllViews()

        // Keys are trimmed, blanks and nulls dropped, and duplicates removed in first-seen order;
        // the match is case-sensitive, so ["Food", " food ", null, ""] gives two keys, "Food" and
        // "food", which categoryLabel then gives the same label.
        val categories = items
            .mapNotNull { it.category?.trim() }
            .filter { it.isNotBlank() }
            .distinct()

        // The "All" chip always comes first and carries a null category, which the click handler
        // treats as no filter.
        addCategoryButton("الكل", null, selectedCategory == null)

        categories.forEach { category ->
            addCategoryButton(categoryLabel(category), category, selectedCategory == category)
        }
    }

    private fun addCategoryButton(label: String, category: String?, selected: Boolean) {
        val button = TextView(this).apply {
            text = label
            textSize = 15f
            setTextColor(if (selected) Color.WHITE else Color.rgb(225, 218, 235))
            gravity = Gravity.CENTER
            setPadding(dp(18), dp(10), dp(18), dp(10))
            typeface = Typeface.DEFAULT_BOLD

            background = GradientDrawable().apply {
                cornerRadius = dp(24).toFloat()
                setColor(
                    if (selected) Color.rgb(125, 86, 190)
                    else Color.rgb(45, 40, 52)
                )
                setStroke(dp(1), Color.rgb(105, 91, 120))
            }

            isClickable = true
            isFocusable = true

            // Rebuilding the chips removes every chip, this one included, and recreates them with
            // the new highlight; the filter compares each trimmed category with the key, the same
            // way the keys were built.
            setOnClickListener {
                selectedCategory = category
                buildCategories(allItems)

                val filtered = if (category == null) {
                    allItems
                } else {
                    allItems.filter { it.category?.trim() == category }
                }

                render(filtered)
            }
        }

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.setMargins(dp(4), 0, dp(4), 0)

        categoriesList.addView(button, params)
    }

    /**
     * Matches trimmed, lowercased keys, so " Tech " takes the technology branch; a key with no
     * match is shown exactly as given.
     */
    private fun categoryLabel(category: String): String {
        return when (category.trim().lowercase()) {
            "technology", "tech", "electronics" -> "الإلكترونيات والتقنية 📱"
            "restaurant", "restaurants", "food" -> "مطاعم ومقاهي 🍽️"
            "health" -> "الصحة 🏥"
            "fashion", "clothing" -> "الأزياء 👗"
            "education" -> "التعليم 🎓"
            "automotive", "car", "cars" -> "السيارات 🚗"
            "travel", "tourism" -> "السفر والسياحة ✈️"
            "beauty" -> "الجمال 💄"
            "sports", "fitness" -> "الرياضة 🏋️"
            "services", "service" -> "الخدمات 🛠️"
            else -> category
        }
    }

    /**
     * Clears and rebuilds all cards on every call; an empty list shows a placeholder message and
     * returns early.
     */
    private fun render(items: List<Api.Partner>) {
        list.removeAllViews()

        if (items.isEmpty()) {
            list.addView(TextView(this).apply {
                text = "لا توجد بيانات شركاء متاحة حاليًا."
                textSize = 18f
                gravity = Gravity.CENTER
                setPadding(20, 60, 20, 60)
            })
            return
        }

        items.forEach { partner ->
            val card = MaterialCardView(this).apply {
                radius = 22f
                cardElevation = 2f
                useCompatPadding = true
                setOnClickListener {
                    // Nullable fields are passed through as they are, so the profile screen may
                    // receive null extras.
                    startActivity(
                        Intent(this@PartnersActivity, PartnerProfileActivity::class.java).apply {
                            putExtra("partner_id", partner.id)
                            putExtra("name", partner.name)
                            putExtra("info", partner.info)
                            putExtra("phone", partner.phone)
                            putExtra("discount", partner.discount)
                            putExtra("logo_url", partner.logo_url)
                            putExtra("website_url", partner.website_url)
                            putExtra("category", partner.category)
                        }
                    )
                }
            }

            val box = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(18, 16, 18, 18)
                // Right-to-left is forced on the card body and header, so the layout follows RTL
                // order whatever the device locale.
                layoutDirection = View.LAYOUT_DIRECTION_RTL
            }

            val header = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutDirection = View.LAYOUT_DIRECTION_RTL
            }

            val logo = ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(dp(76), dp(76)).apply {
                    setMargins(0, 0, dp(12), 0)
                }
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(Color.rgb(45, 40, 52))
                contentDescription = "شعار ${partner.name}"
                setPadding(dp(6), dp(6), dp(6), dp(6))
            }

            val title = TextView(this).apply {
                text = "🤝  ${partner.name}"
                textSize = 21f
                setTypeface(typeface, Typeface.BOLD)
                gravity = Gravity.CENTER_VERTICAL
                // Zero width with weight 1 lets the title take whatever width is left beside the
                // 76dp logo.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }

            header.addView(logo)
            header.addView(title)
            box.addView(header)

            // With a URL, the logo shows only its background color until the download finishes,
            // and keeps it if the download fails.
            if (!partner.logo_url.isNullOrBlank()) {
                loadLogo(partner.logo_url, logo)
            } else {
                logo.setImageResource(R.drawable.ic_launcher_source)
            }

            if (!partner.category.isNullOrBlank()) {
                box.addView(label("التصنيف: ${partner.category}"))
            }

            if (!partner.discount.isNullOrBlank()) {
                box.addView(TextView(this).apply {
                    text = "🎁  خصم VIP: ${partner.discount}"
                    textSize = 18f
                    setTypeface(typeface, Typeface.BOLD)
                    setPadding(0, 12, 0, 4)
                })
            }

            if (!partner.info.isNullOrBlank()) {
                box.addView(label(partner.info))
            }

            if (!partner.phone.isNullOrBlank()) {
                box.addView(TextView(this).apply {
                    text = "📞  ${partner.phone}"
                    textSize = 17f
                    setPadding(0, 10, 0, 2)
                    // Opens the dialer through callPhone; the number is not called directly.
                    setOnClickListener { callPhone(partner.phone) }
                })
            }

            if (!partner.website_url.isNullOrBlank()) {
                box.addView(TextView(this).apply {
                    text = "🌐  زيارة الموقع"
                    textSize = 17f
                    setPadding(0, 8, 0, 0)
                    setOnClickListener { openUrl(partner.website_url) }
                })
            }

            card.addView(box)
            list.addView(card, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, 0, 0, 14)
            })
        }
    }

    /**
     * Decodes the image straight from the URL stream on the shared pool; a null bitmap, meaning
     * the data could not be decoded, is dropped, and any exception leaves the placeholder
     * background.
     */
    private fun loadLogo(url: String, imageView: ImageView) {
        executor.execute {
            try {
                val bitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                if (bitmap != null) {
                    runOnUiThread {
                        // Stops a late download from writing into views of an activity that is
                        // closing or already destroyed.
                        if (!isFinishing && !isDestroyed) {
                            imageView.setImageBitmap(bitmap)
                        }
                    }
                }
            } catch (_: Exception) {
                // يُتجاهل فشل تحميل الشعار.
            }
        }
    }

    private fun label(text: String) = TextView(this).apply {
        this.text = text
        textSize = 16f
        setPadding(0, 8, 0, 2)
    }

    private fun callPhone(phone: String) {
        // ACTION_DIAL only fills in the number in the dialer and places no call; surrounding
        // spaces are trimmed first.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone.trim()}")))
    }

    private fun openUrl(url: String) {
        // Failures such as having no app that can open the URI end in a short toast instead of a
        // crash.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            Toast.makeText(this, "تعذر فتح الرابط", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Converts dp to pixels and truncates the result, so at density 2.75 dp(18) is 49.5, which
     * becomes 49.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onDestroy() {
        // shutdownNow interrupts running tasks and drops queued logo downloads before the activity
        // is torn down.
        executor.shutdownNow()
        super.onDestroy()
    }
}
