package net.midemex.adapter

import android.app.Activity

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import net.midemex.fragments.ClassificatorFormFragment

/**
 * Pager of ClassificatorFormFragment tabs. Titles are kept in step with fragments, so both lists
 * always have the same size.
 */
class ClassificatorsTabsAdapter(fm: FragmentManager, private val activity: Activity) :
        FragmentPagerAdapter(fm) {
    private val tabNames: ArrayList<String> = ArrayList()
    private val fragments: ArrayList<ClassificatorFormFragment> = ArrayList()

    fun add(fragment: ClassificatorFormFragment) {
        // The title is numbered from the size before adding, so the first tab is "1º Aut.".
        tabNames.add("${fragments.size + 1}º Aut.")
        fragments.add(fragment)
        notifyDataSetChanged()
    }

    fun remove() {
        // Both removals use the same index because count follows fragments only. With no tabs,
        // removeAt(-1) throws.
        tabNames.removeAt(count - 1)
        fragments.removeAt(count - 1)
        notifyDataSetChanged()
    }

    override fun getItem(position: Int) = fragments[position]

    override fun getCount() = fragments.size

    override fun getPageTitle(position: Int) = tabNames[position]
}
