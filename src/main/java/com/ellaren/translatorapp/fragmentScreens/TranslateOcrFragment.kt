/*
 * Shows text handed to the fragment under the "text" argument, guesses its language with ML Kit
 * language identification, and translates it between the languages picked in two spinners. Both
 * spinner lists and languageIds are built in the same order, so a spinner position is also an
 * index into languageIds. A translate press builds a new Translator and checks which models are
 * already downloaded. It then either translates at once or asks to download first; a successful
 * translation is written to history. initSpinner must run before initViews and identifyLanguage,
 * because both read the spinner adapters or languageIds that it sets up.
 */
package com.ellaren.translatorapp.fragmentScreens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.viewModels
import com.ellaren.translatorapp.R
import com.ellaren.translatorapp.TranslatorApp
import com.ellaren.translatorapp.databinding.DialogDownloadLanguageBinding
import com.ellaren.translatorapp.databinding.FragmentTranslateOcrBinding
import com.ellaren.translatorapp.datamodel.FavoriteModel
import com.ellaren.translatorapp.datamodel.HistoryModel
import com.ellaren.translatorapp.utils.BaseFragment
import com.ellaren.translatorapp.utils.SharedPreferences
import com.ellaren.translatorapp.viewmodels.TranslatorAppViewModel
import com.ellaren.translatorapp.viewmodels.TranslatorAppViewModelFactory
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import java.util.Locale

class TranslateOcrFragment : BaseFragment<FragmentTranslateOcrBinding>() {

    /**
     * Built in manageTranslation and read back in translate, which records its source and target
     * codes in history.
     */
    private lateinit var options: TranslatorOptions
    /**
     * Replaced on every translate press; the previous instance is closed before the new one is
     * assigned.
     */
    private lateinit var translator: Translator
    private lateinit var modelManager: RemoteModelManager
    private lateinit var downDialog: AlertDialog
    private lateinit var preferences: SharedPreferences

    /**
     * Holds English display names of the supported languages, in the same order as languageIds, so
     * position N in either spinner corresponds to languageIds[N].
     */
    private var languagesList1: MutableList<String>? = null
    private var languagesList2: MutableList<String>? = null
    private var languageIds: List<String>? = null
    /**
     * Set to "und" when identification gives no usable code, "error" when identification fails, or
     * the detected code otherwise.
     */
    private var identifiedLang: String? = null
    /**
     * Current selections of the source and result spinners. They start at 0 and are updated by the
     * spinner listeners.
     */
    private var posDropDown1: Int = 0
    private var posDropDown2: Int = 0

    private lateinit var downBuilder: AlertDialog.Builder
    /**
     * The factory gets its repository from the application object, so the application must be a
     * TranslatorApp for this cast to succeed.
     */
    private val translatorAppViewModel: TranslatorAppViewModel by viewModels {
        TranslatorAppViewModelFactory(
            (requireActivity().application as TranslatorApp).repositoryAppScope
        )
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return getPersistentView(inflater, container, R.layout.fragment_translate_ocr)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Wiring runs only while the flag is false and then sets it, so a root view that is reused
        // does not get its listeners and spinners set up a second time.
        if (hasInitializedRootView.not()) {
            hasInitializedRootView = true

            onClickMethod()
            initSpinner()
            initViews()
            val text = arguments?.getString("text")
            // When the argument is absent, text is null and toString() yields the string "null",
            // which is then shown and sent to identification.
            binding.sourceTextOcr.setText(text.toString())
            identifyLanguage(text.toString())
        }
    }

    private fun initViews() {
        preferences = SharedPreferences(requireContext())
        val myAdapter = (binding.resultSpinnerOcr.adapter as ArrayAdapter<String>)
        // The preference is compared with the adapter's English display names, so it only matches
        // if it was stored in that same form.
        val spinnerPosition = myAdapter.getPosition(preferences.getValueString("secondLanguage")) //getting position
        binding.resultSpinnerOcr.setSelection(spinnerPosition) //setting selected item
    }

