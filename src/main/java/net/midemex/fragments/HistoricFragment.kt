/*
 * Shows the stored address history as a list and hands the tapped entry back to the hosting
 * activity. The selected address comes in through the secondary constructor or, after re-creation,
 * from its JSON in the arguments. onCreate starts a background load that parses each stored JSON
 * string, tags it with the selected address's type, and sorts or reverses the list. The adapter is
 * bound on the UI thread, or rebound in onCreateView when the retained instance gets a new view. A
 * tap stores the address in the application object and finishes the activity with a result intent.
 */
package net.midemex.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import kotlinx.android.synthetic.main.fragment_near.*
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.AddressType
import net.midemex.adapter.ListAdapter
import net.midemex.model.AddressModel
import net.midemex.util.Constants
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class HistoricFragment() : Fragment() {

    /**
     * Its type decides both the list order and which application field a click writes.
     */
    private var selectedAddress: AddressModel? = null
    private lateinit var activity: Activity
    lateinit var listAdapter: ListAdapter
    /**
     * Filled only by the background load; clickAddress indexes it by adapter position, so its
     * order must stay the one the adapter shows.
     */
    private val myList: MutableList<AddressModel> = mutableListOf()
    private lateinit var mView: View

    companion object {
        fun newInstance(activity: Activity): HistoricFragment {
            // With a null address, the type is null, so the list is reversed rather than sorted
            // and a click sets no application field.
            return HistoricFragment(null, activity)
        }
    }

    // The FragmentManager re-creates a fragment with no arguments to its constructor, so the
    // address also goes in the arguments, and the activity is taken at each attach.
    constructor(selectedAddress: AddressModel?, activity: Activity) : this() {
        this.selectedAddress = selectedAddress
        arguments = Bundle().apply { putString("selectedAddress", selectedAddress?.toJson()) }
    }

    // A retained fragment meets a new activity after a configuration change.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = requireActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Decodes only when the constructor did not set the field, as when the system re-created
        // the fragment through the no-argument constructor.
        if (selectedAddress == null) selectedAddress = Gson().fromJson(arguments?.getString("selectedAddress"), AddressModel::class.java)
        // Keeps myList and listAdapter across configuration changes, so onCreate does not run
        // again and the history is loaded once per instance.
        retainInstance = true
        getHistoric()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_near, container, false)
        // A retained instance keeps its list, and the view made after a configuration change
        // shows it again.
        if (::listAdapter.isInitialized) {
            mView.findViewById<RecyclerView>(R.id.list_near).layoutManager = LinearLayoutManager(activity)
            mView.findViewById<RecyclerView>(R.id.list_near).adapter = listAdapter
        }
        return mView
    }

    private fun getHistoric() {
        doAsync {
            // Runs off the main thread; each element is the JSON text of one past address.
            val historic = (activity.application as MvpApp).dataManager.getHistoricAddress()

            val gson = Gson()
            for (json in historic) {
                val addressModel = gson.fromJson(json, AddressModel::class.java)

                addressModel.type = selectedAddress?.type
                addressModel.addressType = AddressType.HISTORIC
                addressModel.isSet = true
                // Distance is computed only for "init", the only case that sorts by it.
                if (selectedAddress?.type == "init")
                    addressModel.calcDistance(selectedAddress?.lat!!, selectedAddress?.lng!!)

                myList.add(addressModel)
            }
            if (myList.isNotEmpty()) {
                // Origin selection: nearest first; otherwise most recent first
                if (selectedAddress?.type == "init") {
                    // Example: distances 3, 1, 2 show as 1, 2, 3.
                    myList.sortBy { it.distance }
                } else {
                    // Example: stored A, B, C show as C, B, A.
                    myList.reverse()
                }
                // Set on the background thread, so a view created before this line leaves the list
                // empty until the uiThread block below binds it.
                listAdapter =
                    ListAdapter(
                        myList
                    ) { _, position ->
                        clickAddress(position)
                    }

                uiThread {
                    // The user may have left the screen before the list was built.
                    if (view == null) return@uiThread
                    (list_near as RecyclerView).layoutManager =
                        LinearLayoutManager(activity)
                    list_near.adapter = listAdapter
                    list_near.addItemDecoration(
                        DividerItemDecoration(
                            list_near.context, DividerItemDecoration.VERTICAL
                        )
                    )
                    Utils.loaded(mView)
                }
            } else
                uiThread {
                    Utils.noData(mView)
                }
        }
    }

    fun clickAddress(position: Int) {
        // The adapter reports positions over this same list, so the index matches the tapped row.
        val addressModel = myList[position]

        val intent: Intent = Intent()
        intent.putExtra("completeAddress", addressModel.completeAddress)
        intent.putExtra("latitude", addressModel.lat!!)
        intent.putExtra("longitude", addressModel.lng!!)
        intent.putExtra("type", selectedAddress?.type)
        intent.putExtra("source", "H")

        // Other types leave the application object unchanged; only the intent carries the pick.
        when (selectedAddress?.type) {
            "init" -> (activity.application as MvpApp).initAddressModel = addressModel
            "destiny" -> (activity.application as MvpApp).destinationAddressModel = addressModel
        }

        // The caller reads the pick from the result code and the extras set above.
        activity.setResult(Constants.RESULT_ADDRESS_CODE, intent)
        activity.finish()
    }

}
