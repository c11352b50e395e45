/*
 * Maps a SOAP 1.1 response onto objects for SimpleXML: GenericResponseEnvelope holds the Body, and
 * GenericResponseBody holds one field per operation response. Only the field whose element name
 * matches the returned element gets filled. Every ApiInterface method returns this same type, so
 * the caller reads the member for the operation it sent. The envelope's getters reach into that
 * member for two operations, and getAttestResponse on the body chooses among three operations that
 * share one result type.
 */
package net.midemex.response.generic

import net.midemex.model.CarMarkerModel
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Envelope SOAP 1.1 da resposta do web service
  ==========================================
 */

/**
 * The body holds the response of the operation called; the others keep their empty defaults.
 * Elements are matched by local name (namespaces ignored); unknown ones are skipped.
 */
@Root(name = "Envelope", strict = false)
class GenericResponseEnvelope {
    /**
     * Starts as a new, empty body, so the getters below can chain into it without null checks even
     * when the response had no Body element.
     */
    @field:Element(name = "Body", required = false) var body = GenericResponseBody()

    // reqMotoPosicao on the terminal service: jabber id, notices and vehicles around
    val dsJabberID: String
        get() = body.vehicleResponse.ReqMotoPosicaoResult.dsJabberID
    /**
     * These getters read only the reqMotoPosicao member; after any other operation they return
     * whatever an empty VehicleResponse holds.
     */
    val Mensagens: ArrayList<TerminalMessage>
        get() = body.vehicleResponse.ReqMotoPosicaoResult.Mensagens
    val Veiculos: ArrayList<CarMarkerModel>
        get() = body.vehicleResponse.ReqMotoPosicaoResult.Veiculos

    // ObterCategorias (getAtendimentoCategoria): the categories
    val DataList: ArrayList<Any?>
        get() = ArrayList(body.categoryResponse.getAtendimentoCategoriaResult)
}

/**
 * One field per operation, named after the element the server returns. When "getGPD" is called,
 * the answer element getGPDResponse fills getGPDResponse, and every other field keeps its empty
 * default. A new operation needs a field here whose name matches the server's element exactly;
 * otherwise the element is skipped as unknown and the caller sees only defaults.
 */
