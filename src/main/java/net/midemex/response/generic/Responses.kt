/*
 * Maps each web-service operation's XML reply to a class that Simple XML fills through its field
 * annotations. Every class holds the element named after the operation's result: status-type
 * replies go into GenericModel, lists go into an ArrayList read from "item" entries, and other
 * replies go into their own model. All classes are @Root(strict = false), so unknown elements are
 * skipped. All fields are required = false, so a missing element leaves the field's initial value:
 * an empty object, list or string, or null for getGeocodeResult and GetAttestResponse's lists.
 * GetAttestResponse and CategoryResponse add getters that hide which element carried the data.
 */
package net.midemex.response.generic

import net.midemex.model.AttestModel
import net.midemex.model.AutorizationsModel
import net.midemex.model.CarMarkerModel
import net.midemex.model.Category
import net.midemex.model.CancelOptionsModel
import net.midemex.model.ChatModel
import net.midemex.model.CountryModel
import net.midemex.model.CreditCardModel
import net.midemex.model.EstimatedRate
import net.midemex.model.FavoritesModel
import net.midemex.model.FieldsClassificatorModel
import net.midemex.model.FormAuthorization
import net.midemex.model.GenericModel
import net.midemex.model.InProgressModel
import net.midemex.model.ItemRatingModel
import net.midemex.model.MessageModel
import net.midemex.model.NetworkDetails
import net.midemex.model.NetworkModel
import net.midemex.model.PaymentMethod
import net.midemex.model.PersonalDataModel
import net.midemex.model.PreferenceModel
import net.midemex.model.ReproveAttestModel
import net.midemex.model.ReprovePreAutModel
import net.midemex.model.RideDetailModel
import net.midemex.model.RidesModel
import net.midemex.model.SearchAuthorizedModel
import net.midemex.model.SurveyModel
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/*
  ==========================================
  Respostas das operações do web service (OP + "Response" contendo OP + "Result")
  ==========================================
 */

// Status-type results (status, msg, id, aux, id2) are read as GenericModel.

@Root(strict = false)
class LoginResponse { @field:Element(name = "loginResult", required = false) var loginResult: GenericModel = GenericModel() }

/**
 * The string in the annotation, not the Kotlin field name, is what gets matched against the reply,
 * so a field may be renamed freely but the name string must equal the service's element exactly.
 */
@Root(strict = false)
class LoginAnonymousResponse { @field:Element(name = "loginAnonimoResult", required = false) var loginAnonimoResult: GenericModel = GenericModel() }

/**
 * Here the Kotlin name (registerResult) differs from the element (criaUsuarioResult); callers use
 * the Kotlin name and the parser uses the annotation.
 */
@Root(strict = false)
class RegisterResponseModel { @field:Element(name = "criaUsuarioResult", required = false) var registerResult: GenericModel = GenericModel() }

@Root(strict = false)
class ConfirmationResponseModel { @field:Element(name = "reenviarEmailConfirmacaoResult", required = false) var confirmationResult: GenericModel = GenericModel() }

@Root(strict = false)
class ForgotResponseModel { @field:Element(name = "esqueceuaSenhaResult", required = false) var forgotResult: GenericModel = GenericModel() }

/**
 * The reply nests a structured object, so a missing carregaVariaveisResult yields a
 * LoginDataResult whose fields are all the empty defaults rather than null.
 */
@Root(strict = false)
class LoginDataResponse { @field:Element(name = "carregaVariaveisResult", required = false) var loginDataResult: LoginDataResult = LoginDataResult() }

/**
 * With entry = "item" and no inline flag, the list is read from the item children inside the
 * listaPessoaAutorizacaoResult wrapper; a reply without the wrapper leaves the empty list, so
 * callers can iterate without a null check.
 */
@Root(strict = false)
class AutorizationsResponse { @field:ElementList(name = "listaPessoaAutorizacaoResult", entry = "item", required = false) var autorizationsResult: ArrayList<AutorizationsModel> = ArrayList() }

