/*
 * A two-tab pager of NetworkFragment: position 0 uses the "near" mode and any other position uses
 * "all". Titles follow the same split, and getCount fixes the pager at two tabs.
 */
package net.midemex.adapter

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import net.midemex.R
import net.midemex.fragments.NetworkFragment

class NetworkTabsAdapter(fm: FragmentManager, private val activity: Activity) : FragmentPagerAdapter(
    fm
) {
    /**
     * This builds a new fragment on each call. FragmentPagerAdapter calls getItem only when its
     * FragmentManager holds no fragment for that position yet.
     */
    override fun getItem(position: Int): Fragment {
        return when(position) {
            0 -> {
                NetworkFragment(activity, "near")
            }
            else -> {
                NetworkFragment(activity, "all")
            }
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> {
                activity.resources.getString(R.string.near_you)
            }
            else -> {
                activity.resources.getString(R.string.all)
            }
        }
    }

    override fun getCount(): Int {
        return 2
    }
}
