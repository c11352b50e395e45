/*
 * Profile pager with three tabs built once in init: personal info, then two PersonalPassFragment
 * instances, one for "portal" and one for "aut". fragments and tabNames are filled in the same
 * order, so index i in both lists describes one tab. remove drops the entry from both lists, which
 * keeps them aligned.
 */
package net.midemex.adapter

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import net.midemex.R
import net.midemex.fragments.PersonalInfFragment
import net.midemex.fragments.PersonalPassFragment
import net.midemex.model.PersonalDataModel
import net.midemex.service.UserService

class PerfilTabsAdapter(fm: FragmentManager, activity: Activity, userData: PersonalDataModel, userService: UserService) :
    FragmentPagerAdapter(fm) {
    private val fragments = ArrayList<Fragment>()
    private val tabNames = ArrayList<String>()

    /**
     * Removes the tab at index, the last one by default. Calling this with no tabs throws.
     */
    fun remove(index: Int = count - 1) {
        tabNames.removeAt(index)
        fragments.removeAt(index)
        // This makes the pager read getCount and the titles again after the two lists shrink.
        notifyDataSetChanged()
    }

    /**
     * Property initializers and init blocks run in declaration order, so both lists exist by the
     * time this block fills them.
     */
    init {
        fragments.add(PersonalInfFragment(activity, userData, userService))
        fragments.add(PersonalPassFragment(activity, userData, userService, "portal"))
        fragments.add(PersonalPassFragment(activity, userData, userService, "aut"))

        tabNames.add(activity.resources.getString(R.string.personal_info))
        tabNames.add(activity.resources.getString(R.string.app_password))
        tabNames.add(activity.resources.getString(R.string.aut_password))
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return tabNames[position]
    }
}
