/*
 * Pairs operation builders with the reader of their answer. A caller picks a builder, which wraps
 * the given parameter map in a RequestGenericEnvelope under the operation's name, and the
 * status-type reply is later read back into the five string fields through Simple XML. The
 * builders touch none of those fields, so building a request on any instance, even a freshly
 * parsed one, neither reads nor changes its values. Unknown reply elements are skipped because
 * strict is false, and absent ones stay empty strings.
 */
package net.midemex.model

import net.midemex.request.generic.RequestGenericEnvelope
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe genérica das operações do web service
  ==========================================
 */

/**
 * Each builder turns its map into the request of the operation of the same name. The service
 * answers status-type results (status, msg and, for some operations, id, aux, id2) in one shape,
 * read back as this class.
 */
@Root(strict = false)
class GenericModel {

    /**
     * An empty status means the reply had no status element, since every field defaults to an
     * empty string rather than to a code.
     */
    @field:Element(required = false) var status: String = ""
    @field:Element(required = false) var msg: String = ""
    /**
     * id, aux and id2 are filled only when the reply carries them; for other operations they stay
     * empty, so their emptiness alone does not signal failure.
     */
    @field:Element(required = false) var id: String = ""
    @field:Element(required = false) var aux: String = ""
    @field:Element(required = false) var id2: String = ""

    /**
     * Each builder passes its map to RequestGenericEnvelope with a fixed operation name. That
     * literal must match the service's operation exactly: renaming the Kotlin function changes
     * nothing that is sent, while any change to the string changes the operation requested.
     */
    fun apaga(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("apaga", params)
    fun alterarSenhaAutorizacao(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("alterarSenhaAutorizacao", params)
    fun alterarSenhaPortal(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("alterarSenhaPortal", params)
    /**
     * Paired builders such as atestoAprova and atestoReprova, or preAutAprova and preAutReprova
     * below, differ in nothing but the name they send. Any other difference has to come from the
     * map the caller passes.
     */
    fun atestoAprova(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("atestoAprova", params)
    fun atestoReprova(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("atestoReprova", params)
    fun carregaVariaveis(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("carregaVariaveis", params)
    fun confirmaCartao(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("confirmaCartao", params)
    /**
     * No parameter is checked here, and a missing or null entry is handed on with the map as
     * given, so callers must supply every key the operation expects.
     */
    fun corridaTrocaStatus(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("corridaTrocaStatus", params)
    fun criaUsuario(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("criaUsuario", params)
    fun delPessoaCorridaFavorito(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("delPessoaCorridaFavorito", params)
    fun esqueceuaSenha(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("esqueceuaSenha", params)
    /**
     * The maps are typed Map<String, Any?>, so values of any type, null included, are accepted at
     * compile time; how each value is written into the request is left to RequestGenericEnvelope.
     */
    fun getAtendimentoCategoria(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("getAtendimentoCategoria", params)
    fun getAtendimentoPreferencia(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("getAtendimentoPreferencia", params)
    fun getCorridaDetalhe(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("getCorridaDetalhe", params)
    fun getCorridaEmAndamento(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("getCorridaEmAndamento", params)
    fun getDetCorridaAutorizacao(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("getDetCorridaAutorizacao", params)
    fun getDetEmpresaTaxi(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("getDetEmpresaTaxi", params)
    fun getEnquete(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("getEnquete", params)
    fun getFormaPagamento(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("getFormaPagamento", params)
    /**
     * Unlike the status-type operations, the answer to getGPD is not read into this class. The opt
     * entry of the map decides whether callers read it into GetGPDModel or GetGPDPlaceModel.
     */
    fun getGPD(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("getGPD", params)
    // The repository's geocoding of an address (answered as XML text in getGeocodeResult)
    fun getGeocode(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("getGeocode", params)
    fun getItemAvaliacao(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("getItemAvaliacao", params)
    fun getLista(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("getLista", params)
    fun getListaAtesto(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("getListaAtesto", params)
    fun getListaNFinalizadas(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("getListaNFinalizadas", params)
    fun getListaPais(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("getListaPais", params)
    fun getListaPessoaCampoListagemCorrida(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("getListaPessoaCampoListagemCorrida", params)
    fun getListaTipoAtestoReprova(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("getListaTipoAtestoReprova", params)
    fun getListaTipoDesaprovacao(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("getListaTipoDesaprovacao", params)
    /**
     * Every call constructs a new envelope, so a request can be built again for a retry without
     * reusing an earlier one.
     */
    fun getLoadDadoPessoal(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("getLoadDadoPessoal", params)
    fun getTaximetroValorEstimado(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("getTaximetroValorEstimado", params)
    fun getTipoCorridaCancelamento(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("getTipoCorridaCancelamento", params)
    fun getValidaContrato(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("getValidaContrato", params)
    fun listaAutorizadoClassificador(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("listaAutorizadoClassificador", params)
    fun listaCampoClassificador(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("listaCampoClassificador", params)
    fun listaCartaoCredito(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("listaCartaoCredito", params)
    fun listaCorridaAgendada(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("listaCorridaAgendada", params)
    fun listaCorridaConcluida(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("listaCorridaConcluida", params)
    fun listaCorridaEmAndamento(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("listaCorridaEmAndamento", params)
    fun listaCorridaFavorito(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("listaCorridaFavorito", params)
    fun listaMensagem(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("listaMensagem", params)
    fun listaPessoaAutorizacao(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("listaPessoaAutorizacao", params)
    fun listaRCProximo(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("listaRCProximo", params)
    fun listaRCTodos(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("listaRCTodos", params)
    fun loadMsgChat(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("loadMsgChat", params)
    /**
     * login and loginAnonimo take the same map type; any difference between the two requests lies
     * in the operation name and in the keys the caller puts in the map.
     */
    fun login(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("login", params)
    fun loginAnonimo(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("loginAnonimo", params)
    fun pesquisaAutorizado(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("pesquisaAutorizado", params)
    fun preAutAprova(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("preAutAprova", params)
    fun preAutReprova(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("preAutReprova", params)
    fun reenviarEmailConfirmacao(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("reenviarEmailConfirmacao", params)
    /**
     * registra, registraAcesso and the other builders sharing that prefix are separate operations;
     * each sends only its own exact name.
     */
    fun registra(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("registra", params)
    fun registraAcesso(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("registraAcesso", params)
    fun registraCorridaItemAvaliacao(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("registraCorridaItemAvaliacao", params)
    fun registraJBCon(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("registraJBCon", params)
    fun registraMsgApp(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("registraMsgApp", params)
    fun registrarCorrida(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("registrarCorrida", params)
    fun reqMotoPosicao(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("reqMotoPosicao", params)
    fun salvarDadoPessoal(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("salvarDadoPessoal", params)
    fun salvarImagemBanco(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("salvarImagemBanco", params)
    fun salvarPessoaCorridaFavorito(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("salvarPessoaCorridaFavorito", params)
    fun setEnqueteRegistro(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("setEnqueteRegistro", params)
    /**
     * Adding an operation takes one more line of this same form; nothing else in the class has to
     * change, since the name string alone selects the operation.
     */
    fun setGPD(params: Map<String, Any?>): RequestGenericEnvelope = RequestGenericEnvelope("setGPD", params)
}
