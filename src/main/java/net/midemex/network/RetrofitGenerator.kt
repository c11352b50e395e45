package net.midemex.network

import android.os.Handler
import android.os.Looper
import java.lang.reflect.Type
import java.util.Properties
import java.util.concurrent.Executor
import net.midemex.request.generic.RequestGenericEnvelope
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.simplexml.SimpleXmlConverterFactory

/*
  ==========================================
  Gerador dos clientes Retrofit do web service
  ==========================================
 */

object RetrofitGenerator {

    /**
     * Base address of the service, from the setting ws_base_url (settings.properties on the class
     * path). Setting it again drops the built clients, so the next call uses the new address.
     */
    var baseUrl: String = readBaseUrl()
        set(value) {
            field = value
            baseApi = null
        }

    private var baseApi: ApiInterface? = null

    fun getBaseInterfaceApi(): ApiInterface = baseApi ?: build().also { baseApi = it }

    // The repository (addresses, places, geocoding, routes) answers at the same address.
    fun getRepoInterfaceApi(): ApiInterface = getBaseInterfaceApi()

    // One caller reads the client as a property; the JVM name keeps it apart from the getter.
    val baseInterfaceApi: ApiInterface
        @JvmName("baseInterfaceApiProperty") get() = getBaseInterfaceApi()

    private fun build(): ApiInterface {
        val retrofit = Retrofit.Builder()
                .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
                .client(OkHttpClient())
                // Retrofit posts to the main thread only on Dalvik; callbacks touch views, so they
                // are posted to the main looper here too.
                .callbackExecutor(Executor { Handler(Looper.getMainLooper()).post(it) })
                .addConverterFactory(SoapRequestConverterFactory())
                .addConverterFactory(SimpleXmlConverterFactory.createNonStrict())
                .build()
        return retrofit.create(ApiInterface::class.java)
    }

    private fun readBaseUrl(): String {
        val properties = Properties()
        RetrofitGenerator::class.java.classLoader?.getResourceAsStream("settings.properties")?.use { properties.load(it) }
        return properties.getProperty("ws_base_url", "http://127.0.0.1:8085/")
    }

    /**
     * Writes a RequestGenericEnvelope as the SOAP request; other types are left to SimpleXML.
     */
    private class SoapRequestConverterFactory : Converter.Factory() {
        override fun requestBodyConverter(type: Type, parameterAnnotations: Array<out Annotation>,
                                          methodAnnotations: Array<out Annotation>, retrofit: Retrofit): Converter<*, RequestBody>? {
            if (type != RequestGenericEnvelope::class.java) return null
            return Converter<RequestGenericEnvelope, RequestBody> {
                RequestBody.create(MediaType.get("text/xml; charset=utf-8"), it.toXml())
            }
        }

        override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? = null
    }
}
