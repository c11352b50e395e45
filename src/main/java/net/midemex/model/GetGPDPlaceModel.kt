package net.midemex.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo da busca de locais do repositório
  ==========================================
 */

/**
 * Read by the callers from the XML text of getGPDResult (opt "getPlaces").
 */
@Root(strict = false)
class GetGPDPlaceModel {
    @field:ElementList(entry = "item", required = false) var listPlaces: ArrayList<Place> = ArrayList()

    // dsPlace is "name - address"; cdReferencia asks the repository for its details
    @Root(strict = false)
    class Place {
        @field:Element(required = false) var dsPlace: String = ""
        @field:Element(required = false) var cdReferencia: String = ""
    }
}
