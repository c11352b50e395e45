/*
 * Shows the user's saved favorite addresses, fetched from a web service, and turns a choice into
 * an address result for the calling screen. getFavorites stores the activity and shows the loading
 * state, then requestFavoriteList enqueues the request; on success it binds a FavoritesListAdapter
 * whose three lambdas send card, edit and remove taps to clickCard, clickEdit and clickRemove.
 * Every method reads mActivity, so getFavorites must run before any other path. Choosing a
 * favorite stores an AddressModel on the application object and finishes the activity with a
 * result intent, while removal asks for confirmation, calls a delete service and refetches on
 * success.
 */
package net.midemex.ui.favorites

import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.taxidigitaltdpt.R
import net.midemex.MvpApp
import net.midemex.adapter.FavoritesListAdapter
import net.midemex.data.DataManager
import net.midemex.model.AddressModel
import net.midemex.model.FavoritesModel
import net.midemex.model.GenericModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.AddressService
import net.midemex.ui.addFavoriteEdit.AddFavoriteActivity
import net.midemex.ui.base.BasePresenter
import net.midemex.util.Constants
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FavoritesPresenter<V : FavoritesMvpView> : BasePresenter<V>, FavoritesMvpPresenter<V> {

    /**
     * Replaced by getFavorites; dialogs and callbacks act on whichever activity was passed last.
     */
    private var mActivity = FavoritesActivity()
    /**
     * Assigned only when a non-empty list arrives, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listAdapter: FavoritesListAdapter
    val addressService: AddressService = AddressService()

    constructor(dataManager: DataManager) : super(dataManager)

    override fun getFavorites(activity: FavoritesActivity) {
        mActivity = activity

        // The loading indicator is posted to the UI thread, then requestFavoriteList builds and enqueues
        // the request from the background thread.
        doAsync {
            uiThread { Utils.loading(mActivity) }

            requestFavoriteList()
        }
    }

    /**
     * Ends in one of two UI states: loaded with a bound list, or the no-data state for an empty
     * list or a null body.
     */
    private fun requestFavoriteList() {

        // Read on each request rather than cached, so the ids match the current login.
        val dataLogin = (mActivity.application as MvpApp).dataManager.getDataLoginModel()

        val params = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to 6
        )

        val requestEnvelope = GenericModel().listaCorridaFavorito(params)

        RetrofitGenerator.getBaseInterfaceApi().requestWS(requestEnvelope).enqueue(object: Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                Log.e("GET_FAVORITES", t!!.stackTrace.contentDeepToString())
                // As with a null body, the loading indicator gives way to the no-data state.
                Utils.noData(mActivity)
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                if(response!!.body() != null) {
                    val results = response.body()!!.body.favoritesResponse.favoritesResult

                    // With an empty result no adapter is built and listAdapter keeps its earlier
                    // value.
                    if(results.size == 0) {
                        Utils.noData(mActivity)
                        return
                    }

                    val recyclerView = mActivity.findViewById<RecyclerView>(R.id.list_recyclerview)

                    // A new adapter is built on each successful fetch, so a refetch after a delete
                    // replaces the whole list.
                    listAdapter = FavoritesListAdapter(results, mActivity, { clickCard(it) }, { clickEdit(it) }, { clickRemove(it) })

                    recyclerView.layoutManager = LinearLayoutManager(mActivity)
                    recyclerView.adapter = listAdapter

                    Utils.loaded(mActivity)
                } else {
                    Utils.noData(mActivity)
                }
            }
        })

    }

    /**
     * With showPopup set, the user picks whether the favorite becomes the initial or the
     * destination address; otherwise the activity's preset type decides.
     */
    private fun clickCard(favorite: FavoritesModel) {

        if(mActivity.showPopup) {
            Utils.showViewDialog(mActivity, mActivity.resources.getString(net.midemex.R.string.select_address_as), "", null, null, mActivity.resources.getString(net.midemex.R.string.initial_address), mActivity.resources.getString(net.midemex.R.string.destination_address), { setAddress("init", favorite) }, { setAddress("destiny", favorite) })
        } else {
            setAddress(mActivity.type, favorite)
        }
    }

    private fun setAddress(type: String, favorite: FavoritesModel) {

        // The number is appended only when it is not empty; for example "Rua A" with "12" gives
        // "Rua A, 12", and with "" gives "Rua A".
        var completeAddress = favorite.dsLogradouroOrigem

        if(favorite.dsNumeroOrigem != "")
            completeAddress += ", ${favorite.dsNumeroOrigem}"

        val returnIntent = Intent()
        returnIntent.putExtra("completeAddress", completeAddress)
        returnIntent.putExtra("place", favorite.dsLogradouroOrigem)
        returnIntent.putExtra("addressNumber", favorite.dsNumeroOrigem)
        returnIntent.putExtra("latitude", favorite.nrLatitudeOrigem.toDouble())
        returnIntent.putExtra("longitude", favorite.nrLongitudeOrigem.toDouble())
        returnIntent.putExtra("type", type)
        returnIntent.putExtra("source", "F")

        // The same favorite is copied into a fresh AddressModel marked as set, for screens that
        // read the application object instead of the intent.
        val addressModel = addressService.setObjectAddress(favorite, AddressModel(type).apply { isSet = true })

        // Only "init" and "destiny" update the application; any other type still returns the
        // intent but leaves both stored models unchanged.
        if(type == "init") {
            (mActivity.application as MvpApp).initAddressModel = addressModel
        } else if(type == "destiny") {
            (mActivity.application as MvpApp).destinationAddressModel = addressModel
        }

        // setResult comes before finish so the caller receives this intent.
        mActivity.setResult(Constants.RESULT_ADDRESS_CODE, returnIntent)
        mActivity.finish()
    }

    /**
     * Opens the add-favorite screen in edit mode, prefilled with the favorite's fields, and
     * expects a result under REQUEST_ADDRESS_CODE.
     */
    private fun clickEdit(favorite: FavoritesModel) {

        var completeAddress = favorite.dsLogradouroOrigem

        if(favorite.dsNumeroOrigem != "")
            completeAddress += ", ${favorite.dsNumeroOrigem}"

        val intent = Intent(mActivity, AddFavoriteActivity::class.java)
        intent.putExtra("type", "edit")
        // The id is sent as a String, not as its original numeric type.
        intent.putExtra("id", favorite.cdPessoaCorridaFavorito.toString())
        intent.putExtra("place", favorite.dsLogradouroOrigem)
        intent.putExtra("number", favorite.dsNumeroOrigem)
        intent.putExtra("completeAddress", completeAddress)
        intent.putExtra("lat", favorite.nrLatitudeOrigem.toDouble())
        intent.putExtra("lng", favorite.nrLongitudeOrigem.toDouble())
        intent.putExtra("nickname", favorite.dsApelido)
        intent.putExtra("reference", favorite.dsReferenciaOrigem)

        mActivity.startActivityForResult(intent, Constants.REQUEST_ADDRESS_CODE)
    }


    /**
     * The cancel lambda is empty, so declining just closes the dialog.
     */
    private fun clickRemove(favorite: FavoritesModel) {
        Utils.showConfirmDialog(
            mActivity,
            mActivity.resources.getString(net.midemex.R.string.delete_favorite),
            mActivity.resources.getString(net.midemex.R.string.delete_favorite_ask),
            { remove(favorite) },
            { }
        )
    }

    private fun remove(favorite: FavoritesModel) {

        val dataLogin = (mActivity.application as MvpApp).dataManager.getDataLoginModel()

        // Same identifying fields as the list request, plus the id of the favorite to delete.
        val params = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to 6,
            "cdPessoaCorridaFavorito" to favorite.cdPessoaCorridaFavorito
        )

        val requestEnvelope = GenericModel().delPessoaCorridaFavorito(params)

        RetrofitGenerator.getBaseInterfaceApi().requestWS(requestEnvelope).enqueue(object: Callback<GenericResponseEnvelope> {
            // A failed call only logs; no message is shown and the list stays as it was.
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                Log.e("GET_FAVORITES", t!!.stackTrace.contentDeepToString())
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                // A null body is ignored silently, with no toast and no reload.
                if(response!!.body() != null) {
                    val delResult = response.body()!!.body.delFavoriteResponse.delFavoriteResult

                    // Status "0" is treated as a refusal and shows the server's own message; every
                    // other status counts as success.
                    when(delResult.status) {
                        "0" -> Toast.makeText(mActivity, delResult.msg, Toast.LENGTH_SHORT).show()
                        else -> {
                            Toast.makeText(mActivity, mActivity.resources.getString(net.midemex.R.string.delete_favorite_success), Toast.LENGTH_SHORT).show()
                            // Refetches the whole list, showing the loading state again, instead
                            // of removing the row from the adapter.
                            getFavorites(mActivity)
                        }
                    }

                }
            }
        })

    }

}
