/*
 * Builds a two-page pager over share schedules. Page 0 is ShareScheduleFragment and any other
 * position is ShareOthersScheduleFragment, both built with the same activity and data manager.
 * Titles follow the same position order, and getCount fixes the pages at 2.
 */
package net.midemex.adapter

import android.app.Activity

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.fragments.ShareOthersScheduleFragment
import net.midemex.fragments.ShareScheduleFragment

class ShareListAdapter(
    fm: FragmentManager,
    private val mActivity: Activity,
    private val dataManager: DataManager
) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment = when (position) {
        0 -> ShareScheduleFragment(mActivity, dataManager)
        else -> ShareOthersScheduleFragment(mActivity, dataManager)
    }

    override fun getPageTitle(position: Int): CharSequence? =
        when (position) {
            0 -> mActivity.resources.getString(R.string.your_schedules)
            else -> mActivity.resources.getString(R.string.other_schedules)
        }

    override fun getCount() = 2

}
