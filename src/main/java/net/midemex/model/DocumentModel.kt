package net.midemex.model

/*
  ==========================================
  Classe do modelo do documento enviado no cadastro
  ==========================================
 */

class DocumentModel(var nrDocument: String?, var pathImgDocument: String?)
