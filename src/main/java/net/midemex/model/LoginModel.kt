package net.midemex.model

/*
  ==========================================
  Classe do modelo do usuário logado
  ==========================================
 */

/**
 * Stored as JSON (Gson) by DataManager; a blank login ("{}") keeps these defaults.
 */
class LoginModel {
    var id: String = ""
    var nome: String = ""
    var email: String = ""
    var celular: String = ""
    var pais: String = ""
    var recibo: String = ""
    var perfil: String = ""
    var perfil_padrao: String = ""
    // "comum" or "anonimo"
    var tipoLogin: String = ""

    // Chosen authorization (empty when the user acts for himself)
    var pessoaAutorizado: String = ""
    var pessoaCliente: String = ""
    var nomeCliente: String = ""
    var nomePerfil: String = ""
    var filialContrato: String = ""

    // Token for the credit card services, fetched once
    var appToken: String? = ""
}
