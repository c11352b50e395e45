package net.midemex.model

/*
  ==========================================
  Classe de modelo para solicitação
  ==========================================
 */

class SolicitationModel {

    // Template inicial para a solicitação
    var solicitationData: MutableMap<String, Any> = mutableMapOf(
        "opt" to "portal",                  // Opção (padrão = portal)
        "cdTipoOrigem" to "6",                // Tipo de Origem (padrão = 6)
        "cdPessoaUsuario" to "",            // Código da Pessoa Usuário
        "cdPessoaCliente" to "",            // Código do Cliente
        "nrContrato" to "",                 // Número do Contrato
        "dsUsuario" to "",                  // Usuário
        "nrTelefone" to "",                 // Número do Telefone
        "dsNomePassageiro" to "",           // Nome do Passageiro
        "dsLogradouroOrigem" to "",         // Logradouro
        "dsBairroOrigem" to "",             // Bairro
        "nrLatitudeOrigem" to "",           // Latitude da Origem
        "nrLongitudeOrigem" to "",          // Longitude da Origem
        "nrLatitudeReal" to "",             // Latitude Real
        "nrLongitudeReal" to "",            // Longitude Real
        "dsNumeroOrigem" to "",             // Número do endereço
        "dsReferenciaOrigem" to "",         // Referência da Origem
        "dsLogradouroDestino" to "",        // Logradouro Destino
        "nrLatitudeDestino" to "",          // Latitude do Destino
        "nrLongitudeDestino" to "",         // Longitude do Destino
        "cdFormaPagamento" to "",           // Código da Forma de Pagamento
        "stAgendamento" to "",              // Status do Agendamento
        "dsHashIns" to "",                  // Hash inserido
        "dtAgenda" to "",                   // Data do Agendamento
        "hrAgenda" to "",                   // Hora do Agendamento
        "stFavorito" to "",                 // Favorito
        "dsFavoritoApelido" to "",          // Apelido do Favorito
        "cdFilial" to "",                   // Código da Filial
        "nrAutorizacao" to 0,               // Número de Autorização (padrão = 0)
        "nrCepOrigem" to "",                // CEP da Origem
        "cdAtendimentoPreferencia" to "",   // Código do Atendimento/Preferência
        "vlEstimado" to "",                 // Valor Estimado
        "vlDistancia" to "",                // Valor da Distância
        "nrIMEI" to "",                     // Número IMEI do Aparelho
        "nrTelefoneSim" to "",              // Número do Telefone no SIM
        "cdTipoPlataforma" to "",           // Código do Tipo de Plataforma
        "stVerificadoDuplicidade" to "",    // Verificado Duplicidade
        "nrVersaoApp" to "",                // Número da Versão do App
        "nrTelefoneReal" to "",             // Número do Telefone Real
        "dsDadosTelefone" to "",            // Dados do Telefone
        "cdAtendimentoCategoria" to "",     // Código do Atendimento/Categoria
        "dsCidadeOrigem" to "",             // Cidade da Origem
        "dsCidadeDestino" to "",            // Cidade do Destino
        "dsBairroDestino" to "",            // Bairro do Destino
        "dsJIDUsuario" to "",               // Código JID
        "cdApp" to "",                      // Código App
        "dsSourceOrigem" to "",             // Pesquisa Origem
        "dsSourceDestino" to "",            // Pesquisa Destino
        "uiEnqueteRegistro" to ""           // Enquete
    )

    // Configura os dados pessoais
    fun setPersonalData(data: Map<String, Any>) {
        // A missing or null entry becomes an empty string, so each call overwrites every key
        // listed here and clears values set by an earlier call.
        solicitationData["cdPessoaUsuario"] = data["cdPessoaUsuario"] ?: ""
        solicitationData["cdPessoaCliente"] = data["cdPessoaCliente"] ?: ""
        solicitationData["dsUsuario"] = data["dsUsuario"] ?: ""
        solicitationData["nrTelefone"] = data["nrTelefone"] ?: ""
        solicitationData["dsNomePassageiro"] = data["dsNomePassageiro"] ?: ""
        solicitationData["nrTelefoneReal"] = data["nrTelefoneReal"] ?: ""
        solicitationData["dsDadosTelefone"] = data["dsDadosTelefone"] ?: ""
        solicitationData["nrIMEI"] = data["nrIMEI"] ?: ""
        solicitationData["nrTelefoneSim"] = data["nrTelefoneSim"] ?: ""
        solicitationData["cdTipoPlataforma"] = data["cdTipoPlataforma"] ?: ""
        solicitationData["dsJIDUsuario"] = data["dsJIDUsuario"] ?: ""
    }

