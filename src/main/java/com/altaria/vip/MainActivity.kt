/*
 * Runs the VIP member screen, showing either a login form or a dashboard with the member's name,
 * number, points and level, depending on whether a session token is stored in the "vip" shared
 * preferences. Every Api call runs on one single-thread executor, and each result is posted back
 * with runOnUiThread before any view is touched. A successful login stores the session, switches
 * to the dashboard, starts DeviceKeepAliveService and then registers the Firebase messaging token
 * with the server under a per-install id. render fills the views and caches share_url, which the
 * card button forwards to VipProfileActivity along with values read back from those views.
 */
package com.altaria.vip

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    /**
     * Requests run one at a time in the order they were submitted, so a slow login or profile load
     * delays any notifications or offers load queued behind it.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private lateinit var status: TextView
    private lateinit var phone: EditText
    private lateinit var member: EditText
    private lateinit var login: Button
    private lateinit var dashboard: LinearLayout
    private lateinit var loginPanel: LinearLayout
    private lateinit var welcome: TextView
    private lateinit var notificationsAction: View
    private lateinit var offersAction: View

    private lateinit var partnersAction: View
    private lateinit var cardAction: View
    private lateinit var name: TextView
    private lateinit var memberOut: TextView
    private lateinit var points: TextView
    private lateinit var level: TextView
    private lateinit var logout: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
AppBackground.apply(this)
        status = findViewById(R.id.status)
        phone = findViewById(R.id.phone)
        member = findViewById(R.id.member)
        login = findViewById(R.id.login)
        dashboard = findViewById(R.id.dashboard)
        loginPanel = findViewById(R.id.loginPanel)
        welcome = findViewById(R.id.welcome)
        notificationsAction = findViewById(R.id.notificationsAction)
        offersAction = findViewById(R.id.offersAction)

        partnersAction = findViewById(R.id.partnersAction)
        cardAction = findViewById(R.id.cardAction)
        name = findViewById(R.id.name)
        memberOut = findViewById(R.id.memberOut)
        points = findViewById(R.id.points)
        level = findViewById(R.id.level)
        logout = findViewById(R.id.logout)
        logout.visibility = View.GONE

        // POST_NOTIFICATIONS is a runtime permission only from Android 13. Older versions skip the
        // request. Nothing waits for the user's answer, so login and the service start go ahead
        // whether it is granted or not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 100)
            }
        }

        login.setOnClickListener { doLogin() }
        notificationsAction.setOnClickListener { loadNotifications() }
        partnersAction.setOnClickListener { startActivity(Intent(this, PartnersActivity::class.java)) }

        offersAction.setOnClickListener { loadOffers() }
        cardAction.setOnClickListener {
            val i = Intent(this, VipProfileActivity::class.java)
            i.putExtra("customer_name",name.text.toString())
            // The card screen gets values parsed back out of the display text, with the labels
            // that render added stripped off. If render's label strings change, these prefixes
            // must change with them or the label leaks into the extras: "النقاط: 120" becomes
            // "120".
            i.putExtra("member_number",memberOut.text.toString().removePrefix("عضوية VIP: ").trim())
            i.putExtra("points",points.text.toString().removePrefix("النقاط: ").trim())
            i.putExtra("vip_level",level.text.toString().removePrefix("المستوى: ").trim())
            // This reads the cache that render fills. Before any render has run it falls back to
            // an empty string.
            i.putExtra("share_url",getSharedPreferences("vip", MODE_PRIVATE).getString("share_url","") ?: "")
            startActivity(i)
        }
        // A stored session is trusted without checking it first: the card is shown at once, and
        // loadMe returns to the login panel when the server refuses it, not when it can't be reached.
        val session = getSharedPreferences("vip", MODE_PRIVATE).getString("session", null); if (session != null) { showCard(); startDeviceKeepAlive(); loadMe() } else showLogin()
    }


    /**
     * On first launch this runs right after onCreate, so the service gets a second start request.
     * Repeated starts go to the already running service. Unlike onCreate, this also skips a blank
     * stored session.
     */
    override fun onStart(){ super.onStart(); val s=getSharedPreferences("vip", MODE_PRIVATE).getString("session", null); if(!s.isNullOrBlank()) startDeviceKeepAlive() }

    /**
     * From Android O the platform requires a service started with startForegroundService to call
     * startForeground shortly afterwards.
     */
    private fun startDeviceKeepAlive() {
        val intent = Intent(this, DeviceKeepAliveService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    private fun stopDeviceKeepAlive() {
        stopService(Intent(this, DeviceKeepAliveService::class.java))
    }

    /**
     * Both fields are trimmed and must be non-empty before any request is made. The button stays
     * disabled during the attempt, so a second tap can't queue another login. It is turned back on
     * by the failure path or by showCard or showLogin.
     */
    private fun doLogin() {
        val p = phone.text.toString().trim(); val m = member.text.toString().trim()
        if (p.isEmpty() || m.isEmpty()) { toast("أدخل رقم الهاتف ورقم عضوية VIP"); return }
        status.text = "جارٍ تسجيل الدخول…"
login.isEnabled = false
        executor.execute { try {
            val r = Api.login(p, m)
            // A response without a token counts as a failure. The thrown message reaches the toast
            // in the catch below.
            val t = r.token ?: throw Exception("لم يتم إنشاء الجلسة")
            // apply writes to disk later, but the in-memory preferences change at once, so any
            // later loadMe or loadNotifications already sees the new session.
            getSharedPreferences("vip", MODE_PRIVATE).edit().putString("session", t).apply()
            runOnUiThread {
                showCard()
                startDeviceKeepAlive()
                r.customer?.let { render(it) }
                status.text = "تم تسجيل الدخول — جارٍ تفعيل الإشعارات…"
            }
            // This runs on the executor thread after the UI update has been posted. A failure from
            // here on only changes the status text and never returns the user to the login panel.
            registerPush(t)
        } catch (e: Exception) { runOnUiThread { status.text = "فشل تسجيل الدخول"
            login.isEnabled = true
            toast(e.message ?: "حدث خطأ") } } }
    }

    /**
     * A random UUID is created once and kept in preferences, so later device registrations send
     * the same id until app data is cleared. A blank stored value is replaced.
     */
    private fun installationId(): String {
        val p = getSharedPreferences("vip", MODE_PRIVATE)
        val old = p.getString("installation_id", null)
        if (!old.isNullOrBlank()) return old
        val n = UUID.randomUUID().toString()
        p.edit().putString("installation_id", n).apply()
        return n
    }

    private fun registerPush(session: String) {
        runOnUiThread { status.text = "جارٍ تسجيل الجهاز للإشعارات…" }
        // The token arrives asynchronously. Task listeners added without an executor run on the
        // main thread, so the network call is handed back to the executor.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                runOnUiThread {
                    status.text = "تم الدخول، لكن تعذر الحصول على رمز الإشعارات"
                    toast("تعذر الاتصال بخدمة Firebase للإشعارات")
                }
                return@addOnCompleteListener
            }
            // task.result is read only after isSuccessful has been checked, because reading it on
            // a failed task throws.
            val token = task.result
            if (token.isNullOrBlank()) {
                runOnUiThread { status.text = "تم الدخول، لكن رمز الإشعارات فارغ" }
                return@addOnCompleteListener
            }
            // A token that arrives after onDestroy has shut the executor down is dropped.
            if (executor.isShutdown) return@addOnCompleteListener
            executor.execute {
                try {
                    Api.registerDevice(session, token, installationId())
                    runOnUiThread { status.text = "تم تسجيل الدخول وتفعيل الإشعارات ✅" }
                } catch (e: Exception) {
                    runOnUiThread {
                        status.text = "تم تسجيل الدخول، لكن لم يتم تسجيل الجهاز"
                        toast("تسجيل الإشعارات: ${e.message ?: "خطأ غير معروف"}")
                    }
                }
            }
        }
    }

    /**
     * showLogin leaves the stored session in place, so the next launch shows the card and tries
     * that session again. Both failure kinds show the same status message.
     */
    private fun loadMe() { val t = getSharedPreferences("vip", MODE_PRIVATE).getString("session", null) ?: return; executor.execute { try { val c = Api.me(t); runOnUiThread { render(c); status.text = "تم تحديث البيانات" } } catch (e: Exception) { runOnUiThread { if (e !is java.io.IOException) showLogin(); status.text = "انتهت الجلسة أو تعذر الاتصال" } } } }


    private fun loadNotifications() {
// With no stored session this returns silently, with no toast.
val t = getSharedPreferences("vip", MODE_PRIVATE).getString("session", null) ?: return; toast("جارٍ تحميل الإشعارات…"); executor.execute { try { val items=Api.notifications(t); runOnUiThread { showNotifications(items) } } catch(e:Exception){ runOnUiThread { toast("تعذر تحميل الإشعارات: ${e.message ?: "خطأ"}") } } } }
    /**
     * Offers are fetched without a session, so this works before login too.
     */
    private fun loadOffers() { toast("جارٍ تحميل العروض…"); executor.execute { try { val items=Api.offers(); runOnUiThread { showOffers(items) } } catch(e:Exception){ runOnUiThread { toast("تعذر تحميل العروض: ${e.message ?: "خطأ"}") } } } }

    private fun loadPartners() {
        toast("جارٍ تحميل شركائنا…")
        executor.execute {
            try { val items = Api.partners(); runOnUiThread { showPartners(items) } }
            catch(e:Exception){ runOnUiThread { toast("تعذر تحميل الشركاء: ${e.message ?: "خطأ"}") } }
        }
    }

    /**
     * Each notification becomes title, message and sent_at lines, with a blank line between
     * entries. A null sent_at leaves an empty third line.
     */
    private fun showNotifications(items:List<Api.NotificationItem>){ if(items.isEmpty()){ simpleDialog("🔔 الإشعارات","لا توجد إشعارات محفوظة حتى الآن."); return }; simpleDialog("🔔 الإشعارات", items.joinToString("\n\n"){"${it.title}\n${it.message}\n${it.sent_at?:""}"}) }
    /**
     * Optional fields are left out when null or blank. An offer with only a title and discount
     * "10%" yields two lines: the title, then "الخصم: 10%".
     */
    private fun showOffers(items:List<Api.Offer>){ if(items.isEmpty()){ simpleDialog("🎁 العروض","لا توجد عروض متاحة حاليًا."); return }; simpleDialog("🎁 العروض", items.joinToString("\n\n"){buildString{append(it.title); if(!it.discount.isNullOrBlank()) append("\nالخصم: ${it.discount}"); if(!it.description.isNullOrBlank()) append("\n${it.description}"); if(!it.expires_at.isNullOrBlank()) append("\nصالح حتى: ${it.expires_at}")}}) }

    private fun showPartners(items: List<Api.Partner>) {
        if(items.isEmpty()){ simpleDialog("🤝 شركاؤنا","لا توجد بيانات شركاء متاحة حاليًا."); return }
        simpleDialog("🤝 شركاؤنا في النجاح", items.joinToString("\n\n") {
            buildString {
                append(it.name)
                if(!it.discount.isNullOrBlank()) append("\nالخصم: ${it.discount}")
                if(!it.info.isNullOrBlank()) append("\n${it.info}")
                if(!it.phone.isNullOrBlank()) append("\nالهاتف: ${it.phone}")
            }
        })
    }
    /**
     * A null listener means the button only dismisses the dialog.
     */
    private fun simpleDialog(title:String,message:String){ AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("إغلاق",null).show() }

    /**
     * A cached share_url is opened straight away. Otherwise the profile is fetched, and through
     * render that also refreshes the cache for the next call.
     */
    private fun openVipCard() { val saved=getSharedPreferences("vip", MODE_PRIVATE).getString("share_url",null); if(!saved.isNullOrBlank()){openUrl(saved);return}; val t=getSharedPreferences("vip", MODE_PRIVATE).getString("session",null)?:run{toast("يرجى تسجيل الدخول أولاً");return}; toast("جارٍ تحميل بطاقة VIP…"); executor.execute{try{val c=Api.me(t); val s=c.share_url ?: ""; runOnUiThread{render(c); if(s.isBlank()) simpleDialog("💳 بطاقة VIP","لم يتم العثور على رابط البطاقة الرقمية لهذه العضوية بعد.") else openUrl(s)}}catch(e:Exception){runOnUiThread{simpleDialog("💳 بطاقة VIP","تعذر تحميل البطاقة الرقمية.\n\n${e.message ?: "خطأ غير معروف"}")}}}}
    /**
     * If no installed app handles the VIEW intent, startActivity throws. The catch turns that into
     * a toast instead of a crash.
     */
    private fun openUrl(url:String){try{startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(url)))}catch(e:Exception){toast("تعذر فتح الرابط")}}
    /**
     * A null share_url is stored as an empty string. openVipCard's isNullOrBlank check treats that
     * the same as a missing key.
     */
    private fun render(c: Api.Customer) { name.text = c.name; welcome.text = "أهلاً بك، ${c.name} 👋"; memberOut.text = "عضوية VIP: ${c.member_number}"; points.text = "النقاط: ${c.points}"; level.text = "المستوى: ${c.vip_level}"; getSharedPreferences("vip", MODE_PRIVATE).edit().putString("share_url", c.share_url ?: "").apply() }
    /**
     * The login button is re-enabled here as well, so it works if the user is later sent back to
     * the login panel.
     */
    private fun showCard() { dashboard.visibility = View.VISIBLE; loginPanel.visibility = View.GONE; logout.visibility = View.GONE; login.isEnabled = true }
    private fun showLogin() { dashboard.visibility = View.GONE; loginPanel.visibility = View.VISIBLE; logout.visibility = View.GONE; login.isEnabled = true; status.text = "تسجيل الدخول" }
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
    /**
     * shutdownNow interrupts the running task and drops the queued ones. After this, execute would
     * throw, which is why registerPush checks isShutdown first.
     */
    override fun onDestroy() { executor.shutdownNow(); super.onDestroy() }
}