@Root(strict = false)
class RegisterIdResponse { @field:Element(name = "registraJBConResult", required = false) var registerIdResult: GenericModel = GenericModel() }

/**
 * Same list pattern as above: each item element becomes one CountryModel, in document order.
 */
@Root(strict = false)
class GetCountriesResponse { @field:ElementList(name = "getListaPaisResult", entry = "item", required = false) var getCountriesResult: ArrayList<CountryModel> = ArrayList() }

/**
 * A missing element leaves a default PersonalDataModel instead of null, so an empty reply cannot
 * be told apart from a default-filled one by nullness.
 */
@Root(strict = false)
class PersonalDataResponse { @field:Element(name = "getLoadDadoPessoalResult", required = false) var personalDataResult: PersonalDataModel = PersonalDataModel() }

@Root(strict = false)
class SavePersonalDataResponse { @field:Element(name = "salvarDadoPessoalResult", required = false) var savePersonalDataResult: GenericModel = GenericModel() }

@Root(strict = false)
class SaveImageProfileResponse { @field:Element(name = "salvarImagemBancoResult", required = false) var saveImageProfileResult: GenericModel = GenericModel() }

@Root(strict = false)
class ChangePasswordResponse { @field:Element(name = "alterarSenhaAutorizacaoResult", required = false) var changePasswordResult: GenericModel = GenericModel() }

@Root(strict = false)
class ChangePasswordPortalResponse { @field:Element(name = "alterarSenhaPortalResult", required = false) var changePasswordPortalResult: GenericModel = GenericModel() }

/**
 * This list and the one in GetListRideFieldsResponse share FieldsClassificatorModel and differ
 * only in the wrapper element they are read from.
 */
@Root(strict = false)
class ListFieldsResponse { @field:ElementList(name = "listaCampoClassificadorResult", entry = "item", required = false) var listFieldsResult: ArrayList<FieldsClassificatorModel> = ArrayList() }

@Root(strict = false)
class GetListRideFieldsResponse { @field:ElementList(name = "getListaPessoaCampoListagemCorridaResult", entry = "item", required = false) var getListRideFieldsResult: ArrayList<FieldsClassificatorModel> = ArrayList() }

@Root(strict = false)
class ListaMensagemResponse { @field:ElementList(name = "listaMensagemResult", entry = "item", required = false) var listaMensagemResult: ArrayList<MessageModel> = ArrayList() }

@Root(strict = false)
class ListCardResponse { @field:ElementList(name = "listaCartaoCreditoResult", entry = "item", required = false) var listCardResult: ArrayList<CreditCardModel> = ArrayList() }

/**
 * The element names registraResult and apagaResult carry no card-specific prefix, so these classes
 * only match replies whose result element has exactly these names.
 */
@Root(strict = false)
class SaveCardResponse { @field:Element(name = "registraResult", required = false) var saveCardResult: GenericModel = GenericModel() }

@Root(strict = false)
class RemoveCardResponse { @field:Element(name = "apagaResult", required = false) var removeCardResult: GenericModel = GenericModel() }

@Root(strict = false)
class ConfirmCardResponse { @field:Element(name = "confirmaCartaoResult", required = false) var confirmCardResult: GenericModel = GenericModel() }

@Root(strict = false)
class PreferenceResponse { @field:ElementList(name = "getAtendimentoPreferenciaResult", entry = "item", required = false) var preferenceResult: ArrayList<PreferenceModel> = ArrayList() }

@Root(strict = false)
class PaymentResponse { @field:ElementList(name = "getFormaPagamentoResult", entry = "item", required = false) var paymentsResult: ArrayList<PaymentMethod> = ArrayList() }

/**
 * The estimate is read as an EstimatedRate object, not a GenericModel, so its shape is set by that
 * model's own annotations.
 */
@Root(strict = false)
class EstimatedRateResponse { @field:Element(name = "getTaximetroValorEstimadoResult", required = false) var estimatedRateResult: EstimatedRate = EstimatedRate() }

