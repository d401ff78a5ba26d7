/*
 * Lets the user translate typed text on the device with ML Kit, picking source and target
 * languages from two spinners or detecting the source language first. A tap on the translate
 * button either runs language identification or calls manageTranslation, which builds a
 * Translator, checks the downloaded models and then translates directly or offers a download
 * through a dialog. Both spinners are filled from TranslateLanguage.getAllLanguages(), so
 * positions map to languageIds, and posDropDown1, posDropDown2 and identifiedLang carry the user's
 * choices between the listeners and the ML Kit callbacks. Translated results go into history;
 * share, copy and favorite act on the result text.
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
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.viewModels
import com.ellaren.translatorapp.MainActivity
import com.ellaren.translatorapp.R
import com.ellaren.translatorapp.TranslatorApp
import com.ellaren.translatorapp.databinding.DialogDownloadLanguageBinding
import com.ellaren.translatorapp.databinding.FragmentTranslateTextBinding
import com.ellaren.translatorapp.datamodel.FavoriteModel
import com.ellaren.translatorapp.datamodel.HistoryModel
import com.ellaren.translatorapp.utils.BaseFragment
import com.ellaren.translatorapp.utils.SharedPreferences
import com.ellaren.translatorapp.viewmodels.TranslatorAppViewModel
import com.ellaren.translatorapp.viewmodels.TranslatorAppViewModelFactory
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentifier
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import java.util.Locale

class TranslateTextFragment : BaseFragment<FragmentTranslateTextBinding>(){


    /**
     * Display names for the source spinner, with "Detect Language" at index 0, so source position
     * p maps to languageIds[p - 1].
     */
    private var languagesList1: MutableList<String>? = null
    /**
     * Display names for the result spinner, in the same order as languageIds, so a result position
     * is also a languageIds index.
     */
    private var languagesList2: MutableList<String>? = null
    /**
     * Language codes from TranslateLanguage.getAllLanguages(), the shared index base for both
     * spinners.
     */
    private var languageIds: List<String>? = null
    private var posDropDown1: Int = 0
    private var posDropDown2: Int = 0
    /**
     * Code from the last detection, or "und" when ML Kit could not decide, or "error" when
     * detection failed; null until a detection has finished.
     */
    private var identifiedLang: String? = null

    private val translatorAppViewModel: TranslatorAppViewModel by viewModels {
        TranslatorAppViewModelFactory((requireActivity().application as TranslatorApp).repositoryAppScope)
    }

    private lateinit var options: TranslatorOptions
    private lateinit var translator: Translator
    private lateinit var modelManager:RemoteModelManager
    private lateinit var preferences: SharedPreferences

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return getPersistentView(
            inflater, container, R.layout.fragment_translate_text
        )

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The setup is skipped once the flag is set, so a second onViewCreated call does not
        // rebuild the spinners or attach the listeners again.
        if (!hasInitializedRootView) {
            hasInitializedRootView = true
            onClickMethod()
            // initSpinner must run before initViews and the check below, because both read the
            // spinner adapters it sets.
            initSpinner()
            initViews()

            if (binding.sourceSpinner.selectedItem.toString() == "Detect Language"){
                binding.btnTranslateText.text = resources.getString(R.string.detect)
            }else{
                binding.btnTranslateText.text = resources.getString(R.string.trans)
            }

            binding.loadingText.visibility = View.GONE
        }
    }

    private fun initViews() {
        preferences = SharedPreferences(this.requireContext())
        // The saved display name is looked up in the adapter to get its position, so the
        // preference has to hold the same US-English display name that getAvailableLanguages
        // produces.
        binding.sourceSpinner.setSelection(
            (binding.sourceSpinner.adapter as ArrayAdapter<String>).getPosition(preferences.getValueString(
                "firstLanguage"
            ))
        )
        binding.resultSpinner.setSelection(
            (binding.resultSpinner.adapter as ArrayAdapter<String>).getPosition(preferences.getValueString(
                "secondLanguage"
            ))
        )
    }

    private fun onClickMethod() {

        binding.btnTranslateText.setOnClickListener {
            binding.btnTranslateText.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.btn_effect
                )
            )

            // The button stays disabled for 1000 ms, so quick repeated taps do not start several
            // detections or translations.
            it.isEnabled = false
            Handler(Looper.getMainLooper()).postDelayed({
                it.isEnabled = true
            }, 1000)

            if (binding.sourceText.text.toString() == ""){
                showMessage("No Text To Translate")
            } else if (binding.btnTranslateText.text == "Detect") {

                identifyLanguage(binding.sourceText.text.toString().trim())

            } else {
                if (binding.sourceSpinner.selectedItem.toString() == "Detect Language") {

                    // With no detection result yet, the tap does nothing in this branch; "und" and
                    // "error" stop here with a message instead of translating.
                    if (identifiedLang != null) {
                        when (identifiedLang) {
                            "und" -> {
                                showMessage("Can't Identify Language. Enter Correct Text To Translate")
                                return@setOnClickListener
                            }
                            "error" -> {
                                showMessage("Network Error. Try On Faster Internet")
                                return@setOnClickListener
                            }
                        }

                        binding.loadingText.visibility = View.VISIBLE
                        // The detected code is the source and the result spinner position indexes
                        // languageIds directly, e.g. result position 5 gives languageIds[5].
                        manageTranslation(
                            identifiedLang!!, languageIds?.get(posDropDown2).toString()
                        )
                    }

                } else {
                    binding.loadingText.visibility = View.VISIBLE
                    // The source position is shifted by one to skip "Detect Language": source
                    // position 3 gives languageIds[2].
                    manageTranslation(
                        languageIds?.get(posDropDown1 - 1).toString(),

                        languageIds?.get(posDropDown2).toString()
                    )

                }
            }

        }

        binding.shareText.setOnClickListener {
        binding.shareText.startAnimation(
            AnimationUtils.loadAnimation(
                context,
                R.anim.btn_effect
            )
        )

        if (binding.resultText.text.toString() == ""){
            showMessage("Nothing to share")
        } else {

            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.type = "text/plain"
            shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                binding.resultText.text.toString()
            )
            startActivity(Intent.createChooser(shareIntent, "Share to"))


            }
        }

        binding.copyText.setOnClickListener {
            binding.copyText.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.btn_effect
                )
            )

            if (binding.resultText.text.toString() == ""){
                showMessage("Nothing to copy")
            } else {
                val clipboard: ClipboardManager =
                    context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip: ClipData = ClipData.newPlainText(null, binding.resultText.text.toString())
                clipboard.setPrimaryClip(clip)
                showMessage("Copied to clipboard")
            }
        }

        binding.favText.setOnClickListener {
            binding.favText.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.btn_effect
                )
            )

            // Favorites are saved only when a result exists, with both language codes in upper
            // case.
            if (binding.resultText.text.toString().isNotEmpty()){
                translatorAppViewModel.insertFavVM(
                    FavoriteModel(
                        idFavModel = 0,
                        sourceTxtFavModel = binding.sourceText.text.toString(),
                            resultTxtFavModel = binding.resultText.text.toString(),
                            // Position 0, "Detect Language", has no code: "DT", as in the toolbar.
                            fromLangFavModel =
                            (languageIds?.getOrNull(posDropDown1 - 1) ?: "DT")
                                .uppercase(Locale.ROOT),

                            toLangFavModel =
                            languageIds?.get(posDropDown2).toString()
                                .uppercase(Locale.ROOT)
                        )
                )
                showMessage("Added to favorite")
            }
        }

    }

    private fun initSpinner() {
        languagesList1 = ArrayList()
        languagesList2 = ArrayList()
        languagesList1?.add("Detect Language")
        getAvailableLanguages()

        binding.sourceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>, view: View?, position: Int, l: Long
            ) {
                posDropDown1 = position

                if (binding.sourceSpinner.selectedItem.toString() == "Detect Language"){
                    binding.btnTranslateText.text = resources.getString(R.string.detect)
                }else{
                    binding.btnTranslateText.text = resources.getString(R.string.trans)
                }

                // Position 0 is "Detect Language", which has no code, so the toolbar shows "DT";
                // any other position is shifted by one into languageIds.
                if (posDropDown1 == 0){
                    (lifecycleActivity as MainActivity?)?.sourceTextToolbar("DT")
                } else {
                    (lifecycleActivity as MainActivity?)?.sourceTextToolbar(languageIds?.get(posDropDown1 - 1).toString())
                }

            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }
        }

        binding.sourceSpinner.adapter = object :
            ArrayAdapter<String>(
                requireActivity(), R.layout.my_spinneritemstyle, languagesList1!!
            ) {

            override fun getDropDownView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View? {
                // convertView is not passed on, so each dropdown row is built anew and given a
                // color: blue for the current selection, white for the rest.
                val view: View? = super.getDropDownView(position, null, parent)
                if (position == posDropDown1) {
                    view!!.setBackgroundColor(
                        ContextCompat.getColor(
                            context, R.color.blue
                        )
                    )
                } else {
                    view!!.setBackgroundColor(
                        ContextCompat.getColor(
                            context, R.color.white
                        )
                    )
                }

                return view
            }
        }

        (binding.sourceSpinner.adapter as ArrayAdapter<*>).setDropDownViewResource(
            R.layout.my_spinner_dropdown_item
        )
        binding.sourceSpinner.isSelected = false

        binding.resultSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>, view: View?, position: Int, l: Long
            ) {
                // The result spinner has no "Detect Language" entry, so its position is used as a
                // languageIds index without a shift.
                posDropDown2 = position
                (lifecycleActivity as MainActivity?)?.resultTextToolbar(languageIds?.get(posDropDown2).toString())
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }
        }

        binding.resultSpinner.adapter = object :
            ArrayAdapter<String>(
                requireActivity(), R.layout.my_spinneritemstyle, languagesList2!!
            ) {

            override fun getDropDownView(


                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View? {
                val view: View? = super.getDropDownView(position, null, parent)
                if (position == posDropDown2) {
                    view!!.setBackgroundColor(
                        ContextCompat.getColor(
                            context, R.color.blue
                        )
                    )
                } else {
                    view!!.setBackgroundColor(
                        ContextCompat.getColor(
                            context, R.color.white
                        )
                    )
                }
               return view
            }
        }

        (binding.resultSpinner.adapter as ArrayAdapter<*>).setDropDownViewResource(
            R.layout.my_spinner_dropdown_item
        )
        binding.resultSpinner.isSelected = false
    }

    private fun identifyLanguage(text: String) {
        val languageIdentifier: LanguageIdentifier = LanguageIdentification.getClient()
        // The success callback also gets "und" when ML Kit cannot decide; the code is accepted
        // only if the translator supports it.
        languageIdentifier.identifyLanguage(text).addOnSuccessListener { languageCode: String? ->

            if (languageCode != "und" && languageIds!!.contains(languageCode)){
                // The code is turned into the same US-English display name used to fill the
                // spinner, so getPosition can find its entry; selecting it lets the source
                // listener update posDropDown1 and the toolbar.
                val languageName:String = Locale(languageCode!!).getDisplayLanguage(Locale.US)

                binding.sourceSpinner.setSelection(
                    (binding.sourceSpinner.adapter as ArrayAdapter<String>).getPosition(languageName))

                binding.btnTranslateText.text = resources.getString(R.string.trans)

                identifiedLang = languageCode

            } else{
                showMessage("Can't identify language")
                binding.resultText.text = resources.getString(R.string.notDetectable)
                // The unaccepted code is still stored, so a later translate tap in detect mode
                // reports "und" instead of translating.
                identifiedLang = languageCode
            }
        }.addOnFailureListener {

            // This value makes the translate branch show the network message rather than try a
            // translation.
            identifiedLang = "error"
            showMessage("Error During Detecting Language")

        }.addOnCompleteListener { languageIdentifier.close() }
    }

    private fun manageTranslation(firstLang: String, secondLang: String) {

        // Unknown source codes end here with the loading text hidden, so no Translator is built
        // for them.
        if (languageIds!!.contains(firstLang)){
            options = TranslatorOptions.Builder()
                .setSourceLanguage(TranslateLanguage.fromLanguageTag(firstLang)!!)
                .setTargetLanguage(TranslateLanguage.fromLanguageTag(secondLang)!!)
                .build()

            // The previous Translator is closed before it is replaced, so only the newest one
            // stays open; it is also registered with the fragment lifecycle, which closes it on
            // destroy.
            if (::translator.isInitialized) translator.close()
            translator = Translation.getClient(options)
            lifecycle.addObserver(translator)
            modelManager = RemoteModelManager.getInstance()

            // The downloaded model codes are turned into display names and compared with the
            // spinners' selected names, not with the codes passed in; translation runs only when
            // both languages are present, otherwise the download dialog is shown.
            modelManager.getDownloadedModels(TranslateRemoteModel::class.java)
                .addOnSuccessListener { models: Set<TranslateRemoteModel> ->
                    val modelName: List<String> = models.map { element ->
                            Locale(element.language).getDisplayLanguage(Locale.US)
                        }
                    if (modelName.contains(binding.sourceSpinner.selectedItem.toString()) && modelName.contains(
                        binding.resultSpinner.selectedItem.toString())){
                        translate()
                    } else {
                        showDialogDown()
                    }
                }.addOnFailureListener {
                    showMessage("Failed To Access Downloaded Models")
                    binding.loadingText.visibility = View.GONE
                }
        } else {
            showMessage("Sorry Language Doesn't Exist")
            binding.resultText.text = resources.getString(R.string.notDetectable)
            binding.loadingText.visibility = View.GONE
        }
    }

    /**
     * Each code is turned into its US-English display name, and both lists get the names in the
     * same order as languageIds.
     */
    private fun getAvailableLanguages() {

        languageIds = TranslateLanguage.getAllLanguages()

        for (languageId in languageIds!!) {
            val languageName: String = Locale(languageId).getDisplayLanguage(Locale.US)
            languagesList1?.add(languageName)
            languagesList2?.add(languageName)
        }
    }

    /**
     * Swaps the two languages by moving each position across the one-entry offset between the
     * spinners.
     */
    fun reverseLang() {

        if (binding.sourceSpinner.selectedItem.toString() == "Detect Language"){
            showMessage("Cannot Reverse Language While Using Detect Language")
        }else {
        // Example: source position 3 (languageIds[2]) and result position 5 (languageIds[5])
        // become source position 6 (languageIds[5]) and result position 2 (languageIds[2]).
        binding.sourceSpinner.setSelection(posDropDown2 + 1)
        binding.resultSpinner.setSelection(posDropDown1 - 1)
        }
    }


    private lateinit var downBuilder:AlertDialog.Builder
    private lateinit var downDialog:AlertDialog

    private fun showDialogDown() {

        // A new builder and dialog are made on each call, and both fields are replaced.
        downBuilder = AlertDialog.Builder(requireActivity())

        // This local binding belongs to the dialog and shadows the fragment's binding, which is
        // why the fragment's view is reached below with this@TranslateTextFragment.
        val binding: DialogDownloadLanguageBinding = DataBindingUtil.inflate(
            LayoutInflater.from(context),
            R.layout.dialog_download_language, null, false
        )
        downBuilder.setView(binding.root)
        downDialog = downBuilder.create()
        // The dialog cannot be cancelled, so it closes only through its two buttons, and each of
        // them decides what happens to the loading text.
        downDialog.setCancelable(false)
        downDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        binding.btnNoDownDialog.setOnClickListener {
            binding.btnNoDownDialog.startAnimation(
                AnimationUtils.loadAnimation(context, R.anim.btn_effect)
            )

            // Declining the download ends the current attempt, so the loading text is hidden here
            // because no translation will follow.
            this@TranslateTextFragment.binding.loadingText.visibility = View.GONE

            if (downDialog.isShowing) {
                downDialog.dismiss()
            }
        }

        binding.btnYesDownDialog.setOnClickListener {
            binding.btnYesDownDialog.startAnimation(
                AnimationUtils.loadAnimation(context, R.anim.btn_effect)
            )
            // downloadLanguage uses the Translator that manageTranslation just built, so this
            // dialog must only be shown after that call.
            downloadLanguage()
            if (downDialog.isShowing) {
                downDialog.dismiss()
            }
        }
        downDialog.show()
    }

    private fun downloadLanguage() {

        showMessage("Language Not Available. Downloading Language Please Wait")

        binding.resultText.hint = "Downloading Language ..."
        // Downloads the models needed for the current Translator's language pair, then translates;
        // on failure the result field shows the cannot-download text.
        translator.downloadModelIfNeeded().addOnSuccessListener {
            translate()
        }.addOnFailureListener {
            showMessage("Cannot Download Language")
            binding.resultText.text = resources.getString(R.string.cannotDownload)
            binding.loadingText.visibility = View.GONE
        }
    }

    private fun translate() {
        // The try block catches errors thrown while the call is being made, such as a Translator
        // that is already closed; errors inside the task arrive in the failure listener.
        try {
            translator.translate(binding.sourceText.text.toString().trim())
                .addOnSuccessListener { translatedText: String? ->
                    binding.resultText.text = translatedText

                    //Add to history
                    translatorAppViewModel.insertHistoryVM(
                        HistoryModel(
                            idHistoryModel = 0,
                            sourceTxtHistoryModel = binding.sourceText.text.toString(),
                            resultTxtHistoryModel = binding.resultText.text.toString(),
                            fromLangHistoryModel =
                            languageIds?.get(posDropDown1 - 1).toString()
                                .uppercase(Locale.ROOT),

                            toLangHistoryModel =
                            languageIds?.get(posDropDown2).toString()
                                .uppercase(Locale.ROOT)
                        )
                    )
                    binding.loadingText.visibility = View.GONE
                }.addOnFailureListener { e: Exception ->
                    if (e.localizedMessage != null) {
                        // A failure without a message shows nothing, but the loading text is
                        // hidden either way.
                        showMessage(e.localizedMessage.toString())
                    }
                    binding.loadingText.visibility = View.GONE
                }
        } catch (e:Exception){
            showMessage("Translator is closed. Restart App")
        }

    }

}
