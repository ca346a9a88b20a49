/*
 * Shows a VIP membership profile: the name, member number, points, level and share URL passed in
 * the launching intent are displayed at once, and then a background call to Api.me with the stored
 * session refreshes them. That refresh is rejected when the server's member number differs from
 * the one passed in. The share URL drives both the QR image and the wallet button, so each change
 * to currentShareUrl is followed by renderQr and a wallet enable check. A single-thread executor
 * runs the network call, results return to the UI through runOnUiThread, and onDestroy shuts the
 * executor down.
 */
package com.altaria.vip

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter

import java.util.EnumMap
import java.util.concurrent.Executors

class VipProfileActivity : AppCompatActivity() {
    private lateinit var name: TextView
    private lateinit var member: TextView
    private lateinit var points: TextView
    private lateinit var level: TextView
    private lateinit var status: TextView
    private lateinit var wallet: Button
    private lateinit var close: Button
    private lateinit var qrCode: ImageView

    /**
     * One worker thread, so the profile request runs off the main thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Empty means no membership came with the intent, which turns off the mismatch check in
     * loadProfile.
     */
    private var expectedMember: String = ""
    /**
     * Feeds both the QR code and the wallet link; when blank, the QR is hidden and the wallet
     * button is disabled.
     */
    private var currentShareUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vip_profile)
        AppBackground.apply(this)
        name = findViewById(R.id.vipProfileName)
        member = findViewById(R.id.vipProfileMember)
        points = findViewById(R.id.vipProfilePoints)
        level = findViewById(R.id.vipProfileLevel)
        status = findViewById(R.id.vipProfileStatus)
        wallet = findViewById(R.id.vipWalletButton)
        close = findViewById(R.id.vipProfileClose)
        qrCode = findViewById(R.id.vipQrCode)

        close.setOnClickListener { finish() }
        wallet.setOnClickListener { openWalletPage() }

        // Trimmed so the comparison in loadProfile, which also trims the server value, ignores
        // surrounding whitespace.
        expectedMember = intent.getStringExtra("member_number").orEmpty().trim()
        currentShareUrl = intent.getStringExtra("share_url").orEmpty().trim()

        val nameText = intent.getStringExtra("customer_name").orEmpty()
        val pointsText = intent.getStringExtra("points").orEmpty()
        val levelText = intent.getStringExtra("vip_level").orEmpty()
        // Blank extras leave the layout's default text in place.
        if (nameText.isNotBlank()) name.text = nameText
        if (expectedMember.isNotBlank()) member.text = "رقم العضوية: $expectedMember"
        if (pointsText.isNotBlank()) points.text = "النقاط: $pointsText"
        if (levelText.isNotBlank()) level.text = "المستوى: $levelText"

        wallet.isEnabled = currentShareUrl.isNotBlank()
        renderQr(currentShareUrl)
        // With a member number the intent data is treated as current; without one the screen waits
        // for the server.
        status.text = if (expectedMember.isNotBlank()) "بيانات العضوية الحالية" else "جارٍ تحميل الملف الشخصي…"
        loadProfile()
    }

    private fun loadProfile() {
        val prefs = getSharedPreferences("vip", MODE_PRIVATE)
        val session = prefs.getString("session", null)
        // With no session there is no network call, and the wallet stays disabled even if the
        // intent supplied a share URL.
        if (session.isNullOrBlank()) {
            status.text = "يرجى تسجيل الدخول أولاً"
            wallet.isEnabled = false
            return
        }

        executor.execute {
            try {
                val customer = Api.me(session)
                // Keep the shown data if the server profile belongs to another membership
                if (expectedMember.isNotBlank() && customer.member_number.trim() != expectedMember) {
                    runOnUiThread {
                        status.text = "⚠️ تم منع عرض بيانات عضوية مختلفة"
                        Toast.makeText(
                            this,
                            "بيانات الملف الشخصي لا تطابق العضوية المسجلة. تم الاحتفاظ ببيانات المستخدم الحالي.",
                            Toast.LENGTH_LONG
                        ).show()
                        wallet.isEnabled = currentShareUrl.isNotBlank()
                        renderQr(currentShareUrl)
                    }
                    return@execute
                }

                // A null share_url becomes empty, which hides the QR and disables the wallet. The
                // value is also saved under "share_url" in the "vip" preferences.
                currentShareUrl = customer.share_url.orEmpty()
                getSharedPreferences("vip", MODE_PRIVATE).edit().putString("share_url", currentShareUrl).apply()
                runOnUiThread {
                    name.text = customer.name
                    member.text = "رقم العضوية: ${customer.member_number}"
                    points.text = "النقاط: ${customer.points}"
                    level.text = "المستوى: ${customer.vip_level}"
                    status.text = "بيانات عضوية VIP"
                    wallet.isEnabled = currentShareUrl.isNotBlank()
                    renderQr(currentShareUrl)
                }
            } catch (error: Exception) {
                // On failure the fields already shown stay as they were, and the toast falls back
                // to a fixed text when the exception has no message.
                runOnUiThread {
                    status.text = "تعذر تحديث الملف الشخصي"
                    Toast.makeText(this, error.message ?: "حدث خطأ", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * A blank value clears and hides the image instead of encoding an empty code.
     */
    private fun renderQr(value: String) {
        if (value.isBlank()) {
            qrCode.setImageDrawable(null)
            qrCode.visibility = android.view.View.GONE
            return
        }
        try {
            val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
            // One module of quiet zone, and UTF-8 so non-ASCII URLs encode correctly.
            hints[EncodeHintType.MARGIN] = 1
            hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
            val matrix = MultiFormatWriter().encode(value, BarcodeFormat.QR_CODE, 720, 720, hints)
            val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
            for (y in 0 until matrix.height) {
                for (x in 0 until matrix.width) {
                    // Set bits draw black and clear bits draw white, one setPixel call per matrix
                    // cell.
                    bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            qrCode.setImageBitmap(bitmap)
            qrCode.visibility = android.view.View.VISIBLE
        } catch (_: Exception) {
            qrCode.setImageDrawable(null)
            qrCode.visibility = android.view.View.GONE
        }
    }

    private fun openWalletPage() {
        if (currentShareUrl.isBlank()) {
            Toast.makeText(this, "رابط إضافة البطاقة غير متوفر حالياً", Toast.LENGTH_LONG).show()
            return
        }
        // The URL goes to whichever app handles ACTION_VIEW for it, usually a browser.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(currentShareUrl)))
    }

    override fun onDestroy() {
        // shutdownNow drops queued work and interrupts a running request.
        executor.shutdownNow()
        super.onDestroy()
    }
}