@Root(strict = false)
class ValidContractResponse { @field:Element(name = "getValidaContratoResult", required = false) var validContractResult: GenericModel = GenericModel() }

/**
 * Both this class and ListClassificatorResponse read FormAuthorization entries; only the wrapper
 * name tells the two operations apart.
 */
@Root(strict = false)
class GetFormAutorizationsResponse { @field:ElementList(name = "getDetCorridaAutorizacaoResult", entry = "item", required = false) var getFormAutorizationsResult: ArrayList<FormAuthorization> = ArrayList() }

@Root(strict = false)
class ListClassificatorResponse { @field:ElementList(name = "listaAutorizadoClassificadorResult", entry = "item", required = false) var listClassificatorResult: ArrayList<FormAuthorization> = ArrayList() }

@Root(strict = false)
class SearchAuthorizedsResponse { @field:ElementList(name = "pesquisaAutorizadoResult", entry = "item", required = false) var searchAuthorizedsResult: ArrayList<SearchAuthorizedModel> = ArrayList() }

@Root(strict = false)
class GetEnqueteResponse { @field:ElementList(name = "getEnqueteResult", entry = "item", required = false) var getEnqueteResult: ArrayList<SurveyModel> = ArrayList() }

@Root(strict = false)
class SetEnqueteRegistroResponse { @field:Element(name = "setEnqueteRegistroResult", required = false) var setEnqueteRegistroResult: GenericModel = GenericModel() }

@Root(strict = false)
class RequestRideResponse { @field:Element(name = "registrarCorridaResult", required = false) var requestRideResult: GenericModel = GenericModel() }

/**
 * The ride in progress is a single nested object; when the element is absent, callers get a
 * default InProgressModel.
 */
@Root(strict = false)
class InProgressResponse { @field:Element(name = "getCorridaEmAndamentoResult", required = false) var inProgressResult: InProgressModel = InProgressModel() }

@Root(strict = false)
class MsgChatResponse { @field:ElementList(name = "loadMsgChatResult", entry = "item", required = false) var chatMsgResult: ArrayList<ChatModel> = ArrayList() }

@Root(strict = false)
class RegisterChatMsgResponse { @field:Element(name = "registraMsgAppResult", required = false) var registerChatMsgResult: GenericModel = GenericModel() }

/**
 * The field is capitalized (ReqMotoPosicaoResult), and callers must use it with that spelling; its
 * content is the VehicleResult declared below.
 */
@Root(strict = false)
class VehicleResponse { @field:Element(name = "reqMotoPosicaoResult", required = false) var ReqMotoPosicaoResult: VehicleResult = VehicleResult() }

@Root(strict = false)
class CancelOptionsResponse { @field:ElementList(name = "getTipoCorridaCancelamentoResult", entry = "item", required = false) var cancelOptionsResult: ArrayList<CancelOptionsModel> = ArrayList() }

@Root(strict = false)
class ChangeStatusResponse { @field:Element(name = "corridaTrocaStatusResult", required = false) var changeStatusResult: GenericModel = GenericModel() }

/**
 * The scheduled, in-progress and completed ride lists all use RidesModel and differ only in their
 * wrapper element, so a change to RidesModel affects all three.
 */
@Root(strict = false)
class ScheduledRidesResponse { @field:ElementList(name = "listaCorridaAgendadaResult", entry = "item", required = false) var scheduledRidesResult: ArrayList<RidesModel> = ArrayList() }

@Root(strict = false)
class RidesResponse { @field:ElementList(name = "listaCorridaEmAndamentoResult", entry = "item", required = false) var ridesResult: ArrayList<RidesModel> = ArrayList() }

@Root(strict = false)
class CompletedResponse { @field:ElementList(name = "listaCorridaConcluidaResult", entry = "item", required = false) var completedResult: ArrayList<RidesModel> = ArrayList() }

