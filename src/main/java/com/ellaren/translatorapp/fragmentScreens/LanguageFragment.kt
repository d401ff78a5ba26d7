/*
 * Lists the translation models already downloaded on the device, showing each as an English
 * language name in a RecyclerView. The view is inflated once and kept, and onInit runs only on the
 * first onViewCreated for that root, so the adapter and its two parallel lists are built once. The
 * lists start empty, are filled when the model query succeeds, and the adapter is then told to
 * redraw.
 */
package com.ellaren.translatorapp.fragmentScreens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.ellaren.translatorapp.R
import com.ellaren.translatorapp.adapters.AdapterLanguages
import com.ellaren.translatorapp.databinding.FragmentLanguageBinding
import com.ellaren.translatorapp.utils.BaseFragment
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import java.util.Locale

class LanguageFragment : BaseFragment<FragmentLanguageBinding>() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return getPersistentView(inflater, container, R.layout.fragment_language)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // On a return visit the kept root already holds the adapter, so running onInit again would
        // start a second query and duplicate every entry.
        if (!hasInitializedRootView) {
            hasInitializedRootView = true
            onInit()
        }
    }

    private fun onInit() {
        val modelManager = RemoteModelManager.getInstance()
        // Display names and codes at the same index, filled once the downloaded models are known.
        val languagesList = ArrayList<String>()
        val languagesCode = ArrayList<String>()
        val adapterLanguages =
            AdapterLanguages(requireContext(), modelManager, languagesList, languagesCode)
        binding.recyclerLanguage.adapter = adapterLanguages
        binding.recyclerLanguage.layoutManager = LinearLayoutManager(requireContext())

        modelManager.getDownloadedModels(TranslateRemoteModel::class.java)
            .addOnSuccessListener { models ->
                for (model in models) {
                    // Locale("fr").getDisplayLanguage(Locale.US) gives "French", and "fr" goes
                    // into languagesCode at the same index.
                    languagesList.add(Locale(model.language).getDisplayLanguage(Locale.US))
                    languagesCode.add(model.language)
                }
                // The whole data set changed from empty, so the full list is refreshed.
                adapterLanguages.notifyDataSetChanged()
            }
    }
}
