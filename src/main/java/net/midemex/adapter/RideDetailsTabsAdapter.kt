/*
 * Builds a two-page pager for one ride. Page 0 is its detail view, which also gets the rating
 * flag, and any other position is its history. Titles follow the same position order as getItem,
 * and getCount fixes the pages at 2.
 */
package net.midemex.adapter

import android.app.Activity

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import net.midemex.R
import net.midemex.fragments.RideDetailsFragment
import net.midemex.fragments.RideHistoricFragment
import net.midemex.model.RidesModel

class RideDetailsTabsAdapter(
    fm: FragmentManager,
    private val ride: RidesModel,
    private val canRating: Boolean,
    private val activity: Activity
) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment = when (position) {
        0 -> RideDetailsFragment(ride, activity, canRating)
        else -> RideHistoricFragment(ride, activity)
    }

    override fun getPageTitle(position: Int): CharSequence? =
        when (position) {
            0 -> activity.resources.getString(R.string.ride)
            else -> activity.resources.getString(R.string.historic)
        }

    override fun getCount() = 2

}
