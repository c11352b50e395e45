package net.midemex.model

/*
  ==========================================
  Classe do modelo de opção (nota) de um nível de avaliação
  ==========================================
 */

class RatingNotes(val id: Int, val name: String)
