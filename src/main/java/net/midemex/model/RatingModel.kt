/*
 * Holds a rating of one type, copied from the constructor, with a list of levels that starts
 * empty.
 */
package net.midemex.model

/*
  ==========================================
  Classe do modelo de avaliação
  ==========================================
 */

class RatingModel(typeRating: String) {

    var type = ""
    var levels = ArrayList<RatingLevelModel>()

    init {
        type = typeRating

    }
}
