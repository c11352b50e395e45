package net.midemex.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.InputType
import android.util.Base64
import android.util.Patterns
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.TranslateAnimation
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import net.midemex.R
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.cos

object Utils {

    private const val SLIDE_DURATION = 300L

    // Dialling code and ISO country of the countries the service knows, and the language each
    // speaks; lingua_padrao holds the dialling code ("55").
    private val countries = listOf(
        Triple("55", "BR", "pt"),
        Triple("351", "PT", "pt"),
        Triple("54", "AR", "es"),
        Triple("1", "US", "en")
    )

    //region panels of the map screen
    /*
     * The view keeps its animation after its visibility changes, so a panel that is hidden still
     * draws while it slides away, and one that is shown slides in from its edge.
     */
    fun slideUpHide(view: View) = slide(view, 0f, -1f, View.GONE)

    fun slideDownHide(view: View) = slide(view, 0f, 1f, View.GONE)

    fun slideDown(view: View) = slide(view, -1f, 0f, View.VISIBLE)

    fun slideUp(view: View) = slide(view, 1f, 0f, View.VISIBLE)

    private fun slide(view: View, fromY: Float, toY: Float, visibility: Int) {
        val animation = TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
            TranslateAnimation.RELATIVE_TO_SELF, fromY, TranslateAnimation.RELATIVE_TO_SELF, toY
        )
        animation.duration = SLIDE_DURATION
        view.startAnimation(animation)
        view.visibility = visibility
    }
    //endregion

    //region dialogs
    fun showBasicDialog(activity: Activity, title: String, message: String, onOk: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ -> onOk() }
            .show()
    }

    fun showConfirmDialog(activity: Activity, title: String, message: String, onConfirm: () -> Unit, onCancel: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Sim") { _, _ -> onConfirm() }
            .setNegativeButton("Não") { _, _ -> onCancel() }
            .show()
    }

    /**
     * An empty message or cancel label leaves that part out; a view, when given, goes under the
     * message (forms of the caller, read by its confirm block).
     */
    fun showViewDialog(
        activity: Activity, title: String, message: String, icon: Int?, view: View?,
        confirm: String, cancel: String, onConfirm: () -> Unit, onCancel: () -> Unit
    ) {
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setCancelable(false)
            .setPositiveButton(confirm) { _, _ -> onConfirm() }
        if (message != "") builder.setMessage(message)
        if (icon != null) builder.setIcon(icon)
        if (view != null) {
            // A form inflated for an earlier dialog is still attached to that dialog's frame.
            (view.parent as? ViewGroup)?.removeView(view)
            builder.setView(view)
        }
        if (cancel != "") builder.setNegativeButton(cancel) { _, _ -> onCancel() }
        builder.show()
    }

    /**
     * Asks for the small amount charged on the card to confirm it; the callback gets false when
     * the user gives up, else true and the amount as typed ("1,23" is sent as "1.23").
     */
    fun showDollarAuthDialog(activity: Activity, currency: String, callback: (Boolean, String) -> Unit) {
        val field = EditText(activity)
        field.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        field.hint = "$currency 0,00"
        val layout = LinearLayout(activity)
        val padding = convertDpToPixel(20f, activity)
        layout.setPadding(padding, 0, padding, 0)
        layout.addView(field, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        AlertDialog.Builder(activity)
            .setTitle("Confirmar cartão")
            .setMessage("Informe o valor ($currency) cobrado no seu cartão para confirmá-lo.")
            .setView(layout)
            .setCancelable(false)
            .setPositiveButton("Confirmar") { _, _ -> callback(true, field.text.toString().trim().replace(",", ".")) }
            .setNegativeButton("Cancelar") { _, _ -> callback(false, "") }
            .show()
    }
    //endregion

    //region list states
    /*
     * A list screen shows one of three things in the same place: the spinner "progress_bar", the
     * list "list_layout" or the message "textStatus". They are looked up among the spinner's
     * siblings, because list rows may carry a "textStatus" of their own. Screens without the
     * spinner have no such states and are left as they are.
     */
    fun loading(activity: Activity) = showState(activity.window.decorView, loading = true, empty = false)

    fun loaded(activity: Activity) = showState(activity.window.decorView, loading = false, empty = false)

    fun noData(activity: Activity) = showState(activity.window.decorView, loading = false, empty = true)

    fun loading(view: View) = showState(view, loading = true, empty = false)

    fun loaded(view: View) = showState(view, loading = false, empty = false)

    fun noData(view: View) = showState(view, loading = false, empty = true)

    private fun showState(root: View, loading: Boolean, empty: Boolean) {
        val progress = root.findViewById<View>(R.id.progress_bar) ?: return
        progress.visibility = if (loading) View.VISIBLE else View.GONE
        val siblings = progress.parent as? ViewGroup ?: return
        for (i in 0 until siblings.childCount) {
            val child = siblings.getChildAt(i)
            when (child.id) {
                R.id.list_layout -> child.visibility = if (loading || empty) View.GONE else View.VISIBLE
                R.id.textStatus -> {
                    child.visibility = if (empty) View.VISIBLE else View.GONE
                    if (empty && child is TextView && child.text.isEmpty()) child.text = "Nenhum registro encontrado"
                }
            }
        }
    }
    //endregion

    //region screen
    fun setLightStatusBar(window: Window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = Color.WHITE
        }
    }

    fun convertDpToPixel(dp: Float, context: Context): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    // 0 when no drawable has that name, as getIdentifier answers.
    fun getImageIdentifier(context: Context, name: String): Int =
        context.resources.getIdentifier(name, "drawable", context.packageName)

    /**
     * Colour of a ride's status label; the server names the status class as a web page would
     * ("success", "danger", ...).
     */
    fun getStatusColor(statusClass: String?): Int = when (statusClass?.lowercase(Locale.ROOT)) {
        "success", "concluida" -> android.R.color.holo_green_dark
        "danger", "cancelada" -> android.R.color.holo_red_dark
        "warning", "pendente" -> android.R.color.holo_orange_dark
        "info", "primary", "andamento" -> android.R.color.holo_blue_dark
        else -> android.R.color.darker_gray
    }

    @Suppress("DEPRECATION")
    fun textViewHtml(view: TextView, html: String?) {
        view.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(html ?: "", Html.FROM_HTML_MODE_LEGACY)
        else Html.fromHtml(html ?: "")
    }
    //endregion

    //region outside apps and permissions
    fun openGooglePlayUrl(activity: Activity) {
        val name = activity.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$name")))
        } catch (e: ActivityNotFoundException) {
            // No store app: the store's web page.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$name")))
        }
    }

    /**
     * True when the permission is held. Otherwise it is asked for, and the answer comes to the
     * activity's onRequestPermissionsResult under requestCode.
     */
    fun isPermissionGranted(activity: Activity, permission: String, requestCode: Int): Boolean {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
        return false
    }
    //endregion

    //region text and values
    // Random letters and digits, for guest chat users and request hashes.
    fun randomString(length: Int): String {
        val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
        val random = SecureRandom()
        return (1..length).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }

    fun isEmailValid(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    fun bitmapToBase64(bitmap: Bitmap?): String {
        if (bitmap == null) return ""
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Time of a chat message sent by the driver, "HH:mm". The server's date comes in one of the
     * forms below; any other text is shown as it came.
     */
    fun formatDate(date: String): String {
        val patterns = listOf("dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss")
        for (pattern in patterns) {
            try {
                val parsed = SimpleDateFormat(pattern, Locale.ROOT).parse(date) ?: continue
                return SimpleDateFormat("HH:mm", Locale.ROOT).format(parsed)
            } catch (e: ParseException) {
            }
        }
        return date
    }

    // Today moved by the given number of days, written with the pattern ("01/MM/yyyy" gives the
    // first of that month).
    fun getDates(days: Int, pattern: String): String {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, days)
        return SimpleDateFormat(pattern, Locale.ROOT).format(calendar.time)
    }

    @Suppress("DEPRECATION")
    fun getCurrentLocale(context: Context): Locale {
        val configuration = context.resources.configuration
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) configuration.locales[0] else configuration.locale
    }

    /**
     * ISO country ("BR") for a dialling code ("55"), a language ("pt") or a country; Brazil when
     * none is known.
     */
    fun getCountryNameCode(code: String): String {
        val match = countries.firstOrNull { it.first == code }
            ?: countries.firstOrNull { it.second.equals(code, ignoreCase = true) }
            ?: countries.firstOrNull { it.third.equals(code, ignoreCase = true) }
        return match?.second ?: "BR"
    }

    /**
     * Dialling code the service uses as the translation country, for a language ("pt") or a
     * country ("BR"); Brazil's when none is known.
     */
    fun getCountryCode(code: String): String {
        val match = countries.firstOrNull { it.second.equals(code, ignoreCase = true) }
            ?: countries.firstOrNull { it.third.equals(code, ignoreCase = true) }
        return match?.first ?: "55"
    }

    /**
     * The point the given number of metres north and east of lat/lng (south and west when
     * negative), for the corners of a search box.
     */
    fun addDistanceToCoordinate(lat: Double, lng: Double, meters: Long): LatLng {
        val metersPerDegree = 111320.0
        val newLat = lat + meters / metersPerDegree
        val newLng = lng + meters / (metersPerDegree * cos(Math.toRadians(lat)))
        return LatLng(newLat, newLng)
    }
    //endregion
}
