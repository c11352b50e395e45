package net.midemex.adapter

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import net.midemex.R
import net.midemex.fragments.GoogleSearchFragment
import net.midemex.fragments.MoreResultsFragment
import net.midemex.fragments.NearFragment
import net.midemex.model.AddressModel

/**
 * Builds the three tab fragments once. The list order must match getPageTitle and the casts in
 * loadTab: 0 is MoreResultsFragment, 1 is NearFragment and 2 is GoogleSearchFragment.
 */
class MoreResultsTabsAdapter(fm: FragmentManager, private val address: AddressModel, private val activity: Activity) : FragmentPagerAdapter(
    fm
) {

    private val fragments: ArrayList<Fragment> = ArrayList()

    // After a configuration change or a restore the FragmentManager already holds the tabs, and
    // the pager shows those, so loadTab must reach them too.
    init {
        fragments.add(fm.fragments.filterIsInstance<MoreResultsFragment>().firstOrNull() ?: MoreResultsFragment(address, activity))
        fragments.add(fm.fragments.filterIsInstance<NearFragment>().firstOrNull() ?: NearFragment(address, "query", activity))
        fragments.add(fm.fragments.filterIsInstance<GoogleSearchFragment>().firstOrNull() ?: GoogleSearchFragment(address, activity))
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> {
                activity.resources.getString(R.string.more_results_title)
            }
            1 -> {
                activity.resources.getString(R.string.locations)
            }
            else -> {
                "Google"
            }
        }
    }

    /**
     * Starts the tab's data load the first time the tab is shown. isLoaded prevents a reload on
     * later visits. Position 0 and unknown positions do nothing.
     */
    fun loadTab(position: Int) {
        when (position) {
            1 -> {
                val frag = fragments[position] as NearFragment
                if (!frag.isLoaded())
                    frag.getNearbyPlaces()
            }
            2 -> {
                val frag = fragments[position] as GoogleSearchFragment
                if (!frag.isLoaded)
                    frag.getPlaces()
            }
        }
    }
}