/**
 * Ride details come as one RideDetailModel, defaulting to an empty instance when the reply lacks
 * the element.
 */
@Root(strict = false)
class RideDetailsResponse { @field:Element(name = "getCorridaDetalheResult", required = false) var rideDetailsResult: RideDetailModel = RideDetailModel() }

@Root(strict = false)
class GetItemRatingResponse { @field:ElementList(name = "getItemAvaliacaoResult", entry = "item", required = false) var getItemRatingResult: ArrayList<ItemRatingModel> = ArrayList() }

@Root(strict = false)
class RegisterRatingResponse { @field:Element(name = "registraCorridaItemAvaliacaoResult", required = false) var registerRatingResult: GenericModel = GenericModel() }

@Root(strict = false)
class PreAutApproveResponse { @field:Element(name = "preAutAprovaResult", required = false) var preAutApproveResult: GenericModel = GenericModel() }

@Root(strict = false)
class PreAutReproveResponse { @field:Element(name = "preAutReprovaResult", required = false) var preAutReproveResult: GenericModel = GenericModel() }

/**
 * Pre-authorization rejection types and attest rejection types come from separate operations with
 * separate models (ReprovePreAutModel and ReproveAttestModel).
 */
@Root(strict = false)
class GetListReprovePreAutResponse { @field:ElementList(name = "getListaTipoDesaprovacaoResult", entry = "item", required = false) var getListAttestReprovePreAutResult: ArrayList<ReprovePreAutModel> = ArrayList() }

@Root(strict = false)
class ApproveAttestResponse { @field:Element(name = "atestoAprovaResult", required = false) var approveAttesResult: GenericModel = GenericModel() }

@Root(strict = false)
class GetListAttestReproveResponse { @field:ElementList(name = "getListaTipoAtestoReprovaResult", entry = "item", required = false) var getListAttestReproveResult: ArrayList<ReproveAttestModel> = ArrayList() }

@Root(strict = false)
class AttestReproveResponse { @field:Element(name = "atestoReprovaResult", required = false) var reproveAttesResult: GenericModel = GenericModel() }

@Root(strict = false)
class FavoritesResponse { @field:ElementList(name = "listaCorridaFavoritoResult", entry = "item", required = false) var favoritesResult: ArrayList<FavoritesModel> = ArrayList() }

@Root(strict = false)
class DelFavoriteResponse { @field:Element(name = "delPessoaCorridaFavoritoResult", required = false) var delFavoriteResult: GenericModel = GenericModel() }

@Root(strict = false)
class SaveFavoriteResponse { @field:Element(name = "salvarPessoaCorridaFavoritoResult", required = false) var saveFavoriteResult: GenericModel = GenericModel() }

@Root(strict = false)
class ListRCNearResponse { @field:ElementList(name = "listaRCProximoResult", entry = "item", required = false) var listRCNearResult: ArrayList<NetworkModel> = ArrayList() }

@Root(strict = false)
class ListRCAllResponse { @field:ElementList(name = "listaRCTodosResult", entry = "item", required = false) var listRCAllResult: ArrayList<NetworkModel> = ArrayList() }

/**
 * Unlike the two RC lists above, the details operation returns a single NetworkDetails object.
 */
@Root(strict = false)
class ListRCDetailsResponse { @field:Element(name = "getDetEmpresaTaxiResult", required = false) var listRCDetailsResult: NetworkDetails = NetworkDetails() }

/**
 * The result is plain text; when the element is absent, the field keeps its empty default instead
 * of becoming null.
 */
@Root(strict = false)
class GetGPDResponse { @field:Element(name = "getGPDResult", required = false) var getGPDResult: String = "" }

/**
 * This is the one scalar result that is nullable; a reply without getGeocodeResult leaves null, so
 * callers must handle null here.
 */
@Root(strict = false)
class GetGeocodeResponse { @field:Element(name = "getGeocodeResult", required = false) var getGeocodeResult: String? = null }

