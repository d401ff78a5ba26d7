/*
 * Lets the user type or dictate text, translate it on the device with ML Kit between two languages
 * picked in spinners, and then share, copy, speak or save the result as a favourite. Spinner
 * positions index the list of language codes, and the spinners show English display names built
 * from that same list. The translate and speaker buttons set isOnTrans or isOnVoice and both go
 * through manageTranslation. That method builds a translator and checks which models are
 * downloaded. It then either continues at once or offers a download first, and the flag decides
 * whether the end step is translate() or textToSpeech().
 */
package com.ellaren.translatorapp.fragmentScreens

import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context.CLIPBOARD_SERVICE
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.viewModels
import com.ellaren.translatorapp.MainActivity
import com.ellaren.translatorapp.R
import com.ellaren.translatorapp.TranslatorApp
import com.ellaren.translatorapp.databinding.DialogDownloadLanguageBinding
import com.ellaren.translatorapp.databinding.DialogSpeakEngineBinding
import com.ellaren.translatorapp.databinding.FragmentTranslateVoiceBinding
import com.ellaren.translatorapp.datamodel.FavoriteModel
import com.ellaren.translatorapp.datamodel.HistoryModel
import com.ellaren.translatorapp.utils.BaseFragment
import com.ellaren.translatorapp.utils.SharedPreferences
import com.ellaren.translatorapp.viewmodels.TranslatorAppViewModel
import com.ellaren.translatorapp.viewmodels.TranslatorAppViewModelFactory
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import java.util.ArrayList
import java.util.Locale

class TranslateVoiceFragment : BaseFragment<FragmentTranslateVoiceBinding>() {
    private lateinit var downDialog: AlertDialog
    private lateinit var downBuilder: AlertDialog.Builder
    private lateinit var engineBuilder: AlertDialog.Builder
    private lateinit var engineDialog: AlertDialog

    private lateinit var preferences: SharedPreferences

    /**
     * Language codes for which speaking is refused with a message when the default TTS engine is
     * com.google.android.tts.
     */
    val faultyLang = arrayListOf("sq", "hr", "sw", "cy")

    private lateinit var options: TranslatorOptions
    private lateinit var translator: Translator

    /**
     * Filled by getAvailableLanguages; position i here pairs with position i of languagesList1, so
     * a spinner position maps straight to a code.
     */
    var languageIds: List<String>? = null
    /**
     * Selected positions of the source and result spinners, updated only by the spinners'
     * selection listeners.
     */
    private var posDropDown1 = 0
    private var posDropDown2 = 0
    private lateinit var modelManager: RemoteModelManager
    private var languagesList1: MutableList<String>? = null
    lateinit var tts: TextToSpeech
    /**
     * Tells manageTranslation and downloadLanguage what to do once the models are ready. The
     * translate button sets isOnTrans, and a successful TTS start sets isOnVoice, each clearing
     * the other.
     */
    var isOnTrans: Boolean = false
    var isOnVoice: Boolean = false

