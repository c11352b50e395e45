/*
 * Shows one tab per form in a view pager. It starts with a form for the logged-in authorized
 * person and adds another tab whenever the search screen returns a person code. Every form load
 * goes through the shared ClassificatorsFormService; its getForms callback registers the service
 * with the application and, on success, appends a fragment. Selecting a tab sets the
 * prev/next/remove button visibility. Tabs can only be removed from the end, which keeps the
 * adapter and the service's form list aligned. Submitting checks the required fields of every form
 * before finishing with the classificators result code.
 */
package net.midemex.ui.classificators

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.tabs.TabLayout

import kotlinx.android.synthetic.main.activity_classificators.*

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.ClassificatorsTabsAdapter
import net.midemex.data.DataManager
import net.midemex.fragments.ClassificatorFormFragment
import net.midemex.service.ClassificatorsFormService
import net.midemex.ui.searchAuthorized.SearchAuthorizedActivity
import net.midemex.util.Constants

class ClassificatorsActivity : AppCompatActivity(), ClassificatorsMvpView {

    val TAG = "TAG_AUT_ACT"
    /**
     * Read from the "canAdd" intent extra, defaulting to true; onCreateOptionsMenu uses it to
     * decide whether the add button is shown.
     */
    var canAdd = true

    private lateinit var dataManager: DataManager
    private lateinit var mClassificatorsPresenter: ClassificatorsPresenter<ClassificatorsMvpView>
    private lateinit var fragmentAdapter: ClassificatorsTabsAdapter
    private lateinit var classificatorsFormService: ClassificatorsFormService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classificators)

        dataManager = (application as MvpApp).dataManager
        mClassificatorsPresenter = ClassificatorsPresenter(dataManager)
        mClassificatorsPresenter.onAttach(this)

        // up button
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // CAN ADD AUTORIZED
        canAdd = intent.getBooleanExtra("canAdd", true)


        // PAGER LOGIC
        fragmentAdapter = ClassificatorsTabsAdapter(supportFragmentManager, this)
        viewpager_classificators.adapter = fragmentAdapter
        // Tabs mirror the pager pages, so a tab position equals the adapter index that the
        // navigation and removal logic rely on.
        tabs_classificators.setupWithViewPager(viewpager_classificators)

        // forms
        classificatorsFormService = ClassificatorsFormService(dataManager, "")
        getInitialForm()

        // tab navigation
        tabs_classificators.addOnTabSelectedListener((object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val position = tab.position
                // Only a change of selection updates the button visibility; reselecting or
                // unselecting a tab changes nothing.
                checkButtonsVisibility(position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        }))

        buttonNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // getTabAt returns null for an index outside the tab range, so the safe call makes
                // a tap past either end do nothing.
                val i = tabs_classificators.selectedTabPosition + 1
                tabs_classificators.getTabAt(i)?.select()
            }
        })

        buttonPrev.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val i = tabs_classificators.selectedTabPosition - 1
                tabs_classificators.getTabAt(i)?.select()
            }
        })


        // remove forms
        btnRemoveTab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                removeForm()
            }
        })

        // call cab
        btnCallCab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                checkRequiredFields()
            }
        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the result code is checked, not the request code; a missing extra yields -1, so no
        // form is added.
        if (resultCode == Constants.RESULT_SEARCH_CODE) {
            if (data != null) {
                val cdPessoaAutorizado = data.getIntExtra("cdPessoaAutorizado", -1)
                if (cdPessoaAutorizado > -1) {
                    addForm(cdPessoaAutorizado)
                }
            }


        }

    }

    /**
     * Example with 3 tabs: at position 2, Prev and Remove are visible and Next is invisible; at
     * position 0, Prev is invisible and Remove is gone, so the first form can never be removed.
     */
    private fun checkButtonsVisibility(position: Int) {
        val qtTabs = fragmentAdapter.count

        // check first element
        buttonPrev.visibility = if (position > 0) View.VISIBLE else View.INVISIBLE

        // check last element
        buttonNext.visibility = if (position < qtTabs - 1) View.VISIBLE else View.INVISIBLE

        // not first index
        btnRemoveTab.visibility = if (position == 0) View.GONE else View.VISIBLE


    }

    private fun getInitialForm() {
        val dataLogin = dataManager.getDataLoginModel()

        val cdPessoaAutorizado: Int = dataLogin.pessoaAutorizado.toInt()

        // The initial form is always created with index 0, matching the first entry in the
        // service's form list.
        classificatorsFormService.getForms(cdPessoaAutorizado, this) {
            (application as MvpApp).setClassificatorsFormService(classificatorsFormService)
            if (it.success) {
                // add inicial form
                fragmentAdapter.add(
                    ClassificatorFormFragment.newInstance(
                        classificatorsFormService, 0, this
                    )
                )
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.menu_add -> {
                openSearch()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    // FORM HELPERS
    private fun addForm(idPessoaAutorizado: Int) {
        // The new fragment's index is the adapter count before adding, so with 2 tabs it gets
        // index 2.
        classificatorsFormService.getForms(idPessoaAutorizado, this) {
            (application as MvpApp).setClassificatorsFormService(classificatorsFormService)
            if (it.success) {
                // add form
                fragmentAdapter.add(
                    ClassificatorFormFragment.newInstance(
                        classificatorsFormService,
                        fragmentAdapter.count, this
                    )
                )

                // go to last one
                val lastIndex = fragmentAdapter.count - 1
                // With the limit equal to the last index, every page stays alive from any
                // position, so no form fragment is destroyed while paging.
                viewpager_classificators.offscreenPageLimit = lastIndex
                tabs_classificators.getTabAt(lastIndex)?.select()
            }
        }

    }

    private fun removeForm() {
        val qtTabs = fragmentAdapter.count

        val currentPos = tabs_classificators.selectedTabPosition

        // Only the last tab may be removed. With 3 tabs, selecting position 1 shows a toast
        // carrying the count; selecting position 2 removes that tab.
        if (currentPos < (qtTabs - 1)) {
            Toast.makeText(
                this,
                resources.getString(R.string.remove_aut_first, qtTabs.toString()),
                Toast.LENGTH_SHORT
            ).show()

        } else {
            // The previous tab is selected first so that the page the adapter drops is no longer
            // the current one.
            val beforePos = currentPos - 1

            // set selected tab pos to the element before removed
            tabs_classificators.getTabAt(beforePos)?.select()

            // remove from the adapter
            fragmentAdapter.remove()

            // remove from the form service
            classificatorsFormService.getArrayFormAut().removeAt(classificatorsFormService.getArrayFormAut().size - 1)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (canAdd) {
            menuInflater.inflate(R.menu.add_button, menu)
        }
        return true
    }


    // CHECK FIELDS
    private fun checkRequiredFields() {
        val list = classificatorsFormService.getArrayFormAut()
        for (innerList in list) {
            for (field in innerList) {
                // A value counts as empty when it is null, blank or the literal text "null". The
                // first such required field shows a toast naming it and stops the check without
                // returning a result.
                if (field.stObrigatorioCorrida == 1 && (field.dsPessoaCampoLista == "" || field.dsPessoaCampoLista == "null" || field.dsPessoaCampoLista == null)) {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.field_any_required, field.dsCampo),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
            }
        }

        setClassificatorFields()
    }

    // return to the caller with the classificators result code
    private fun setClassificatorFields() {
        val resultIntent = Intent()
        // The intent carries no extras, so the result code alone tells the caller the forms are
        // complete.
        setResult(Constants.RESULT_CLASSIFICATORS_CODE, resultIntent)
        finish()
    }

    // SEARCH AUTHORIZED
    private fun openSearch() {
        // The outcome comes back through onActivityResult, which looks for RESULT_SEARCH_CODE.
        startActivityForResult(
            Intent(this, SearchAuthorizedActivity::class.java),
            Constants.REQUEST_SEARCH_CODE
        )
    }
}
