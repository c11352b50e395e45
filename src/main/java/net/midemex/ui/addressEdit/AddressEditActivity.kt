/*
 * Edits one of two AddressModel objects held on MvpApp and hands the finished address back to the
 * caller as a result Intent. onCreate attaches the presenter, picks the model, wires the listeners
 * and fills the form. Tapping the address field opens AddressActivity, whose reply
 * onActivityResult writes into the model before setFields refreshes the form. saveAddress copies
 * the form into the model, builds completeAddress and finishes. The model lives on the application
 * object, so changes to it outlast this screen even when it is left without saving.
 */
package net.midemex.ui.addressEdit

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_address_edit.*
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.AddressModel
import net.midemex.ui.address.AddressActivity
import net.midemex.util.Constants

class AddressEditActivity : AppCompatActivity(), AddressEditMvpView {

    private lateinit var mAddressEditPresenter: AddressEditPresenter<AddressEditMvpView>

    private lateinit var dataManager:DataManager

    private lateinit var addressModel: AddressModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_edit)
        dataManager = (application as MvpApp).dataManager
        mAddressEditPresenter = AddressEditPresenter(dataManager)
        mAddressEditPresenter.onAttach(this)

        // Only the exact "type" value "init" selects initAddressModel; any other value, or a
        // missing extra (null), selects destinationAddressModel.
        addressModel = if(intent.getStringExtra("type") == "init"){
            (application as MvpApp).initAddressModel
        }else{
            (application as MvpApp).destinationAddressModel
        }


        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // The favorite flag changes in the shared model at once, not only on save, so leaving by
        // the up button keeps the toggle.
        checkbox.setOnClickListener {
            if(checkbox.isChecked){
                layout_nickname.visibility = View.VISIBLE
                addressModel.favorite = "1"
            }else{
                layout_nickname.visibility = View.GONE
                addressModel.favorite = "0"
            }
        }

        btnDefineAddress.setOnClickListener{
            saveAddress()
        }

        form_address_layout.setOnClickListener{
            openAddressModal()
        }

        form_address.setOnClickListener{
            openAddressModal()
        }

        setFields()

    }


    /**
     * The request code sent here is what onActivityResult checks before it reads the reply.
     */
    private fun openAddressModal(){
        val intent = Intent(this, AddressActivity::class.java)
        intent.putExtra("type",addressModel.type)
        startActivityForResult(intent,Constants.REQUEST_ADDRESS_CODE)
    }

    /**
     * This only ever shows the nickname row and checks the box; it never hides or unchecks them,
     * so calling it again cannot clear a previous favorite state.
     */
    private fun setFields(){
        form_address.setText(addressModel.place)
        form_number.setText(addressModel.number)
        form_reference.setText(addressModel.reference)

        if(addressModel.favorite == "1"){
            checkbox.isChecked = true
            layout_nickname.visibility = View.VISIBLE
            form_nickname.setText(addressModel.nickname)
        }
    }

    private fun saveAddress(){
        addressModel.number = form_number.text.toString()
        addressModel.reference = form_reference.text.toString()
        // When unchecked, favorite stays "0" from the listener and the old nickname is left in the
        // model untouched.
        if(checkbox.isChecked){
            addressModel.favorite = "1"
            addressModel.nickname = form_nickname.text.toString()
        }

        // Example: place "Main St" and number "42" give "Main St, 42"; an empty number gives "Main
        // St"; a null place gives "" before the number is added.
        addressModel.completeAddress = addressModel.place ?: ""
        addressModel.completeAddress += if(addressModel.number=="") "" else ", "+addressModel.number

        val resultIntent = Intent()
        resultIntent.putExtra("completeAddress",  addressModel.completeAddress )
        resultIntent.putExtra("latitude",  addressModel.lat )
        resultIntent.putExtra("longitude",  addressModel.lng )
        resultIntent.putExtra("type",  addressModel.type )
        resultIntent.putExtra("place",  addressModel.place )
        resultIntent.putExtra("number",  addressModel.number )
        // The result code is Constants.RESULT_ADDRESS_CODE, not RESULT_OK, so the caller must
        // compare against that constant to accept the result.
        setResult(Constants.RESULT_ADDRESS_CODE, resultIntent)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up button finishes without setting a result, so the caller receives no address
            // data.
            android.R.id.home -> {
                this.finish()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    //resultados de ventana emergente
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // All three checks must pass; otherwise the reply is ignored and the form is left as it
        // was.
        if(requestCode==Constants.REQUEST_ADDRESS_CODE && resultCode==Constants.RESULT_ADDRESS_CODE && data != null){
            addressModel.completeAddress = data.getStringExtra("completeAddress")
            // Missing coordinates become 0.0.
            addressModel.lat = data.getDoubleExtra("latitude",0.0)
            addressModel.lng = data.getDoubleExtra("longitude",0.0)

            // The address screens send the number apart ("addressNumber"), and the place is what
            // stands before it, so a city or country after a comma never lands in the number and
            // an address without a number replaces the old place too. A result without it is
            // split at the first comma: "Main St, 42" (or "Main St,42") gives place "Main St" and
            // number "42", reversing how saveAddress builds completeAddress; with more pieces the
            // number keeps the rest, so saveAddress loses none.
            val number: String? = data.getStringExtra("addressNumber")
            if(number != null){
                // Example: "Main St, 42" with number "42" gives place "Main St"; if the suffix
                // does not match, the whole completeAddress becomes the place.
                addressModel.place = addressModel.completeAddress!!.removeSuffix(", $number")
                addressModel.number = number
            }else if(addressModel.completeAddress!!.indexOf(",")>-1){
                val arrayAddress: List<String> = addressModel.completeAddress!!.split(",", limit = 2)
                addressModel.place = arrayAddress[0].trim()
                addressModel.number = arrayAddress[1].trim()
            }

            // Refreshes the text fields from the updated model.
            setFields()
        }
    }

}
