/*
 * Declares Retrofit POST calls, one per SOAP service path, each sending a RequestGenericEnvelope
 * and returning a Call of GenericResponseEnvelope. The operation name travels inside the envelope,
 * so one path serves every operation of its service. All responses share the envelope type, and
 * callers read the Body member that matches the operation they sent.
 */
package net.midemex.network

import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

/*
  ==========================================
  Serviços SOAP do web service (um caminho .asmx por serviço)
  ==========================================
 */

interface ApiInterface {

    @POST("WebServices/ServicosAplicativo.asmx")
    fun requestWS(@Body envelope: RequestGenericEnvelope): Call<GenericResponseEnvelope>

    @POST("WebServices/Repositorio.asmx")
    fun requestWsRepositorio(@Body envelope: RequestGenericEnvelope): Call<GenericResponseEnvelope>

    @POST("WebServices/CartaoCredito.asmx")
    fun requestWsCartaoCredito(@Body envelope: RequestGenericEnvelope): Call<GenericResponseEnvelope>

    @POST("WebServices/Conta.asmx")
    fun requestWsConta(@Body envelope: RequestGenericEnvelope): Call<GenericResponseEnvelope>

    @POST("WebServices/Mensagem.asmx")
    fun requestWsMensagem(@Body envelope: RequestGenericEnvelope): Call<GenericResponseEnvelope>

    @POST("WebServices/PreAutorizacao.asmx")
    fun requestWsPreAut(@Body envelope: RequestGenericEnvelope): Call<GenericResponseEnvelope>

    @POST("WebServices/Atesto.asmx")
    fun requestWsAtesto(@Body envelope: RequestGenericEnvelope): Call<GenericResponseEnvelope>

    @POST("WebServices/NaoFinalizado.asmx")
    fun requestWsNFinalizado(@Body envelope: RequestGenericEnvelope): Call<GenericResponseEnvelope>

    /**
     * Same envelope and response type as the others; only the path differs, so choose the method
     * whose service offers the operation.
     */
    @POST("WebServices/Terminal.asmx")
    fun requestWsTerminal(@Body envelope: RequestGenericEnvelope): Call<GenericResponseEnvelope>

    // path is relative to the base address, e.g. "WebServices/Usuarios.asmx/MotoPosicao"
    @POST
    fun generic(@Url path: String, @Body envelope: RequestGenericEnvelope): Call<GenericResponseEnvelope>
}