    /**
     * Created lazily on first use, with a factory that takes the repository held by the
     * application object.
     */
    private val translatorAppViewModel: TranslatorAppViewModel by viewModels {
        TranslatorAppViewModelFactory((requireActivity().application as TranslatorApp).repositoryAppScope)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return getPersistentView(
            inflater,
            container, R.layout.fragment_translate_voice
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The flag makes setup run only on the first onViewCreated, so later calls leave the
        // listeners, adapters and selections as they are.
        if (hasInitializedRootView) return
        hasInitializedRootView = true
        // initSpinner must run before initViews, because initViews casts the spinner adapters that
        // initSpinner installs.
        onClickMethod()
        initSpinner()
        initViews()
        binding.loadingVoice.visibility = View.GONE
    }

    /**
     * Restores the last chosen languages by looking up the stored strings among the adapter items,
     * so the stored values must be the same English display names the spinners show.
     */
    private fun initViews() {
        preferences = SharedPreferences(requireContext())
        val adpFirst = binding.sourceSpinnerVoice.adapter as ArrayAdapter<String?>
        binding.sourceSpinnerVoice.setSelection(adpFirst.getPosition(preferences.getValueString("firstLanguage")))
        val adpSecond = binding.resultSpinnerVoice.adapter as ArrayAdapter<String?>
        binding.resultSpinnerVoice.setSelection(adpSecond.getPosition(preferences.getValueString("secondLanguage")))
    }

    private fun onClickMethod() {

        binding.btnTranslateVoice.setOnClickListener {
            // The button is disabled for 1000 ms, so rapid repeated taps cannot start several
            // translations at once.
            it.isEnabled = false
            Handler(Looper.getMainLooper()).postDelayed({ it.isEnabled = true }, 1000)
            binding.btnTranslateVoice.startAnimation(
                AnimationUtils.loadAnimation(context, R.anim.btn_effect)
            )
            isOnTrans = true
            isOnVoice = false
            if (binding.inputVoice.text.toString() != "") {
                binding.loadingVoice.visibility = View.VISIBLE
                // Passes the codes at the two selected positions; for example, position 0 in both
                // spinners passes the first code from TranslateLanguage.getAllLanguages twice.
                manageTranslation(
                    languageIds?.get(posDropDown1).toString(),
                    languageIds?.get(posDropDown2).toString()
                )
            } else {
                showMessage("No Text To Translate")
            }
        }

        // Shares only the translated text as plain text, through the system chooser.
        binding.shareVoice.setOnClickListener {
            binding.shareVoice.startAnimation(
                AnimationUtils.loadAnimation(context, R.anim.btn_effect)
            )
            if (binding.resultVoice.text.toString() != "") {
                val share = Intent(Intent.ACTION_SEND)
                share.type = "text/plain"
                share.putExtra(Intent.EXTRA_TEXT, binding.resultVoice.text.toString())
                startActivity(Intent.createChooser(share, "Share to"))
            } else {
                showMessage("Nothing to share")
            }
        }

        binding.copyVoice.setOnClickListener {
            binding.copyVoice.startAnimation(
                AnimationUtils.loadAnimation(context, R.anim.btn_effect)
            )
            if (binding.resultVoice.text.toString() != "") {
                // Puts the translated text on the clipboard as an unlabelled plain-text clip.
                val clipboard = context?.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText(null, binding.resultVoice.text.toString())
                clipboard.setPrimaryClip(clip)
                showMessage("Copied to clipboard")
            } else {
                showMessage("Nothing to copy")
            }
        }

        // The launcher is registered once, during setup. On RESULT_OK it puts the first
        // recognition hypothesis into the input field and does not translate it automatically.
        val resultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == RESULT_OK) {
                    val data: Intent? = result.data
                    val text = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                    binding.inputVoice.setText(text?.get(0).toString())}}

