/*
 * Serves as a doAsync body that passes objAddress and the owner's search text to the owner's
 * AddressService.setGPD.
 */
package net.midemex.service

import net.midemex.model.AddressModel

import org.jetbrains.anko.AnkoAsyncContext

class GoogleDetailsAsync(
    private val owner: GoogleDetailsSuccessListener,
    private val objAddress: AddressModel
) : (AnkoAsyncContext<AddressService>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<AddressService>) {
        owner.service.setGPD(owner.searchText, objAddress)
    }
}
