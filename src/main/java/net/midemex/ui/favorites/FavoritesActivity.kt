/*
 * Shows a RecyclerView screen, creates a FavoritesPresenter from the app-wide DataManager,
 * attaches this activity to it, and asks it to load favorites with this activity as the view. The
 * showPopup and type intent extras are read once in onCreate and kept in public fields. The action
 * bar's add item starts AddFavoriteActivity for a result. When that screen returns with the
 * matching request and result codes, the list is reloaded through the same presenter call. The
 * home button closes the screen.
 */
package net.midemex.ui.favorites

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.ui.addFavoriteEdit.AddFavoriteActivity
import net.midemex.util.Constants

class FavoritesActivity : AppCompatActivity(), FavoritesMvpView {
    private lateinit var dataManager: DataManager
    private lateinit var mFavoritesPresenter: FavoritesPresenter<FavoritesMvpView>
    var showPopup = true
    var type = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycleview)
        val recyclerView = findViewById<RecyclerView>(R.id.list_recyclerview)
        // setPadding takes raw pixels, so this inset is not scaled by screen density.
        recyclerView.setPadding(28, 28, 28, 28)
        dataManager = (application as MvpApp).dataManager
        mFavoritesPresenter = FavoritesPresenter(dataManager)
        mFavoritesPresenter.onAttach(this)
        showPopup = intent.getBooleanExtra("showPopup", true)
        // A missing type extra becomes an empty string, so the field stays non-null.
        type = intent.getStringExtra("type") ?: ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        getFavorites()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_add -> {
                openAddFavorito()
                return true
            }
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add_button, menu)
        // Returning true makes the inflated add button appear in the action bar.
        return true
    }

    private fun getFavorites() {
        mFavoritesPresenter.getFavorites(this)
    }

    private fun openAddFavorito() {
        val intent = Intent(this, AddFavoriteActivity::class.java)
        intent.putExtra("type", "new")
        // Request code 4 identifies the "add favorite" screen
        startActivityForResult(intent, Constants.REQUEST_ADDRESS_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reload the list when the add screen returns result code 5
        if (requestCode == Constants.REQUEST_ADDRESS_CODE && resultCode == Constants.RESULT_ADDRESS_CODE) {
            getFavorites()
        }
    }
}
