/*
 * Lets the user search and pick a value for one form field. The launching intent says which field,
 * and each query typed into the SearchView goes, after a pause, to SearchAutPresenter, which fills
 * the list and returns the picked item to the caller. The presenter is attached in onCreate before
 * the first search, which runs with an empty query.
 */
package net.midemex.ui.searchAut

import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.widget.SearchView

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_search_aut.*

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager

class SearchAutActivity : AppCompatActivity(), SearchAutMvpView {

    private lateinit var mSearchAutPresenter: SearchAutPresenter<SearchAutMvpView>
    private lateinit var dataManager: DataManager

    private var currentPage = 0
    private var index = 0

    var mHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_aut)

        dataManager = (application as MvpApp).dataManager

        mSearchAutPresenter = SearchAutPresenter(dataManager)
        mSearchAutPresenter.onAttach(this)

        // Both extras locate the field in classificatorsFormService.getArrayFormAut(); without
        // them the first field of the first page is used.
        currentPage = intent.getIntExtra("currentPage", 0)
        index = intent.getIntExtra("index", 0)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        searchView.queryHint = resources.getString(R.string.type_to_search)

        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Search only once typing has paused for 700 ms
                mHandler.removeCallbacksAndMessages(null)
                // Clearing all pending posts first means a burst of keystrokes yields one search,
                // for the text as it stood 700 ms after the last key.
                mHandler.postDelayed(
                        { getSearchAuts(newText) },
                        700
                )
                return false
            }
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })

        getSearchAuts("")

    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // No result is set on this path, so the caller receives no selection.
                finish()
                return true
            }
            else ->
                return super.onOptionsItemSelected(item)
        }
    }

    fun getSearchAuts(searchText: String) {
        mSearchAutPresenter.getSearchAuts(this, searchText, currentPage, index)
    }

}
