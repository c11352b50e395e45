/*
 * Loads the user's authorizations page by page into a RecyclerView and applies the entry the user
 * taps. getAuthorizations binds to the activity's list and installs a scroll listener and an
 * adapter over the shared myList. It then fetches the first page. Every response, first or
 * scrolled, goes through setAuthorizations, which advances the offset and appends rows. It sets
 * isLastPage once a page comes back empty or the call fails. The scroll listener reads isLoading
 * and isLastPage to decide whether to request more.
 */
package net.midemex.ui.authorization

import android.app.Activity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.taxidigitaltdpt.R
import net.midemex.adapter.AuthorizationListAdapter
import net.midemex.components.PaginationScrollListener
import net.midemex.data.DataManager
import net.midemex.model.AutorizationsModel
import net.midemex.model.ReturnModel
import net.midemex.service.ConfigService
import net.midemex.service.UserService
import net.midemex.ui.base.BasePresenter
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class AuthorizationPresenter<V : AuthorizationMvpView>(dataManager: DataManager, configService : ConfigService) :
    BasePresenter<V>(dataManager), AuthorizationMvpPresenter<V> {

    private lateinit var mRecyclerView: RecyclerView
    lateinit var listAdapter: AuthorizationListAdapter
    private val userService = UserService(dataManager, configService)

    var initial: Int = 0
    private val myList: MutableList<AutorizationsModel> = mutableListOf()

    /**
     * getAuthorizations replaces this with the real activity, and that must happen before
     * setAuthorizations uses it.
     */
    internal var mActivity: Activity = AuthorizationActivity()
    var pagination: Int = 10
    var isLastPage = false
    var isLoading = false

    val linearLayout = LinearLayoutManager(mActivity)

    // Caso seja true sera exibida uma mensagem de "Nenhum dado encontrado"
    var firstLoading = true


    /**
     * Each call adds another scroll listener to the same RecyclerView, so call it once per screen.
     */
    override fun getAuthorizations(activity: Activity) {

        mActivity = activity
        mRecyclerView = mActivity.findViewById(R.id.list_recyclerview)
        val linearLayoutManager = LinearLayoutManager(mActivity)

        val dataLogin = dataManager.getDataLoginModel()

        mRecyclerView.addOnScrollListener(object : PaginationScrollListener(linearLayoutManager) {

            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

            override fun loadMoreItems() {
                // isLoading is set first, so the listener requests no further page while this
                // request runs; setAuthorizations clears it.
                isLoading = true
                userService.getAuthorizations(
                    initial,
                    dataLogin,
                    false

                ) { setAuthorizations(it) }
            }
        })

        listAdapter = AuthorizationListAdapter(myList) {
            clickAuth(it)
        }

        mRecyclerView.layoutManager = linearLayoutManager
        mRecyclerView.adapter = listAdapter

        doAsync {
            // The spinner is shown on the UI thread. The first request uses initial, which is 0 on
            // a fresh presenter.
            uiThread {
                Utils.loading(mActivity)
            }

            userService.getAuthorizations(
                initial,
                dataLogin,
                false

            ) { setAuthorizations(it) }
        }
    }

    internal fun setAuthorizations(returned: ReturnModel) {
        isLoading = false

        if (returned.success) {
            if (returned.dataList.size > 0) {
                // With pagination at 10, the offset runs 0, 11, 22 across non-empty pages.
                initial += pagination + 1

                val list = mutableListOf<AutorizationsModel>()
                for (o in returned.dataList) {
                    // Every entry must be an AutorizationsModel, or the cast throws
                    // ClassCastException.
                    list.add(o as AutorizationsModel)
                }

                listAdapter.addData(list)
                Utils.loaded(mActivity)
                firstLoading = false

                return
            } else {
                // An empty page ends paging; a failed response does the same below.
                isLastPage = true
            }
        } else {
            isLoading = false
            isLastPage = true
        }

        // The no-data view appears only if no page has ever arrived, so an empty later page leaves
        // the existing rows shown.
        if (firstLoading) {

            Utils.noData(mActivity)
        }
    }

    private fun clickAuth(authorization: AutorizationsModel) {
        // This uses the single-argument changeAuthorization, unlike the remove button in the
        // activity. After the call the view is told to close.
        userService.changeAuthorization(authorization)
        mvpView!!.closeAuth("")
    }
}
