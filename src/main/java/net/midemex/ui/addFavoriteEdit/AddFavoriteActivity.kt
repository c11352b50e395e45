/*
 * Creates or edits a saved favorite address. It fills one AddressModel from the launching intent
 * or from an address-picker result, shows it in the form and posts it to the web service. onCreate
 * ends with setFields to show the model. Tapping the address field opens AddressActivity, and its
 * result in onActivityResult rewrites place, number and coordinates, then refreshes the form. The
 * save button or the Enter key runs saveAddress, then checkFields, then addFavorite, so the model
 * takes the typed values before validation. The request goes out only when the address and
 * nickname fields are non-empty.
 */
package net.midemex.ui.addFavoriteEdit

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.AddressModel
import net.midemex.model.GenericModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.address.AddressActivity
import net.midemex.util.Constants
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddFavoriteActivity : AppCompatActivity(), AddFavoriteMvpView {
    private lateinit var dataManager: DataManager
    private lateinit var mAddFavoritePresenter: AddFavoritePresenter<AddFavoriteMvpView>
    /**
     * Stays empty for a new favorite, so the request's cdPessoaCorridaFavorito is an empty string;
     * on edit it holds the "id" extra.
     */
    var idFavorite: String = ""
    /**
     * One model shared by every step: the intent, the picker result and the form all write into
     * it, and addFavorite reads from it.
     */
    private lateinit var addressModel: AddressModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_edit)
        dataManager = (application as MvpApp).dataManager
        mAddFavoritePresenter = AddFavoritePresenter(dataManager)
        mAddFavoritePresenter.onAttach(this)

        val type = intent.getStringExtra("type")
        // The "favorite" type is passed on to AddressActivity by openAddressModal.
        addressModel = AddressModel("favorite")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        val checkboxSaveFavorite = findViewById<CheckBox>(R.id.checkbox)
        val layoutNickname = findViewById<TextInputLayout>(R.id.layout_nickname)
        checkboxSaveFavorite.visibility = View.GONE
        layoutNickname.visibility = View.VISIBLE

        // Only the exact string "new" takes this path; any other value, or a missing "type" extra,
        // is treated as an edit.
        if (type == "new") {
            val buttonSave = findViewById<Button>(R.id.btnDefineAddress)
            buttonSave.text = resources.getString(R.string.add)


        }
        else {
            val buttonSave = findViewById<Button>(R.id.btnDefineAddress)
            buttonSave.text = resources.getString(R.string.edit)

            // Edit mode requires an "id" extra, because `!!` throws if it is missing; absent
            // "lat"/"lng" extras fall back to 0.0.
            idFavorite = intent.getStringExtra("id")!!
            with (addressModel) {
                place = intent.getStringExtra("place")
                number = intent.getStringExtra("number")
                completeAddress = intent.getStringExtra("completeAddress")
                lat = intent.getDoubleExtra("lat", 0.0)
                lng = intent.getDoubleExtra("lng", 0.0)
                nickname = intent.getStringExtra("nickname")
                reference = intent.getStringExtra("reference")
            }
        }

        findViewById<Button>(R.id.btnDefineAddress).setOnClickListener {
            saveAddress()
        }

        findViewById<TextInputLayout>(R.id.form_address_layout).setOnClickListener {
            openAddressModal()
        }
        findViewById<TextInputEditText>(R.id.form_address).setOnClickListener {
            openAddressModal()
        }
        // Enter saves only on key-up and consumes that event; key-down and every other key return
        // false, so the field handles them normally.
        findViewById<TextInputEditText>(R.id.form_nickname).setOnKeyListener { view, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (keyEvent.action == KeyEvent.ACTION_UP) {
                    saveAddress()
                    return@setOnKeyListener true

                }
            }
            return@setOnKeyListener false
        }

        // Runs after the edit branch so the form shows the values copied from the intent.
        setFields()
    }

    private fun openAddressModal() {
        val intent = Intent(this, AddressActivity::class.java)
        intent.putExtra("type", addressModel.type)
        // request code 4: address picker, handled in onActivityResult
        startActivityForResult(intent, Constants.REQUEST_ADDRESS_CODE)

    }


    /**
     * Copies place, number, reference and nickname from the model into the form; the work sits
     * inside uiThread, so the views are set on the main thread.
     */
    private fun setFields() {
        doAsync {
            uiThread {
                findViewById<TextInputEditText>(R.id.form_address).setText(addressModel.place)
                findViewById<TextInputEditText>(R.id.form_number).setText(addressModel.number)
                findViewById<TextInputEditText>(R.id.form_reference).setText(addressModel.reference)
                findViewById<TextInputEditText>(R.id.form_nickname).setText(addressModel.nickname)

            }
        }

    }


    private fun saveAddress() {

        // Place is not read back from the form: it changes only through the intent or the picker
        // result.
        addressModel.number = findViewById<TextInputEditText>(R.id.form_number).text.toString()
        addressModel.reference = findViewById<TextInputEditText>(R.id.form_reference).text.toString()
        addressModel.nickname = findViewById<TextInputEditText>(R.id.form_nickname).text.toString()
        // Example: place "Rua A" with number "12" gives "Rua A, 12"; an empty number gives just
        // "Rua A".
        addressModel.completeAddress = addressModel.place + if (addressModel.number != "") ", ${addressModel.number}" else ""


        checkFields()
    }

    private fun checkFields() {
        val fieldPlace = findViewById<TextInputEditText>(R.id.form_address)
        // Checks stop at the first empty field, which gets the error and blocks the request;
        // saveAddress has already updated the model either way.
        if (fieldPlace.text.toString().length == 0) {
            fieldPlace.error = getString(R.string.field_required)
            return
        }

        val fieldNickname = findViewById<TextInputEditText>(R.id.form_nickname)
        if (fieldNickname.text.toString().length == 0) {
            fieldNickname.error = getString(R.string.field_required)
            return
        }
        addFavorite()
    }

    private fun addFavorite() {
        val dataLogin = dataManager.getDataLoginModel()
        // Origin fields carry the favorite; the phone, passenger, destination, payment and
        // destination-zip keys are sent as empty strings.
        val params = mapOf(
                "cdPessoaUsuario" to dataLogin.id,
                "dsUsuario" to dataLogin.email,
                "cdTipoOrigem" to 6,
                "cdPessoaCorridaFavorito" to idFavorite,
                "nrLatitudeOrigem" to addressModel.lat,
                "nrLongitudeOrigem" to addressModel.lng,
                "dsLogradouroOrigem" to addressModel.place ,
                "dsNumeroOrigem" to addressModel.number,
                "nrCepOrigem" to addressModel.zipCode,
                "dsReferenciaOrigem" to addressModel.reference,
                "dsApelido" to addressModel.nickname,
                "cdPaisTelefone" to "",
                "nrTelefone" to "",
                "dsNomePassageiro" to "",
                "dsLogradouroDestino" to "",
                "cdFormaPagamento" to "",
                "nrCepDestino" to ""
        )


        val request = GenericModel().salvarPessoaCorridaFavorito(params)
        val genericApiCall = RetrofitGenerator.getBaseInterfaceApi().requestWS(request)

        // enqueue runs the call off the main thread, and Retrofit on Android delivers these
        // callbacks on the main thread, so the toasts and finish() can touch the UI directly.
        genericApiCall.enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                // A null body leaves the screen open with no message.
                if (response!!.body() != null) {
                    val result = response.body()!!.body.saveFavoriteResponse.saveFavoriteResult
                    // Status "0" shows the server's message and keeps the screen open so the user
                    // can try again; any other status counts as success.
                    if (result.status == "0") {
                        Toast.makeText(this@AddFavoriteActivity, result.msg, Toast.LENGTH_SHORT).show()
                        return
                    }
                    Toast.makeText(this@AddFavoriteActivity, resources.getString(R.string.favorite_success), Toast.LENGTH_SHORT).show()
                    val returnIntent = Intent()
                    // The caller gets RESULT_ADDRESS_CODE only here; leaving through the Up button
                    // returns without a result.
                    setResult(Constants.RESULT_ADDRESS_CODE, returnIntent)

                    finish()
                }
            }

            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                // Failures are only logged; the user sees nothing and the screen stays open.
                Log.e("GET_FAVORITES", t!!.stackTrace.contentDeepToString())

            }


        })
    }



    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Log.d("TAG_FAV", "$requestCode $resultCode")
        // resultCode is not checked, so any return from the picker that carries data overwrites
        // the model's address fields.
        if (requestCode == Constants.REQUEST_ADDRESS_CODE && data != null) {


            addressModel.completeAddress = data.getStringExtra("completeAddress")
            addressModel.lat = data.getDoubleExtra("latitude", 0.0)
            addressModel.lng = data.getDoubleExtra("longitude", 0.0)
            // The address screens send the number apart ("addressNumber"), and the place is what
            // stands before it: "Rua A, Centro" without a number keeps "Centro" out of the number.
            // Without it, "Rua A, 12" (or "Rua A,12") gives place "Rua A" and number "12"; with
            // "Rua A, 12, Centro", the number keeps "12, Centro", so saveAddress loses no piece.
            if (addressModel.completeAddress.indexOf(",") > -1) {
                val addressArray = addressModel.completeAddress.split(",", limit = 2)
                val number: String? = data.getStringExtra("addressNumber")
                // With "Rua A, 12" and number "12", the suffix ", 12" is removed, leaving "Rua A";
                // if completeAddress does not end with ", <number>", place keeps the whole string.
                addressModel.place = if (number != null) addressModel.completeAddress.removeSuffix(", $number") else addressArray[0].trim()
                addressModel.number  = number ?: addressArray[1].trim()
            }
            else {
                // With no comma, place and number come straight from the picker's "place" and
                // "addressNumber" extras.
                addressModel.place = data.getStringExtra("place")
                addressModel.number = data.getStringExtra("addressNumber")
            }
            // Reference and nickname are also rewritten from the model, so text typed there but
            // not yet saved is replaced.
            setFields()


        }

    }


}