    private fun onClickMethod() {
        binding.btnTranslateOcr.setOnClickListener {
            //prevent double click
            it.isEnabled = false
            Handler(Looper.getMainLooper()).postDelayed({
                it.isEnabled = true
            }, 1000)

            binding.btnTranslateOcr.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.btn_effect
                )
            )
            // Only an exactly empty field is rejected; whitespace-only text passes here and is
            // trimmed later in translate.
            if (binding.sourceTextOcr.text.toString() == "") {
                showMessage("No Text To Translate")
            } else {
                binding.loadingOcr.isVisible = true
                // The spinner positions are turned into language codes through languageIds; a null
                // list or lookup turns into the string "null", which manageTranslation then
                // rejects.
                manageTranslation(
                    languageIds?.get(posDropDown1).toString(),
                    languageIds?.get(posDropDown2).toString()
                )


            }
        }

        binding.shareOcr.setOnClickListener {
            binding.shareOcr.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.btn_effect
                )
            )
            if (binding.resultOcr.text.toString() == "") {
                showMessage("Nothing to share")
            } else {
                val sharingIntent = Intent(Intent.ACTION_SEND)
                // A plain-text ACTION_SEND inside a chooser lets the user pick any app that
                // accepts shared text.
                sharingIntent.setType("text/plain")
                sharingIntent.putExtra(Intent.EXTRA_TEXT, binding.resultOcr.text.toString())
                startActivity(Intent.createChooser(sharingIntent, "Share to"))
            }

        }

        binding.copyOcr.setOnClickListener {
            binding.copyOcr.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.btn_effect
                )
            )
            if (binding.resultOcr.text.toString() == "") {
                showMessage("Nothing to copy")
            } else {
                val clipboardManager: ClipboardManager =
                    context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

                // The clip has no label, only the result text.
                val clipData = ClipData.newPlainText(null, (binding.resultOcr.text.toString()))
                clipboardManager.setPrimaryClip(clipData)
                showMessage("Copied to clipboard")
            }
        }

        binding.favOcr.setOnClickListener {
            binding.favOcr.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.btn_effect
                )
            )
            // An empty result is ignored without a message. The stored codes come from the current
            // spinner selections, not from the translator that produced the result, so they can
            // differ if the spinners changed after translating.
            if (binding.resultOcr.text.toString().isNotEmpty()) {
                translatorAppViewModel.insertFavVM(
                    FavoriteModel(
                        0,
                        binding.sourceTextOcr.text.toString(),
                        binding.resultOcr.text.toString(),
                        languageIds?.get(posDropDown1).toString()
                            .uppercase(),
                        languageIds?.get(posDropDown2).toString().uppercase()
                    )
                )
                showMessage("Added to favourite")
            }


        }

    }


    private fun initSpinner() {
        languagesList1 = ArrayList()
        languagesList2 = ArrayList()
        // Fills both lists and languageIds before the adapters below wrap the lists.
        getAvailableLanguages()


        binding.sourceSpinnerOcr.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Only the position is stored; it is read when translating, when saving
                // favourites, and when the dropdown highlights the current row.
                posDropDown1 = position

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }


        val sourceSpinnerAdapter: ArrayAdapter<String> = object : ArrayAdapter<String>(
            requireActivity(),
            R.layout.my_spinneritemstyle, languagesList1!!
        ) {
            override fun getDropDownView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                // Passing null instead of convertView makes every dropdown row a fresh view, so a
                // recycled row cannot keep the highlight colour of another position.
                val mView: View? = super.getDropDownView(position, null, parent)

                // The row at the current selection is painted blue and all other rows white.
                if (position == posDropDown1) {
                    mView?.setBackgroundColor(ContextCompat.getColor(context, R.color.blue))
                } else {
                    mView?.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                }
                return mView!!
            }
        }
        sourceSpinnerAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item)
        binding.sourceSpinnerOcr.adapter = sourceSpinnerAdapter
        // The spinner's view is marked unselected after the adapter is attached.
        binding.sourceSpinnerOcr.isSelected = false


        binding.resultSpinnerOcr.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {

                    // Mirrors the source spinner listener, but for the target position.
                    posDropDown2 = position
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }


        val resultSpinnerAdapter: ArrayAdapter<String> = object : ArrayAdapter<String>(
            requireActivity(),
            R.layout.my_spinneritemstyle, languagesList2!!
        ) {
            override fun getDropDownView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                val mView: View? = super.getDropDownView(position, null, parent)

                // Highlights the current target row in the same way as the source dropdown.
                if (position == posDropDown2) {
                    mView?.setBackgroundColor(ContextCompat.getColor(context, R.color.blue))
                } else {
                    mView?.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                }
                return mView!!
            }
        }
        resultSpinnerAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item)
        binding.resultSpinnerOcr.adapter = resultSpinnerAdapter
        binding.resultSpinnerOcr.isSelected = false


    }

    //identify language of captured text and select it from spinner
    private fun identifyLanguage(text: String) {
        // Create an Identifier
        val languageIdentifier = LanguageIdentification.getClient()
        // ML Kit reports "und" when it cannot decide. A code that is missing from the translatable
        // languageIds is handled the same way, so the spinner is never moved to a language that
        // cannot be translated.
        languageIdentifier.identifyLanguage(text)
            .addOnSuccessListener { languageCode ->
                if (languageCode == "und" || languageIds!!.contains(
                        languageCode
                    ).not()
                ) {
                    showMessage("Can't identify language")
                    binding.resultOcr.text = resources.getString(R.string.notDetectable)

                    identifiedLang = "und"

                } else {
                    // The code becomes an English display name, the same form
                    // getAvailableLanguages uses, so getPosition can find the matching spinner
                    // row.
                    val locale = Locale(languageCode)
                    val language = locale.getDisplayLanguage(Locale.US)

                    //set spinner to detected language
                    val myAdapter = (binding.sourceSpinnerOcr.adapter as ArrayAdapter<String>)
                    val spinnerPosition = myAdapter.getPosition(language) //getting position
                    binding.sourceSpinnerOcr.setSelection(spinnerPosition) //setting selected item
                    // The button label is set back to the translate string once a language has
                    // been detected.
                    binding.btnTranslateOcr.text = resources.getString(R.string.trans)
                    identifiedLang = languageCode

                }

            }
            .addOnFailureListener {
                // Only a failed identification reaches here; an undetermined result arrives in the
                // success listener.
                identifiedLang = "error"
                showMessage("Error During Detecting Language")
            }
            .addOnCompleteListener { languageIdentifier.close() }
    }


    //manage translation proccess
    private fun manageTranslation(firstLang: String, secondLang: String) {

        // Only the source code is checked. The target code comes from the same languageIds list,
        // so in the normal case both exist there before fromLanguageTag is asserted non-null.
        if (languageIds!!.contains(firstLang)) {
            //set translation options
            options = TranslatorOptions.Builder()
                .setSourceLanguage(TranslateLanguage.fromLanguageTag(firstLang)!!)
                .setTargetLanguage(TranslateLanguage.fromLanguageTag(secondLang)!!)
                .build()
            // Closing the previous translator before replacing it releases its resources, since
            // each press creates a new client.
            if (::translator.isInitialized) translator.close()
            translator = Translation.getClient(options)


            // close the translator together with the fragment's lifecycle
            lifecycle.addObserver(translator)


            // get downloaded models
            modelManager = RemoteModelManager.getInstance()
            // Downloaded models are compared by English display name with the spinner items, so
            // the check matches the spinner text rather than the codes.
            modelManager.getDownloadedModels(TranslateRemoteModel::class.java)
                .addOnSuccessListener { models: Set<TranslateRemoteModel> ->
                    //if downloaded languages contain first and second language
                    val list: MutableList<String> = ArrayList(models.size)
                    for (model: TranslateRemoteModel in models) {
                        list.add(Locale(model.language).getDisplayLanguage(Locale.US))
                    }

                    // If either the source or the target model is missing, the user is asked
                    // before anything is downloaded; only when both are present does translation
                    // start directly.
                    if (list.contains(binding.sourceSpinnerOcr.selectedItem.toString())
                        .not() || list.contains(
                            binding.resultSpinnerOcr.selectedItem.toString()
                        )
                            .not()
                    ) {
                        showDialogDown()
                    } else {
                        translate()
                    }


                }
                .addOnFailureListener {
                    // The loading indicator is hidden here because no translation or dialog
                    // follows this failure.
                    showMessage("Failed To Access Downloaded Models")
                    binding.loadingOcr.isVisible = false
                }
        } else {
            // Reached when the source position does not map to a code in languageIds, including
            // the "null" case from a missing lookup.
            showMessage("Sorry Language Doesn't Exist")
            binding.resultOcr.text = resources.getString(R.string.notDetectable)

            binding.loadingOcr.isVisible = false
        }


    }

    private fun getAvailableLanguages() {
        // Codes and both name lists are filled in one loop, which keeps the three collections
        // index-aligned.
        languageIds = TranslateLanguage.getAllLanguages()
        for (languageId: String in languageIds!!)
        {
            languagesList1?.add(Locale(languageId).getDisplayLanguage(Locale.US))
            languagesList2?.add(Locale(languageId).getDisplayLanguage(Locale.US))
        }
    }

    /**
     * A new builder and layout are created on every call, so each missing-model case shows a fresh
     * dialog.
     */
    private fun showDialogDown() {
        downBuilder = AlertDialog.Builder(requireActivity())
        val bindingDown: DialogDownloadLanguageBinding =
            DataBindingUtil.inflate(
                LayoutInflater.from(context),
                R.layout.dialog_download_language, null, false
            )
        downBuilder.setView(bindingDown.root)


        downDialog = downBuilder.create()
        // The dialog cannot be cancelled, so it closes only through its two buttons, and each
        // button resets the flow.
        downDialog.setCancelable(false)
        downDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        bindingDown.btnNoDownDialog.setOnClickListener {

            bindingDown.btnNoDownDialog.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.btn_effect
                )
            )
            // Declining ends the request, so the loading indicator started by the translate button
            // is hidden here.
            binding.loadingOcr.isVisible = false

            if (downDialog.isShowing) downDialog.dismiss()
        }
        bindingDown.btnYesDownDialog.setOnClickListener {
            bindingDown.btnYesDownDialog.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.btn_effect
                )
            )
            // The download starts before the dialog is dismissed; its result arrives later through
            // the task listeners.
            downloadLanguage()

            if (downDialog.isShowing) downDialog.dismiss()
        }
        downDialog.show()
    }

    /**
     * Downloads any missing models for the current translator's source and target languages, then
     * translates on success.
     */
    private fun downloadLanguage() {

        showMessage("Language Not Available. Downloading Language Please Wait")
        // The hint shows only while the result field is empty.
        binding.resultOcr.hint = "Downloading Language ..."


        //download language models
        translator.downloadModelIfNeeded()
            .addOnSuccessListener { translate() }
            .addOnFailureListener {
                showMessage("Cannot Download Language")
                // On failure the result shows the cannot-download string and loading stops; no
                // translation is tried.
                binding.resultOcr.text = resources.getString(R.string.cannotDownload)
                binding.loadingOcr.isVisible = false
            }

    }

    private fun translate() {
        try {
            // The trimmed text is what gets translated, while history stores the untrimmed field
            // text.
            val source = binding.sourceTextOcr.text.toString().trim()
            // Captured now so the history entry uses the options of the translator that ran, even
            // if a later press replaces options before this task finishes.
            val used = options
            //start translation
            translator.translate(source)
                .addOnSuccessListener { translatedText ->
                    binding.resultOcr.text = translatedText
                    // History is written only after a successful translation. Language codes are
                    // the ones this translator used, upper-cased, e.g. "en" becomes "EN".
                    translatorAppViewModel.insertHistoryVM(
                        HistoryModel(
                            0,
                            binding.sourceTextOcr.text.toString(),
                            binding.resultOcr.text.toString(),
                            used.sourceLanguage
                                .uppercase(),
                            used.targetLanguage.uppercase()
                        )
                    )
                    // Loading is hidden on both the success and failure paths, so the indicator
                    // does not stay visible after a finished request.
                    binding.loadingOcr.isVisible = false
                }
                .addOnFailureListener { exception ->
                    // Error handling
                    exception.localizedMessage?.let {
                        // A failure without a localized message shows nothing, but loading is
                        // still hidden.
                        showMessage(
                            it
                        )
                    }
                    binding.loadingOcr.isVisible = false
                }
        } catch (exception: Exception) {
            // Only exceptions thrown while starting the translation land here; failures reported
            // by the task go to the failure listener above.
            showMessage("Translator is closed. Restart App")
            binding.loadingOcr.isVisible = false
        }

    }

}
