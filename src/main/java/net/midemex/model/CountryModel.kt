/*
 * Holds one country's dsSigla read by Simple XML; any other element of the answer is skipped
 * because strict is false.
 */
package net.midemex.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo de país
  ==========================================
 */

@Root(strict = false)
class CountryModel {
    @field:Element(required = false) var dsSigla: String = ""
}
