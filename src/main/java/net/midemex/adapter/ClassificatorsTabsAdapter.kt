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

    // The pager keeps each page's fragment under its item id and asks getItemPosition whether a
    // page is still there. Ids by fragment and POSITION_NONE for a removed one let a form added
    // after a removal show at the same position instead of the removed one.
    override fun getItemId(position: Int) = System.identityHashCode(fragments[position]).toLong()

    override fun getItemPosition(`object`: Any) = fragments.indexOf(`object`).let { if (it < 0) POSITION_NONE else it }

    override fun getCount() = fragments.size

    override fun getPageTitle(position: Int) = tabNames[position]
}
