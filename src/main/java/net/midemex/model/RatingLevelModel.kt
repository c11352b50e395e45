/*
 * Holds one rating level: a name and a question copied from the constructor, plus notes.
 */
package net.midemex.model

/*
  ==========================================
  Classe do modelo de avaliação com perguntas
  ==========================================
 */

class RatingLevelModel(nameLevel: String, questionLevel: String) {

    var name = ""
    var question = ""
    /**
     * Starts empty; callers add notes after construction.
     */
    var notes = ArrayList<RatingNotes>()

    init {
        name = nameLevel
        question = questionLevel
    }
}