    // Configura os dados de endereço
    fun setAddressData(data: Map<String, Any>) {
        // The same rule applies: any key absent from data is reset to an empty string.
        solicitationData["dsLogradouroOrigem"] = data["dsLogradouroOrigem"] ?: ""
        solicitationData["nrLatitudeOrigem"] = data["nrLatitudeOrigem"] ?: ""
        solicitationData["nrLongitudeOrigem"] = data["nrLongitudeOrigem"] ?: ""
        solicitationData["dsNumeroOrigem"] = data["dsNumeroOrigem"] ?: ""
        solicitationData["nrCepOrigem"] = data["nrCepOrigem"] ?: ""
        solicitationData["dsReferenciaOrigem"] = data["dsReferenciaOrigem"] ?: ""
        solicitationData["nrLatitudeReal"] = data["nrLatitudeReal"] ?: ""
        solicitationData["nrLongitudeReal"] = data["nrLongitudeReal"] ?: ""
        solicitationData["dsLogradouroDestino"] = data["dsLogradouroDestino"] ?: ""
        solicitationData["nrLatitudeDestino"] = data["nrLatitudeDestino"] ?: ""
        solicitationData["nrLongitudeDestino"] = data["nrLongitudeDestino"] ?: ""
        solicitationData["dsBairroOrigem"] = data["dsBairroOrigem"] ?: ""
        solicitationData["dsCidadeOrigem"] = data["dsCidadeOrigem"] ?: ""
        solicitationData["dsCidadeDestino"] = data["dsCidadeDestino"] ?: ""
        solicitationData["dsBairroDestino"] = data["dsBairroDestino"] ?: ""
        solicitationData["dsSourceOrigem"] = data["dsSourceOrigem"] ?: ""
        solicitationData["dsSourceDestino"] = data["dsSourceDestino"] ?: ""
    }

    // Configura as preferências
    fun setPreferenceData(data: Map<String, Any>) {
        // This method also sets nrContrato and nrAutorizacao, which the template lists apart from
        // the preference fields.
        solicitationData["cdAtendimentoCategoria"] = data["cdAtendimentoCategoria"] ?: ""
        solicitationData["cdFormaPagamento"] = data["cdFormaPagamento"] ?: ""
        solicitationData["stAgendamento"] = data["stAgendamento"] ?: ""
        solicitationData["dtAgenda"] = data["dtAgenda"] ?: ""
        solicitationData["hrAgenda"] = data["hrAgenda"] ?: ""
        solicitationData["stFavorito"] = data["stFavorito"] ?: ""
        solicitationData["dsFavoritoApelido"] = data["dsFavoritoApelido"] ?: ""
        solicitationData["cdAtendimentoPreferencia"] = data["cdAtendimentoPreferencia"] ?: ""
        solicitationData["vlEstimado"] = data["vlEstimado"] ?: ""
        solicitationData["vlDistancia"] = data["vlDistancia"] ?: ""
        solicitationData["nrContrato"] = data["nrContrato"] ?: ""
        // The template starts this key as the number 0. When data lacks it, the value becomes an
        // empty string instead.
        solicitationData["nrAutorizacao"] = data["nrAutorizacao"] ?: ""
        // This key is not in the template, so it exists only after this method has run.
        solicitationData["cdTaximetroValorEstimado"] = data["cdTaximetroValorEstimado"] ?: ""

    }

    // Configuração de dados internos
    fun setInternalData(data: Map<String, Any>) {
        // Missing entries become empty strings here too, replacing anything set before.
        solicitationData["dsHashIns"] = data["dsHashIns"] ?: ""
        solicitationData["stVerificadoDuplicidade"] = data["stVerificadoDuplicidade"] ?: ""
        solicitationData["nrVersaoApp"] = data["nrVersaoApp"] ?: ""
        solicitationData["cdFilial"] = data["cdFilial"] ?: ""
        solicitationData["cdApp"] = data["cdApp"] ?: ""
        solicitationData["uiEnqueteRegistro"] = data["uiEnqueteRegistro"] ?: ""
    }

    // Configuração das autorizações
    fun setAutorization(index: Int, form: Map<String, Any>) {
        // This builds one tag pair per entry in the form's iteration order. For example, mapOf("a"
        // to 1, "b" to "x") gives <a>1</a><b>x</b>, and an empty form gives an empty string.
        var authString = ""

        form.forEach {
            authString = authString + "<${it.key}>${it.value}</${it.key}>"

        }

        // The key is built from the index, so index 2 gives autorizacao2, which is not in the
        // template. Calling again with the same index replaces the earlier string.
        solicitationData["autorizacao$index"] = authString
    }
}