        binding.btnMicVoice.setOnClickListener {
            binding.btnMicVoice.startAnimation(
                AnimationUtils.loadAnimation(context, R.anim.btn_effect)
            )
            val speechRecognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            speechRecognizerIntent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            // Recognition uses the source language code, so speech is expected in the source
            // spinner's language.
            speechRecognizerIntent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE,
                languageIds?.get(posDropDown1).toString()
            )
            // Launching can throw when no activity handles the recognition intent, and that case
            // is reported as unsupported speech input.
            try {
                resultLauncher.launch(speechRecognizerIntent)
            } catch (e: Exception) {
                showMessage("Your device does not support Speech to Text")
            }
        }

        binding.btnSpeakerVoice.setOnClickListener {
            binding.btnSpeakerVoice.startAnimation(
                AnimationUtils.loadAnimation(context, R.anim.btn_effect)
            )
            if (binding.resultVoice.text.toString() != "") {
                // A new engine is created on each tap, the previous one shut down, and starts up
                // asynchronously. Language setup and speaking happen only inside this callback.
                if (::tts.isInitialized) tts.shutdown()
                tts = TextToSpeech(lifecycleActivity) { initStatus ->
                    if (initStatus == TextToSpeech.SUCCESS) {
                        isOnTrans = false
                        isOnVoice = true
                        // The TTS locale comes from the target language code, because the text
                        // spoken is the translated result.
                        val locale = Locale(languageIds?.get(posDropDown2).toString())
                        tts.setLanguage(locale)
                        val result: Int = tts.setLanguage(locale)
                        // Any result other than missing data or not supported, such as an
                        // available language, continues towards speaking.
                        if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                            // Speaking continues only when the default engine is
                            // com.google.android.tts; with any other default engine nothing
                            // further happens on this tap.
                            if (tts.getDefaultEngine().toString() == "com.google.android.tts") {
                                if (faultyLang.contains(languageIds?.get(posDropDown2).toString())) {
                                    showMessage("This language is currently not available")
                                } else {
                                    // Speaking still passes through manageTranslation so the
                                    // models are checked. Since isOnVoice is now true, it ends in
                                    // textToSpeech and speaks the text already in the result field
                                    // without translating again.
                                    manageTranslation(
                                        languageIds?.get(posDropDown1).toString(),
                                        languageIds?.get(posDropDown2).toString()
                                    )
                                }
                            }
                        } else {
                            Log.d("TextToSpeech", "Language Not Supported")
                            // The engine count picks the message. With 0 engines TTS is reported
                            // missing, with 1 the user is told to install the language, and with
                            // more than 1 the user is also told to switch engines.
                            if (tts.engines.size == 0) showDialogEngine("Your device does not support Text To Speech (TTS). Check your device settings if you can install a TTS Engine.")
                            else if (tts.engines.size == 1) showDialogEngine("Your current Text To Speech (TTS) Engine does not support the selected language. Try to install the selected language.")
                            else if (tts.engines.size > 1) showDialogEngine("Your current Text To Speech (TTS) Engine does not support the selected language. Check your device settings and change the TTS Engine OR try to install the selected language.")
                        }
                    } else {
                        Log.d("TextToSpeech", "Initialization Failed")
                        showDialogEngine("Your device does not support Text To Speech (TTS). Check your device settings if you can install a TTS Engine.")
                    }
                }
            } else {
                showMessage("Nothing to speak")
            }
        }

        // Saves the input and result with an id of 0 and uppercased language codes. Nothing
        // happens and no message is shown when the result is empty.
        binding.favVoice.setOnClickListener {
            binding.favVoice.startAnimation(
                AnimationUtils.loadAnimation(context, R.anim.btn_effect)
            )
            if (binding.resultVoice.text.toString().isNotEmpty()) {
                translatorAppViewModel.insertFavVM(
                    FavoriteModel(
                        0,
                        binding.inputVoice.text.toString(),
                        binding.resultVoice.text.toString(),
                        languageIds?.get(posDropDown1).toString().uppercase(),
                        languageIds?.get(posDropDown2).toString().uppercase()
                    )
                )
                showMessage("Added to favourite")
            }
        }
    }

    /**
     * The language list is filled before the adapters are built, and both spinners display that
     * same list.
     */
    private fun initSpinner() {
        languagesList1 = ArrayList()
        getAvailableLanguages()

        binding.sourceSpinnerVoice.setOnItemSelectedListener(object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>, view: View?, position: Int, id: Long
            ) {
                // Besides storing the position, the activity's toolbar is told the code of the new
                // source language.
                posDropDown1 = position
                val mainActivity=lifecycleActivity as MainActivity?
                mainActivity?.sourceTextToolbar(languageIds?.get(posDropDown1).toString())
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        )

        // The dropdown colours the row at the current source position blue and every other row
        // white. Passing null instead of convertView inflates a fresh row each time, and the
        // colour is always set explicitly.
        val adapter: ArrayAdapter<String> = object : ArrayAdapter<String>(
            requireActivity(), R.layout.my_spinneritemstyle, languagesList1!!
        ) {
            override fun getDropDownView(
                position: Int, convertView: View?, parent: ViewGroup
            ): View {
                val mView: View? = super.getDropDownView(position, null, parent)
                if (position == posDropDown1) {
                    mView?.setBackgroundColor(ContextCompat.getColor(context, R.color.blue))
                } else {
                    mView?.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                }
                return mView!!
            }
        }
        adapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item)
        binding.sourceSpinnerVoice.setAdapter(adapter)
        binding.sourceSpinnerVoice.setSelected(false)

        binding.resultSpinnerVoice.setOnItemSelectedListener(object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>, view: View?, position: Int, id: Long
            ) {
                // Same handling as the source spinner, updating the result position and the result
                // label in the toolbar.
                posDropDown2 = position
                val mainActivity=lifecycleActivity as MainActivity?
                mainActivity?.resultTextToolbar(languageIds?.get(posDropDown2).toString())
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        )

        // Same highlighting as the source adapter, keyed on the result spinner's position.
        val adapter1: ArrayAdapter<String> = object : ArrayAdapter<String>(
            requireActivity(), R.layout.my_spinneritemstyle, languagesList1!!
        ) {
            override fun getDropDownView(
                position: Int, convertView: View?, parent: ViewGroup
            ): View {
                val mView: View? = super.getDropDownView(position, null, parent)
                if (position == posDropDown2) {
                    mView?.setBackgroundColor(ContextCompat.getColor(context, R.color.blue))
                } else {
                    mView?.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                }
                return mView!!
            }
        }
        adapter1.setDropDownViewResource(R.layout.my_spinner_dropdown_item)
        binding.resultSpinnerVoice.setAdapter(adapter1)
        binding.resultSpinnerVoice.setSelected(false)
    }

    /**
     * Language tags come from TranslateLanguage.getAllLanguages, so fromLanguageTag is expected to
     * resolve them; an unknown tag would throw at the non-null assertion.
     */
    fun manageTranslation(firstLang: String, secondLang: String) {
        options =
            TranslatorOptions.Builder().setSourceLanguage(TranslateLanguage.fromLanguageTag(firstLang)!!)
                .setTargetLanguage(TranslateLanguage.fromLanguageTag(secondLang)!!).build()
        if (::translator.isInitialized) translator.close()
        translator = Translation.getClient(options)
        // A new client is built on every call, the one it replaces closed. Registering it as a
        // lifecycle observer lets ML Kit close it when the fragment is destroyed.
        lifecycle.addObserver(translator)
        // Downloaded model codes are turned into English display names and compared with the
        // selected spinner items. For example, models for en and fr give English and French, so
        // selecting English to French proceeds. If either name is missing, the download dialog is
        // shown instead.
        modelManager = RemoteModelManager.getInstance()
        modelManager.getDownloadedModels(TranslateRemoteModel::class.java).addOnSuccessListener {
            val modelCode = it.map { it.language }
            val modelName = modelCode.map { Locale(it).getDisplayLanguage(Locale.US) }
            if (modelName.contains(binding.sourceSpinnerVoice.selectedItem.toString()) && (modelName.contains(
                    binding.resultSpinnerVoice.selectedItem.toString()
                ))
            ) {
                if (isOnTrans) {
                    this.translate()
                } else if (isOnVoice) {
                    textToSpeech()
                }
            } else {
                showDialogDown()
            }
        }.addOnFailureListener {
            showMessage("Failed To Access Downloaded Models")
            binding.loadingVoice.visibility = View.GONE
        }
    }

    /**
     * Each code becomes its English display name, for example de becomes German, and is appended
     * in the same order, which keeps the two lists index-aligned.
     */
    private fun getAvailableLanguages() {
        languageIds = TranslateLanguage.getAllLanguages()
        for (language in languageIds!!) {
            val languageName: String = Locale(language).getDisplayLanguage(Locale.US)
            languagesList1?.add(languageName)
        }
    }

    /**
     * Swaps the languages by selecting each spinner at the other's stored position. The stored
     * positions change only when the selection listeners fire afterwards.
     */
    fun reverseLangVoice() {
        binding.sourceSpinnerVoice.setSelection(posDropDown2)
        binding.resultSpinnerVoice.setSelection(posDropDown1)
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, so the user must choose. No hides
     * the loading indicator, and Yes starts the download and closes the dialog.
     */
    private fun showDialogDown() {
        downBuilder = AlertDialog.Builder(requireActivity())
        val dialogBinding = DataBindingUtil.inflate<DialogDownloadLanguageBinding>(
            LayoutInflater.from(context),
            R.layout.dialog_download_language,
            null,
            false
        )
        downBuilder.setView(dialogBinding.root)
        downDialog = downBuilder.create()
        downDialog.setCancelable(false)
        downDialog.window?.setBackgroundDrawable(
            ColorDrawable(
                Color.TRANSPARENT
            )
        )

        dialogBinding.btnNoDownDialog.setOnClickListener {
            dialogBinding.btnNoDownDialog.startAnimation(
                AnimationUtils.loadAnimation(context, R.anim.btn_effect)
            )
            binding.loadingVoice.visibility = View.GONE
            if (downDialog.isShowing) downDialog.dismiss()
        }

        dialogBinding.btnYesDownDialog.setOnClickListener {
            dialogBinding.btnYesDownDialog.startAnimation(
                AnimationUtils.loadAnimation(context, R.anim.btn_effect)
            )
            downloadLanguage()
            if (downDialog.isShowing) downDialog.dismiss()
        }
        downDialog.show()
    }

    /**
     * Downloads whatever models the current translator needs for its source and target, then
     * resumes the action chosen by the flags. On failure the result field shows the
     * cannot-download text and the loader is hidden.
     */
    private fun downloadLanguage() {
        showMessage("Language Not Available. Downloading Language Please Wait")
        binding.resultVoice.setHint("Downloading Language ...")
        translator.downloadModelIfNeeded().addOnSuccessListener {
            if (isOnTrans) {
                translate()
            } else if (isOnVoice) {
                textToSpeech()
            }
        }.addOnFailureListener {
            showMessage("Cannot Download Language")
            binding.resultVoice.setText(resources.getString(R.string.cannotDownload))
            binding.loadingVoice.visibility = View.GONE
        }
    }

    /**
     * Input is trimmed before translating. On success the result is shown and a history entry is
     * stored with uppercased codes, and the loader is hidden on both success and failure.
     */
    private fun translate() {
        try {
            val text = binding.inputVoice.text.toString()
            translator.translate(text.trim()).addOnSuccessListener { translatedText ->
                binding.resultVoice.setText(translatedText)
                translatorAppViewModel.insertHistoryVM(
                    HistoryModel(
                        0,
                        binding.inputVoice.text.toString(),
                        binding.resultVoice.text.toString(),
                        languageIds?.get(posDropDown1).toString().uppercase(),
                        languageIds?.get(posDropDown2).toString().uppercase()
                    )
                )
                binding.loadingVoice.visibility = View.GONE
            }.addOnFailureListener {
                it.localizedMessage?.toString()?.let { it1 -> showMessage(it1) }
                binding.loadingVoice.visibility = View.GONE
            }
        } catch (e: Exception) {
            showMessage("Translator is closed. Restart App")
        }
    }

    /**
     * Uses the engine created by the latest speaker tap. QUEUE_ADD appends to what is already
     * queued instead of interrupting it.
     */
    private fun textToSpeech() {
        tts.speak(binding.resultVoice.text.toString(), TextToSpeech.QUEUE_ADD, null, null)
    }

    /**
     * Shows the TTS problem message in a dismissable dialog. Restart recreates the hosting
     * activity, and Settings opens the system TTS settings screen.
     */
    fun showDialogEngine(msg: String) {
        engineBuilder = AlertDialog.Builder(requireActivity())
        val bindingEngine = DataBindingUtil.inflate<DialogSpeakEngineBinding>(
            LayoutInflater.from(context),
            R.layout.dialog_speak_engine,
            null,
            false
        )
        engineBuilder.setView(bindingEngine.root)
        engineDialog = engineBuilder.create()
        engineDialog.setCancelable(true)
        engineDialog.window?.setBackgroundDrawable(
            ColorDrawable(
                Color.TRANSPARENT
            )
        )
        bindingEngine.txtMsgEngineDialog.setText(msg)

        bindingEngine.btnRestartEngineDialog.setOnClickListener {
            bindingEngine.btnRestartEngineDialog.startAnimation(
                AnimationUtils.loadAnimation(context, R.anim.btn_effect)
            )
            if (engineDialog.isShowing) engineDialog.dismiss()
            lifecycleActivity?.recreate()
        }

        bindingEngine.btnSettingsEngineDialog.setOnClickListener {
            bindingEngine.btnSettingsEngineDialog.startAnimation(
                AnimationUtils.loadAnimation(context, R.anim.btn_effect)
            )
            // Once the settings screen has been opened, the dialog no longer closes on back or an
            // outside tap, so the Restart button stays on screen.
            engineDialog.setCancelable(false)
            val i = Intent()
            i.action = "com.android.settings.TTS_SETTINGS"
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(i)
        }
        engineDialog.show()
    }

    /**
     * Shuts the current speech engine down. The translator is not closed here because it was
     * registered as a lifecycle observer.
     */
    override fun onDestroy() {
        if (::tts.isInitialized) tts.shutdown()
        super.onDestroy()
    }
}