// getLista (pre-authorizations), getListaAtesto (attests) and getListaNFinalizadas (unfinished
// rides) answer the same list of rides; the screens read it as getAttestResponse.getAttestResult.
@Root(strict = false)
class GetAttestResponse {
    /**
     * These lists start as null, not empty, so that null tells the getter below that the element
     * was not in the reply at all.
     */
    @field:ElementList(name = "getListaResult", entry = "item", required = false) var preAutResult: ArrayList<AttestModel>? = null
    @field:ElementList(name = "getListaAtestoResult", entry = "item", required = false) var attestResult: ArrayList<AttestModel>? = null
    @field:ElementList(name = "getListaNFinalizadasResult", entry = "item", required = false) var notFinishedResult: ArrayList<AttestModel>? = null

    /**
     * The getter takes the first non-null list in the order preAut, attest, not-finished. For
     * example, a getListaAtesto reply fills only attestResult, so preAutResult is null and
     * attestResult is returned. When none is present, each call builds a new empty list, so items
     * added to it are not kept.
     */
    val getAttestResult: ArrayList<AttestModel>
        get() = preAutResult ?: attestResult ?: notFinishedResult ?: ArrayList()
}

// The categories come in a DataList, read directly by the ObterCategorias call (envelope.DataList)
@Root(strict = false)
class CategoryResult { @field:ElementList(name = "DataList", entry = "item", required = false) var DataList: ArrayList<Category> = ArrayList() }

/**
 * The category list is nested one level deeper: getAtendimentoCategoriaResult wraps a DataList,
 * which wraps the item entries.
 */
@Root(strict = false)
class CategoryResponse {
    /**
     * The field's type is inferred from the CategoryResult initializer, and the parser needs that
     * concrete type to read the nested DataList.
     */
    @field:Element(name = "getAtendimentoCategoriaResult", required = false) var result = CategoryResult()

    /**
     * This returns the same list object held in result.DataList, so changes made through the
     * getter are visible in result.
     */
    val getAtendimentoCategoriaResult: ArrayList<Category>
        get() = result.DataList
}

// User data loaded after the login (carregaVariaveis)
@Root(strict = false)
class LoginDataResult {
    /**
     * No element name is given, so each field's Kotlin name is used as the element name; renaming
     * any of these fields stops it from being filled.
     */
    @field:Element(required = false) var dsNome: String = ""
    @field:Element(required = false) var dsLogin: String = ""
    @field:Element(required = false) var nrCelular: String = ""
    @field:Element(required = false) var cdPaisIdioma: String = ""
    @field:Element(required = false) var stEmailReciboEletronico: String = ""
    @field:Element(required = false) var cdPerfil: String = ""
}

// reqMotoPosicao: the vehicles around (terminal service) or the driver's position (msg
// "cf;cp;lat;lng", status 2 when there is none)
@Root(strict = false)
class VehicleResult {
    /**
     * These fields rely on their own names as element names, except the two lists, whose wrapper
     * names are given explicitly.
     */
    @field:Element(required = false) var dsJabberID: String = ""
    /**
     * Each item under Mensagens becomes a TerminalMessage; an absent Mensagens element leaves the
     * list empty, so nothing is shown.
     */
    @field:ElementList(name = "Mensagens", entry = "item", required = false) var Mensagens: ArrayList<TerminalMessage> = ArrayList()
    /**
     * Vehicle markers are read from the item entries of Veiculos as CarMarkerModel objects.
     */
    @field:ElementList(name = "Veiculos", entry = "item", required = false) var Veiculos: ArrayList<CarMarkerModel> = ArrayList()
    @field:Element(required = false) var msg: String = ""
    /**
     * The status is kept as text, so checks against it compare strings such as "2", not integers.
     */
    @field:Element(required = false) var status: String = ""
}

// A notice of the terminal service, shown as a toast
@Root(strict = false)
class TerminalMessage { @field:Element(required = false) var txtMensagem: String = "" }
