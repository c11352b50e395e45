package net.midemex.adapter

import android.app.Activity

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import net.midemex.R
import net.midemex.fragments.FavoritesFragment
import net.midemex.fragments.HistoricFragment
import net.midemex.model.AddressModel

/**
 * The saved addresses under the search of the address screens: the user's favourites and the
 * recent addresses. Both fragments return a pick for the given address (its type goes back with
 * it).
 */
class AddressTabsAdapter(fm: FragmentManager, address: AddressModel, private val activity: Activity) :
    FragmentPagerAdapter(fm) {

    // Built once, so paging back to a tab does not load it again.
    private val fragments: List<Fragment> = listOf(
        FavoritesFragment.newInstance(address, activity),
        HistoricFragment(address, activity)
    )

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount() = fragments.size

    override fun getPageTitle(position: Int): CharSequence? = when (position) {
        0 -> "Favoritos"
        else -> activity.resources.getString(R.string.historic)
    }
}
