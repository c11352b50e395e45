/*
 * Loads the category list through the generic web-service call and shows it in the category
 * RecyclerView. Run as an Anko async task, it hides the list and shows the spinner on the UI
 * thread, then enqueues the request. A reply fills the caller's shared categoryList reference,
 * builds the presenter's adapter on first use, restores the last selected position and sets the
 * attendance service's hasCategories flag. An empty list hides the RecyclerView and calls
 * activity.getRouteValue() instead.
 */
package net.midemex.ui.main

import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.Category
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class GetCategoriesAsync(private val presenter: MainPresenter<*>,
									private val model: RequestGenericEnvelope,
									private val activity: MainActivity,
									private val categoryList: Ref.ObjectRef<ArrayList<Category>>,
									private val dataManager: DataManager) :
	(AnkoAsyncContext<MainPresenter<*>>) -> Unit {

	override fun invoke(asyncContext: AnkoAsyncContext<MainPresenter<*>>) {
		val call = RetrofitGenerator.getBaseInterfaceApi().requestWS(model)
		val pbLoading = activity.findViewById<ProgressBar>(R.id.progress_bar)
		val rvCategories = activity.findViewById<RecyclerView>(R.id.listCategory)

		asyncContext.uiThread {
			rvCategories.visibility = View.INVISIBLE
			pbLoading.visibility = View.VISIBLE
		}

		call.enqueue(object : Callback<GenericResponseEnvelope> {
			override fun onResponse(call: Call<GenericResponseEnvelope>?,
										response: Response<GenericResponseEnvelope>?) {
				if (response!!.body() != null) {

					// The spinner hides when a body arrives; a null body (an error status) hides it
					// below and says the categories could not be listed.
					asyncContext.uiThread { pbLoading.visibility = View.GONE }

					val service = (activity.application as MvpApp).getAttendanceService()

					// The list is kept in the Ref so the caller that passed it can read it later;
					// each !! throws NullPointerException if that level of the envelope is
					// missing.
					categoryList.element = response.body()!!.body!!.categoryResponse!!.getAtendimentoCategoriaResult!!
					if (categoryList.element.size > 0) {
						asyncContext.uiThread { rvCategories.visibility = View.VISIBLE }

						// The adapter is built once, sized by the first list; later loads reuse it
						// and scroll back to the top before updateData swaps the items.
						if (!presenter.recyclerIsSet) {
							presenter.setupCategoryAdapter(activity, dataManager, categoryList.element.size)
						} else {
							rvCategories.smoothScrollToPosition(0)
						}

						presenter.categoryAdapter.updateData(categoryList.element)

						// A value of -1 means no category was picked yet, so the first one is
						// selected; otherwise the earlier pick is restored before
						// setCategorySelected runs.
						if (presenter.lastCategoryPos == -1) {
							presenter.categoryAdapter.setSelectedItem(0)
						} else {
							presenter.categoryAdapter.setSelectedItem(presenter.lastCategoryPos)
						}

						service.hasCategories = true
						presenter.setCategorySelected(activity)
					} else {
						service.hasCategories = false
						asyncContext.uiThread { rvCategories.visibility = View.GONE }
						activity.getRouteValue()
					}
				} else {
					asyncContext.uiThread { pbLoading.visibility = View.GONE }
					Toast.makeText(activity, "Erro ao listar as categorias", Toast.LENGTH_SHORT).show()
				}
			}

			// A network failure only hides the spinner and logs the stack trace; the list stays
			// INVISIBLE and no message is shown.
			override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
				pbLoading.visibility = View.GONE
				Log.e("GET_CATEGORIES", t!!.stackTrace.contentDeepToString())
			}
		})

	}

}
