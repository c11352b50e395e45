package net.midemex.model

/*
  ==========================================
  Classe do modelo do documento enviado no cadastro
  ==========================================
 */

/**
 * Built from the document screen's result extras, which may be absent: they are kept as "".
 */
class DocumentModel(nrDocument: String?, pathImgDocument: String?) {
    var nrDocument: String = nrDocument ?: ""
    var pathImgDocument: String = pathImgDocument ?: ""
}
