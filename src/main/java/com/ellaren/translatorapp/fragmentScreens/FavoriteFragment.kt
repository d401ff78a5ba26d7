/*
 * Shows the stored favorites in a vertical list and offers a confirmation dialog that removes all
 * of them. The view model is built by a factory that receives the application's
 * repositoryAppScope. onViewCreated runs onInit only while the base class flag is unset; onInit
 * attaches a FavoriteAdapter and observes getAllFavVM, so each emitted list is submitted and
 * scrolled to its last row. dialogClearAll builds a new dialog on every call, and its confirm
 * button calls deleteAllFavVM.
 */
package com.ellaren.translatorapp.fragmentScreens

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.ellaren.translatorapp.R
import com.ellaren.translatorapp.TranslatorApp
import com.ellaren.translatorapp.adapters.FavoriteAdapter
import com.ellaren.translatorapp.databinding.DialogClearDataBinding
import com.ellaren.translatorapp.databinding.FragmentFavoriteBinding
import com.ellaren.translatorapp.utils.BaseFragment
import com.ellaren.translatorapp.viewmodels.TranslatorAppViewModel
import com.ellaren.translatorapp.viewmodels.TranslatorAppViewModelFactory

class FavoriteFragment : BaseFragment<FragmentFavoriteBinding>() {



    /**
     * The factory lambda runs on first access, so by then the fragment must be attached to an
     * activity whose application is a TranslatorApp; otherwise requireActivity or the cast throws.
     */
    private val translatorAppViewModel by viewModels<TranslatorAppViewModel> {
        val app = (requireActivity().application as TranslatorApp)
        TranslatorAppViewModelFactory(app.repositoryAppScope)
    }
    private lateinit var clearBuilder: AlertDialog.Builder
    /**
     * Reassigned on each dialogClearAll call; the button handlers read this field when clicked, so
     * they act on the most recently built dialog.
     */
    private lateinit var clearDialog: AlertDialog
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return getPersistentView(inflater, container, R.layout.fragment_favorite)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setting the flag before onInit means a later onViewCreated, with the flag still true,
        // does not add a second adapter and observer.
        if (!hasInitializedRootView) {
            hasInitializedRootView = true
            onInit()
        }
    }


    private fun onInit() {

        val favoriteAdapter = FavoriteAdapter(requireContext(), translatorAppViewModel)
        binding.recyclerFavorite.adapter = favoriteAdapter
        binding.recyclerFavorite.layoutManager = LinearLayoutManager(requireContext())

        // The fragment itself is the lifecycle owner here, and null results are skipped.
        translatorAppViewModel.getAllFavVM.observe(this) { result ->
            result?.let {
                favoriteAdapter.submitList(it)
                // Targets the last row: with 5 favorites, itemCount is 5 and the position passed
                // is 4.
                binding.recyclerFavorite.scrollToPosition(favoriteAdapter.itemCount - 1)
            }
        }

    }

   fun dialogClearAll() {
       clearBuilder = AlertDialog.Builder(requireActivity())
        val bindingClear = DataBindingUtil.inflate<DialogClearDataBinding>(
            LayoutInflater.from(context), R.layout.dialog_clear_data, null, false
        )
        clearBuilder.setView(bindingClear.root)

        clearDialog = clearBuilder.create()
        // With cancel turned off, a back press or an outside tap leaves the dialog open, so only
        // the two buttons close it.
        clearDialog.setCancelable(false)
        // Clears the default window background so only the inflated layout is drawn.
        clearDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        bindingClear.btnNoDownDialog.setOnClickListener {

            bindingClear.btnNoDownDialog.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.btn_effect
                )
            )
            if (clearDialog.isShowing) {
                clearDialog.dismiss()
            }

        }
        bindingClear.btnYesDownDialog.setOnClickListener {

            bindingClear.btnYesDownDialog.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.btn_effect
                )
            )

            // The delete request is issued before the dialog is dismissed.
            translatorAppViewModel.deleteAllFavVM()

            if (clearDialog.isShowing) {
                clearDialog.dismiss()
            }
        }

        clearDialog.show()

    }


}
