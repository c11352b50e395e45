package net.midemex.service

import android.content.Context
import android.content.pm.PackageManager
import net.midemex.network.RetrofitGenerator
import java.util.Properties

/**
 * The app's configuration values, read by name from settings.properties, the settings file that
 * ships with the app (on the class path, UTF-8). A missing name reads as null, so each caller
 * keeps its own default.
 */
class ConfigService(private val context: Context) {

    private val settings = Properties().apply {
        ConfigService::class.java.classLoader?.getResourceAsStream("settings.properties")?.use { load(it.reader(Charsets.UTF_8)) }
    }

    // Code of this app and of its branch at the service; every request that names them sends them.
    fun getCdApp(): String = settings.getProperty("cd_app", "")

    fun getCdFilial(): String = settings.getProperty("cd_filial", "")

    // Some callers read these as properties; the JVM names keep them apart from the getters.
    val cdApp: String
        @JvmName("cdAppProperty") get() = getCdApp()

    val cdFilial: String
        @JvmName("cdFilialProperty") get() = getCdFilial()

    /**
     * Links to pages the app itself loads are written relative to the service's address
     * ("${ws_base_url}..."), so they follow it wherever a run points it.
     */
    fun getConfigWithName(name: String): String? {
        val value = settings.getProperty(name) ?: return null
        val base = RetrofitGenerator.baseUrl.let { if (it.endsWith("/")) it else "$it/" }
        return value.replace("\${ws_base_url}", base)
    }

    // An on/off setting: on for "true" (any case) or "1".
    fun getConfigThreshold(name: String): Boolean {
        val value = getConfigWithName(name) ?: return false
        return value.equals("true", ignoreCase = true) || value == "1"
    }

    /**
     * True when this app is older than the oldest version still served ("versao_minima_app"),
     * comparing the dotted numbers one by one ("6.29" < "6.30"). The app's version is its package
     * versionName, or "versao_app" when the package carries none.
     */
    fun checkIsOldAppVersion(): Boolean {
        val minimum = getConfigWithName("versao_minima_app")
        if (minimum.isNullOrEmpty()) return false
        val current = installedVersion() ?: getConfigWithName("versao_app") ?: return false
        val have = current.split(".").map { it.trim().toIntOrNull() ?: 0 }
        val need = minimum.split(".").map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(have.size, need.size)) {
            val a = have.getOrElse(i) { 0 }
            val b = need.getOrElse(i) { 0 }
            if (a != b) return a < b
        }
        return false
    }

    private fun installedVersion(): String? = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName?.takeIf { it.isNotEmpty() }
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}
