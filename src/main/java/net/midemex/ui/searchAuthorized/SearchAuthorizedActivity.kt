/*
 * Shows a search box over a list of authorized entries and hands all searching to the presenter.
 * onCreate builds the presenter from the application's DataManager, attaches this view and reads
 * currentPage and index from the launching intent. It then runs an empty-text search at once, so
 * the list fills before any typing. Each text change cancels any pending search and schedules a
 * new one 700 ms later. The up button only closes the screen, without setting a result.
 */
package net.midemex.ui.searchAuthorized

import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.widget.SearchView
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_search_authorized.*
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager

class SearchAuthorizedActivity : AppCompatActivity(), SearchAuthorizedMvpView {
    private lateinit var mSearchAuthorizedPresenter: SearchAuthorizedPresenter<SearchAuthorizedMvpView>
    /**
     * Both come from the launching intent, default 0, and are passed unchanged to every presenter
     * search.
     */
    private var currentPage: Int = 0
    private var index: Int = 0
    /**
     * Holds at most one pending delayed search, because every text change clears all its callbacks
     * first.
     */
    var mHandler = Handler()
    private lateinit var dataManager: DataManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_authorized)

        dataManager = (application as MvpApp).dataManager

        mSearchAuthorizedPresenter = SearchAuthorizedPresenter(dataManager)
        mSearchAuthorizedPresenter.onAttach(this)

        currentPage = intent.getIntExtra("currentPage", 0)
        index = intent.getIntExtra("index", 0)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        searchView.queryHint = this.resources.getString(R.string.type_to_search)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Debounce typing: only search once input pauses
                mHandler.removeCallbacksAndMessages(null)
                mHandler.postDelayed({ getSearchAuthorizeds(newText) }, 700)
                // Returning false leaves the default handling of the change to the SearchView.
                return false
            }

            // Submitting adds nothing: searches only come from the debounced text change.
            override fun onQueryTextSubmit(query: String): Boolean { return false }

        })

        // The empty text searches immediately, without the 700 ms delay.
        getSearchAuthorizeds("")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    fun getSearchAuthorizeds(searchText: String) {
        mSearchAuthorizedPresenter.getSearchAuthorizeds(this, searchText, currentPage, index)
    }

}