@Root(strict = false)
class GenericResponseBody {
    /**
     * Each default is built for every parsed body, so a field is never null even when its element
     * is absent.
     */
    @field:Element(name = "loginResponse", required = false) var loginResponse = LoginResponse()
    @field:Element(name = "loginAnonimoResponse", required = false) var loginAnonymousResponse = LoginAnonymousResponse()
    @field:Element(name = "criaUsuarioResponse", required = false) var registerResponseModel = RegisterResponseModel()
    @field:Element(name = "reenviarEmailConfirmacaoResponse", required = false) var confirmationResponseModel = ConfirmationResponseModel()
    @field:Element(name = "esqueceuaSenhaResponse", required = false) var forgotResponseModel = ForgotResponseModel()
    @field:Element(name = "carregaVariaveisResponse", required = false) var loginDataResponse = LoginDataResponse()
    @field:Element(name = "listaPessoaAutorizacaoResponse", required = false) var autorizationsResponse = AutorizationsResponse()
    @field:Element(name = "registraJBConResponse", required = false) var registerIdResponse = RegisterIdResponse()
    @field:Element(name = "getListaPaisResponse", required = false) var getCountriesResponse = GetCountriesResponse()
    @field:Element(name = "getLoadDadoPessoalResponse", required = false) var personalDataResponse = PersonalDataResponse()
    @field:Element(name = "salvarDadoPessoalResponse", required = false) var savePersonalDataResponse = SavePersonalDataResponse()
    @field:Element(name = "salvarImagemBancoResponse", required = false) var saveImageProfileResponse = SaveImageProfileResponse()
    @field:Element(name = "alterarSenhaAutorizacaoResponse", required = false) var changePasswordResponse = ChangePasswordResponse()
    @field:Element(name = "alterarSenhaPortalResponse", required = false) var changePasswordPortalResponse = ChangePasswordPortalResponse()
    @field:Element(name = "listaCampoClassificadorResponse", required = false) var listFieldsResponse = ListFieldsResponse()
    @field:Element(name = "getListaPessoaCampoListagemCorridaResponse", required = false) var getListRideFieldsResponse = GetListRideFieldsResponse()
    @field:Element(name = "listaMensagemResponse", required = false) var listaMensagemResponse = ListaMensagemResponse()
    @field:Element(name = "listaCartaoCreditoResponse", required = false) var listCardResponse = ListCardResponse()
    @field:Element(name = "registraResponse", required = false) var saveCardResponse = SaveCardResponse()
    @field:Element(name = "apagaResponse", required = false) var removeCardResponse = RemoveCardResponse()
    @field:Element(name = "confirmaCartaoResponse", required = false) var confirmCardResponse = ConfirmCardResponse()
    @field:Element(name = "getAtendimentoPreferenciaResponse", required = false) var preferenceResponse = PreferenceResponse()
    @field:Element(name = "getFormaPagamentoResponse", required = false) var paymentResponse = PaymentResponse()
    @field:Element(name = "getTaximetroValorEstimadoResponse", required = false) var estimatedRateResponse = EstimatedRateResponse()
    @field:Element(name = "getValidaContratoResponse", required = false) var validContractResponse = ValidContractResponse()
    @field:Element(name = "getDetCorridaAutorizacaoResponse", required = false) var getFormAutorizationsResponse = GetFormAutorizationsResponse()
    @field:Element(name = "listaAutorizadoClassificadorResponse", required = false) var listClassificatorResponse = ListClassificatorResponse()
    @field:Element(name = "pesquisaAutorizadoResponse", required = false) var searchAuthorizedsResponse = SearchAuthorizedsResponse()
    @field:Element(name = "getEnqueteResponse", required = false) var getEnqueteResponse = GetEnqueteResponse()
    @field:Element(name = "setEnqueteRegistroResponse", required = false) var setEnqueteRegistroResponse = SetEnqueteRegistroResponse()
    @field:Element(name = "registrarCorridaResponse", required = false) var requestRideResponse = RequestRideResponse()
    @field:Element(name = "getCorridaEmAndamentoResponse", required = false) var inProgressResponse = InProgressResponse()
    @field:Element(name = "loadMsgChatResponse", required = false) var msgChatResponse = MsgChatResponse()
    @field:Element(name = "registraMsgAppResponse", required = false) var registerChatMsgResponse = RegisterChatMsgResponse()
    @field:Element(name = "reqMotoPosicaoResponse", required = false) var vehicleResponse = VehicleResponse()
    @field:Element(name = "getTipoCorridaCancelamentoResponse", required = false) var cancelOptionsResponse = CancelOptionsResponse()
    @field:Element(name = "corridaTrocaStatusResponse", required = false) var changeStatusResponse = ChangeStatusResponse()
    @field:Element(name = "listaCorridaAgendadaResponse", required = false) var scheduledRidesResponse = ScheduledRidesResponse()
    @field:Element(name = "listaCorridaEmAndamentoResponse", required = false) var ridesResponse = RidesResponse()
    @field:Element(name = "listaCorridaConcluidaResponse", required = false) var completedResponse = CompletedResponse()
    @field:Element(name = "getCorridaDetalheResponse", required = false) var rideDetailsResponse = RideDetailsResponse()
    @field:Element(name = "getItemAvaliacaoResponse", required = false) var getItemRatingResponse = GetItemRatingResponse()
    @field:Element(name = "registraCorridaItemAvaliacaoResponse", required = false) var registerRatingResponse = RegisterRatingResponse()
    @field:Element(name = "preAutAprovaResponse", required = false) var preAutApproveResponse = PreAutApproveResponse()
    @field:Element(name = "preAutReprovaResponse", required = false) var preAutReproveResponse = PreAutReproveResponse()
    @field:Element(name = "getListaTipoDesaprovacaoResponse", required = false) var getListReprovePreAutResponse = GetListReprovePreAutResponse()
    @field:Element(name = "atestoAprovaResponse", required = false) var approveAttestResponse = ApproveAttestResponse()
    @field:Element(name = "getListaTipoAtestoReprovaResponse", required = false) var getListAttestReproveResponse = GetListAttestReproveResponse()
    @field:Element(name = "atestoReprovaResponse", required = false) var attestReproveResponse = AttestReproveResponse()
    @field:Element(name = "listaCorridaFavoritoResponse", required = false) var favoritesResponse = FavoritesResponse()
    @field:Element(name = "delPessoaCorridaFavoritoResponse", required = false) var delFavoriteResponse = DelFavoriteResponse()
    @field:Element(name = "salvarPessoaCorridaFavoritoResponse", required = false) var saveFavoriteResponse = SaveFavoriteResponse()
    @field:Element(name = "listaRCProximoResponse", required = false) var listRCNearResponse = ListRCNearResponse()
    @field:Element(name = "listaRCTodosResponse", required = false) var listRCAllResponse = ListRCAllResponse()
    @field:Element(name = "getDetEmpresaTaxiResponse", required = false) var listRCDetailsResponse = ListRCDetailsResponse()
    /**
     * Per GetGPDModel and GeocodeModel, these results carry XML as text, which callers parse a
     * second time into those models.
     */
    @field:Element(name = "getGPDResponse", required = false) var getGPDResponse = GetGPDResponse()
    @field:Element(name = "getGeocodeResponse", required = false) var getGeocodeResponse = GetGeocodeResponse()
    @field:Element(name = "getAtendimentoCategoriaResponse", required = false) var categoryResponse = CategoryResponse()

    /**
     * These three operations return the same type, so the fields are nullable with a null default;
     * that is what lets getAttestResponse tell which one arrived.
     */
    @field:Element(name = "getListaResponse", required = false) var preAutListResponse: GetAttestResponse? = null
    @field:Element(name = "getListaAtestoResponse", required = false) var attestListResponse: GetAttestResponse? = null
    @field:Element(name = "getListaNFinalizadasResponse", required = false) var notFinishedListResponse: GetAttestResponse? = null

    /**
     * Returns the first non-null member, in the order pre-authorization, attest, not finished. If
     * getListaAtestoResponse arrived, preAutListResponse is null and attestListResponse is
     * returned. When none arrived, a fresh empty GetAttestResponse is built on each call, so
     * changes made to it are not kept.
     */
    val getAttestResponse: GetAttestResponse
        get() = preAutListResponse ?: attestListResponse ?: notFinishedListResponse ?: GetAttestResponse()
}
