package net.midemex.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo de item de avaliação
  ==========================================
 */

@Root(strict = false)
class ItemRatingModel {
    // Type (C ride, M driver, V vehicle), level and the note offered at that level
    @field:Element(required = false) var tpAvaliacao: String = ""
    @field:Element(required = false) var cdTipoAvaliacaoNivel: Int = 0
    @field:Element(required = false) var dsTipoAvaliacaoNivel: String = ""
    @field:Element(required = false) var dsPergunta: String = ""
    @field:Element(required = false) var cdTipoAvaliacaoItem: Int = 0
    @field:Element(required = false) var dsTipoAvaliacaoItem: String = ""
    @field:Element(required = false) var stComentarioAvaliacao: String = ""
    @field:Element(required = false) var dsMotoristaFotoURL: String = ""
}
