/*
 * Runs a two-sided translation chat screen. The user types or speaks in one of two selected
 * languages, ML Kit translates on the device, and both the original and the translation are saved
 * through the view model as chat messages, which the observed list then shows. initSpinner fills
 * two spinners from ML Kit's language codes, onInit attaches the chat list and restores the saved
 * selections, and onClickMethod wires text, microphone and swap input. Each request stores its
 * direction in firstLang, secondLang, firstSource, secondSource and sourceText, then passes
 * through manageTranslation, optionally showDialogDown and downloadLanguage, and finally
 * translate. The lay4Chat overlay with loadingChat marks a request in progress.
 */
package com.ellaren.translatorapp.fragmentScreens

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.ellaren.translatorapp.R
import com.ellaren.translatorapp.TranslatorApp
import com.ellaren.translatorapp.adapters.ChatAdapter
import com.ellaren.translatorapp.databinding.DialogClearDataBinding
import com.ellaren.translatorapp.databinding.DialogDownloadLanguageBinding
import com.ellaren.translatorapp.databinding.DialogSpeakEngineBinding
import com.ellaren.translatorapp.databinding.FragmentTranslateChatBinding
import com.ellaren.translatorapp.datamodel.ChatModel
import com.ellaren.translatorapp.interfaces.SpeakChatFragmentListener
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
import java.util.Locale

/**
 * Passed to ChatAdapter as its SpeakChatFragmentListener in onInit, so the adapter has a way to
 * open the engine dialog through showDialogEngine.
 */
class TranslateChatFragment : BaseFragment<FragmentTranslateChatBinding>(), SpeakChatFragmentListener {

    /**
     * Indexes of the current source and result spinner rows; the same index selects the code in
     * languageIds and the name in languagesList1.
     */
    private var posDropDown1 = 0
    private var posDropDown2 = 0
    /**
     * Display names built in the same order as languageIds, so a list position and a code position
     * match; both spinner adapters share this one list.
     */
    private var languagesList1: MutableList<String>? = null
    /**
     * ML Kit language codes from TranslateLanguage.getAllLanguages, e.g. "de", which Locale turns
     * into "German" at the same index of languagesList1.
     */
    private var languageIds: List<String>? = null
    private lateinit var options: TranslatorOptions
    private lateinit var translator: Translator
    private lateinit var downBuilder: AlertDialog.Builder
    private lateinit var downDialog: AlertDialog
    private lateinit var modelManager: RemoteModelManager
    /**
     * Language codes for the request being handled: first is the language of sourceText, second
     * the target; the result mic swaps them relative to the spinners.
     */
    private lateinit var firstLang: String
    private lateinit var secondLang: String
    /**
     * Speaker tags, "sender" or "receiver", saved with each message; the source text takes
     * firstSource and its translation takes secondSource.
     */
    private lateinit var firstSource: String
    private lateinit var secondSource: String
    /**
     * Trimmed text of the pending request, from the input field or the first speech result;
     * translate reads it only after the model check and any download.
     */
    private lateinit var sourceText: String
    private lateinit var clearBuilder: AlertDialog.Builder
    private lateinit var clearDialog: AlertDialog
    private lateinit var engineBuilder: AlertDialog.Builder
    private lateinit var engineDialog: AlertDialog
    private lateinit var adapter: ChatAdapter
    private lateinit var preferences: SharedPreferences


    /**
     * The factory gets the repository from the TranslatorApp application object, so the cast fails
     * if the activity's application is another class.
     */
    private val translatorAppViewModel: TranslatorAppViewModel by viewModels {
        TranslatorAppViewModelFactory((requireActivity().application as TranslatorApp).repositoryAppScope)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = getPersistentView(inflater, container, R.layout.fragment_translate_chat)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup runs only while the flag is false, so spinners, adapter and listeners are wired
        // once per fragment instance even if onViewCreated runs again. initSpinner must come
        // before onInit, which casts the spinner adapters that initSpinner sets.
        if (!hasInitializedRootView) {
            hasInitializedRootView = true

            initSpinner()
            onInit()
            onClickMethod()
        }

        // Registered on every call because it is bound to viewLifecycleOwner and removed together
        // with that view lifecycle.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object :
            OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {

                // A back press while the overlay is visible only hides it; the screen is left on a
                // later press.
                if (binding.lay4Chat.isVisible) {
                    binding.lay4Chat.isVisible = false
                } else {
                    // Disabling the callback before forwarding the press lets the dispatcher skip
                    // it, so the press reaches the next handler instead of coming back here.
                    isEnabled = false
                    if (isAdded && lifecycleActivity != null) {
                        requireActivity().onBackPressed()
                    }
                }
            }
        })

    }


    /**Initialize Objects*/
    private fun onInit() {
        /**recycler for display translation*/
        adapter = ChatAdapter(requireContext(),this)
        binding.recyclerChat.adapter = adapter
        binding.recyclerChat.layoutManager = LinearLayoutManager(requireContext())
        // Each emitted list replaces the adapter content, and the list scrolls toward its end so
        // the newest messages are shown.
        translatorAppViewModel.getAllChatVM.observe(this, Observer {
            it?.let {
                adapter.submitList(it)
                binding.recyclerChat.smoothScrollToPosition(adapter.itemCount)
            }
        })
        /**shared Pref*/
        preferences = SharedPreferences(requireContext())
        // The saved values are looked up among the display names held by the spinner adapter, so
        // they only match a row when stored in that same form.
        val spinnerAdapter1 = binding.sourceSpinnerChat.adapter as ArrayAdapter<String?>
        binding.sourceSpinnerChat.setSelection(spinnerAdapter1.getPosition(preferences.getValueString("firstLanguage")))
        val spinnerAdapter2 = binding.resultSpinnerChat.adapter as ArrayAdapter<String?>
        binding.resultSpinnerChat.setSelection(spinnerAdapter2.getPosition(preferences.getValueString("secondLanguage")))
    }

    /**Initialize Click method which contain click Events*/
    private fun onClickMethod() {

        /**edit text keys input*/
        binding.inputTextChat.imeOptions = EditorInfo.IME_ACTION_DONE
        binding.inputTextChat.setRawInputType(InputType.TYPE_CLASS_TEXT)
        // Done with empty text only shows a message. Otherwise the overlay opens and the spinners'
        // current order sets the direction, with the typed text saved as sender and its
        // translation as receiver.
        binding.inputTextChat.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (binding.inputTextChat.text.toString() == "") {
                    showMessage("No Text To Translate")
                } else {
                    binding.lay4Chat.isVisible = true
                    binding.loadingTxtChat.text = "Please Wait"
                    binding.loadingChat.isVisible = true
                    firstLang = languageIds?.get(posDropDown1).toString()
                    secondLang = languageIds?.get(posDropDown2).toString()
                    firstSource = "sender"
                    secondSource = "receiver"
                    sourceText = binding.inputTextChat.text.toString().trim()
                    manageTranslation(firstLang, secondLang)
                }
            }
            // Returning false leaves the action unconsumed, so the keyboard's default Done
            // handling still runs.
            return@setOnEditorActionListener false
        }

        /**speech recognition result*/
        val resultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Uses the first recognized alternative and translates in the direction that the
                // pressed mic button stored; a cancelled recognition changes nothing.
                val data: Intent? = result.data
                val speakResult = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                sourceText = speakResult?.get(0).toString().trim()
                manageTranslation(firstLang, secondLang)
            }
        }
        /**pic speak from source lang btn*/
        binding.sourceMicChat.setOnClickListener {
            binding.sourceMicChat.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.btn_effect
                )
            )
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            intent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            // The recognizer is asked to listen in the source spinner's language code.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageIds?.get(posDropDown1).toString())
            try {
                // The direction is stored after launch. If launch throws, the fields keep their
                // previous values; if it succeeds, the result callback runs later and reads these
                // values.
                resultLauncher.launch(intent)
                firstLang = languageIds?.get(posDropDown1).toString()
                secondLang = languageIds?.get(posDropDown2).toString()
                firstSource = "sender"
                secondSource = "receiver"
            } catch (e: Exception) {
                showMessage("Your device does not support Speech to Text")
            }
        }

        /**pic speak from result lang btn*/
        binding.resultMicChat.setOnClickListener {
            binding.resultMicChat.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.btn_effect
                )
            )
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            intent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageIds?.get(posDropDown2).toString())
            try {
                resultLauncher.launch(intent)
                // Speaking into the result mic reverses the direction. With English as source and
                // German as result, firstLang is "de" and secondLang "en", and the spoken German
                // is saved as "receiver" with its English translation as "sender".
                firstLang = languageIds?.get(posDropDown2).toString()
                secondLang = languageIds?.get(posDropDown1).toString()
                firstSource = "receiver"
                secondSource = "sender"
            } catch (e: Exception) {
                showMessage("Your device does not support Speech to Text")
            }
        }

        /**reverse Btn*/
        binding.reverseChat.setOnClickListener {
            binding.reverseChat.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.btn_effect
                )
            )
            // Swaps through the spinners, whose selection listeners then update posDropDown1,
            // posDropDown2 and the labels.
            reverseLangChat()
        }
    }

    /**Initialize language list and spinners*/
    private fun initSpinner() {
        /**initialize arraylist for spinners*/
        languagesList1 = ArrayList()
        // Fills languagesList1 and languageIds before the adapters below are built on the list.
        getAvailableLanguages()
        /**SpinnerComponent 1*/
        binding.sourceSpinnerChat.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The label shows the ML Kit code for the chosen row, not its display name.
                posDropDown1 = position
                binding.txt1Chat.text = languageIds?.get(posDropDown1).toString()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) { }
        }
        val adapter1: ArrayAdapter<String> = object : ArrayAdapter<String>(
            requireActivity(),
            R.layout.my_spinneritemstyle,
            languagesList1!!
        ) {
            override fun getDropDownView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                // Passing null instead of convertView makes the base adapter create a new row, so
                // a recycled row never keeps an old background; the row at posDropDown1 is blue
                // and all others white.
                val view: View = super.getDropDownView(
                    position,
                    null,
                    parent
                )
                if (position == posDropDown1) {
                    view.setBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            R.color.blue
                        )
                    )
                } else {
                    view.setBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            R.color.white
                        )
                    )
                }
                return view
            }
        }
        adapter1.setDropDownViewResource(R.layout.my_spinner_dropdown_item)
        binding.sourceSpinnerChat.adapter = adapter1
        binding.sourceSpinnerChat.isSelected = false
        /**SpinnerComponent 2*/
        binding.resultSpinnerChat.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Same as the source spinner, for the target side and txt2Chat.
                posDropDown2 = position
                binding.txt2Chat.text = languageIds?.get(posDropDown2).toString()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) { }
        }
        val adapter2: ArrayAdapter<String> = object : ArrayAdapter<String>(
            requireActivity(),
            R.layout.my_spinneritemstyle,
            languagesList1!!
        ) {
            override fun getDropDownView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                // Same fresh-row rule as the source adapter, highlighting the row at posDropDown2.
                val view: View = super.getDropDownView(
                    position,
                    null,
                    parent
                )
                if (position == posDropDown2) {
                    view.setBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            R.color.blue
                        )
                    )
                } else {
                    view.setBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            R.color.white
                        )
                    )
                }
                return view
            }
        }
        adapter2.setDropDownViewResource(R.layout.my_spinner_dropdown_item)
        binding.resultSpinnerChat.adapter = adapter2
        binding.resultSpinnerChat.isSelected = false
    }

    /**Handle Translation from to*/
    private fun manageTranslation(first: String, second: String) {

        // Both codes come from TranslateLanguage.getAllLanguages; the !! throws if fromLanguageTag
        // returns null for a code.
        options = TranslatorOptions.Builder()
            .setSourceLanguage(TranslateLanguage.fromLanguageTag(first)!!)
            .setTargetLanguage(TranslateLanguage.fromLanguageTag(second)!!)
            .build()
        // A new Translator is built on every request for the current pair; the one it replaces is
        // closed.
        if (::translator.isInitialized) translator.close()
        translator = Translation.getClient(options)
        // Adds the client as an observer of the fragment lifecycle, which ML Kit's Translator
        // supports so that it closes when that lifecycle is destroyed.
        lifecycle.addObserver(translator)
        modelManager = RemoteModelManager.getInstance()
        // Downloaded models are compared by English display name with the spinner items, e.g. a
        // model with language "de" becomes "German". Translation runs at once only when both
        // selected names are present; otherwise the user is asked to download.
        modelManager.getDownloadedModels(TranslateRemoteModel::class.java)
            .addOnSuccessListener { models: Set<TranslateRemoteModel> ->
                val modelName: MutableList<String> = ArrayList(models.size)
                for (model in models) {
                    val languageCode = model.language
                    val display = Locale(languageCode).getDisplayLanguage(Locale.US)
                    modelName.add(display)
                }
                if (modelName.contains(binding.sourceSpinnerChat.selectedItem.toString()) && modelName.contains(
                        binding.resultSpinnerChat.selectedItem.toString()
                    )
                ) {
                    // The overlay is shown here as well because speech input reaches
                    // manageTranslation without having shown it.
                    binding.loadingTxtChat.text = "Please Wait"
                    binding.lay4Chat.isVisible = true
                    binding.loadingChat.isVisible = true
                    translate()
                } else {
                    showDialogDown()
                }
            }.addOnFailureListener {
                // The overlay is hidden so the screen is usable again after the failed lookup.
                showMessage("Failed To Access Downloaded Models")
                binding.lay4Chat.isVisible = false
                binding.loadingChat.isVisible = false
            }
    }

    /**Handle Reverse Language*/
    private fun reverseLangChat() {
        // Source takes the old result row and result takes the old source row.
        binding.sourceSpinnerChat.setSelection(posDropDown2)
        binding.resultSpinnerChat.setSelection(posDropDown1)
    }

    /**Handle getting available Languages*/
    private fun getAvailableLanguages() {
        // The codes are kept so that an index chosen in a spinner leads back to the code behind
        // the displayed name.
        languageIds = TranslateLanguage.getAllLanguages()
        for (lang in languageIds!!) {
            val display = Locale(lang).getDisplayLanguage(Locale.US)
            languagesList1?.add(display)
        }
    }

    /**Handle download dialog*/
    private fun showDialogDown() {
        // A new builder, binding and dialog are made on each call and stored in downBuilder and
        // downDialog; the dialog cannot be cancelled, so only its two buttons close it.
        downBuilder = AlertDialog.Builder(requireActivity())
        val binding: DialogDownloadLanguageBinding = DataBindingUtil.inflate(
            LayoutInflater.from(context), R.layout.dialog_download_language, null, false
        )
        downBuilder.setView(binding.root)
        downDialog = downBuilder.create()
        downDialog.setCancelable(false)
        downDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        binding.btnNoDownDialog.setOnClickListener {
            binding.btnNoDownDialog.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.btn_effect
                )
            )
            // this.binding is the fragment's layout, not the dialog binding declared above;
            // declining clears the overlay and skips the translation.
            this.binding.lay4Chat.isVisible = false
            this.binding.loadingChat.isVisible = false
            if (downDialog.isShowing) {
                downDialog.dismiss()
            }
        }
        binding.btnYesDownDialog.setOnClickListener {
            binding.btnYesDownDialog.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.btn_effect
                )
            )
            // The download starts before the dialog closes, and the dialog does not wait for it.
            downloadLanguage()
            if (downDialog.isShowing) {
                downDialog.dismiss()
            }
        }
        downDialog.show()
    }

    /**Handle Language Download*/
    private fun downloadLanguage() {
        showMessage("Language Not Available. Downloading Language Please Wait")
        binding.loadingTxtChat.text = "Downloading Language ..."
        binding.lay4Chat.isVisible = true
        binding.loadingChat.isVisible = true
        // downloadModelIfNeeded works on the translator built for the current pair in
        // manageTranslation, so that call must come first; translate runs only if the fragment is
        // still attached when the download finishes.
        translator.downloadModelIfNeeded()
            .addOnSuccessListener {
                if (isAdded && lifecycleActivity != null) {
                    translate()
                }
            }
            .addOnFailureListener {
                // On failure the overlay stays visible with the cannot-download text while the
                // progress indicator is hidden; a back press hides it.
                showMessage("Cannot Download Language")
                binding.loadingTxtChat.text = resources.getString(R.string.cannotDownload)
                binding.lay4Chat.isVisible = true
                binding.loadingChat.isVisible = false
            }
    }

    /**Handle Translation Algorithm*/
    private fun translate() {
        /**Now we check that both languages are same or not*/
        if (firstLang == secondLang) {
            // Compares codes, so a request to translate a language into itself is refused before
            // the translator is called.
            showMessage("Same Translation Language")
            binding.lay4Chat.isVisible = false
            binding.loadingChat.isVisible = false
        } else {
            try {
                // On success the source and the translation are inserted as two ChatModel rows
                // with id 0, the source first, each tagged with its language code and speaker
                // side.
                translator.translate(sourceText)
                    .addOnSuccessListener { translatedText: String ->
                        translatorAppViewModel.insertChatVM(
                            ChatModel(
                                0,
                                sourceText,
                                firstLang,
                                firstSource
                            )
                        )
                        translatorAppViewModel.insertChatVM(
                            ChatModel(
                                0,
                                translatedText,
                                secondLang,
                                secondSource
                            )
                        )
                        binding.lay4Chat.isVisible = false
                        binding.loadingChat.isVisible = false
                    }.addOnFailureListener { e: Exception ->
                        val s = e.localizedMessage
                        // Errors with no localized message show nothing, but the overlay is still
                        // hidden.
                        if (s != null) {
                            showMessage(s)
                        }
                        binding.lay4Chat.isVisible = false
                        binding.loadingChat.isVisible = false
                    }
            } catch (e: Exception) {
                // This branch is reached only when the translate call itself throws, not when the
                // returned task fails.
                showMessage("Translator is closed. Restart App")
            }
        }
    }

    /**
     * Asks for confirmation before deleting all chat messages through the view model. The dialog
     * is rebuilt on each call and cannot be cancelled, and its layout uses the same
     * btnNoDownDialog and btnYesDownDialog ids as the download dialog.
     */
    fun dialogClearAll() {
        clearBuilder = AlertDialog.Builder(requireActivity())
        val binding: DialogClearDataBinding = DataBindingUtil.inflate(
            LayoutInflater.from(context), R.layout.dialog_clear_data, null, false
        )
        clearBuilder.setView(binding.root)
        clearDialog = clearBuilder.create()
        clearDialog.setCancelable(false)
        clearDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        binding.btnNoDownDialog.setOnClickListener {
            binding.btnNoDownDialog.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.btn_effect
                )
            )
            if (clearDialog.isShowing) {
                clearDialog.dismiss()
            }
        }
        binding.btnYesDownDialog.setOnClickListener {
            binding.btnYesDownDialog.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.btn_effect
                )
            )
            // No list is changed here; the adapter only changes when getAllChatVM emits.
            translatorAppViewModel.deleteAllChatVM()
            if (clearDialog.isShowing) {
                clearDialog.dismiss()
            }
        }
        clearDialog.show()
    }

    /**Handle Engine Dialog Selection*/
    override fun showDialogEngine(msg: String) {
        // Reached through SpeakChatFragmentListener, which ChatAdapter receives in onInit. It
        // shows msg with a choice to restart the activity or open the system text-to-speech
        // settings, and can be cancelled at first.
        engineBuilder = AlertDialog.Builder(requireActivity())
        val binding: DialogSpeakEngineBinding = DataBindingUtil.inflate(
            LayoutInflater.from(context), R.layout.dialog_speak_engine, null, false
        )
        engineBuilder.setView(binding.root)
        engineDialog = engineBuilder.create()
        engineDialog.setCancelable(true)
        engineDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        binding.txtMsgEngineDialog.text = msg
        binding.btnRestartEngineDialog.setOnClickListener {
            binding.btnRestartEngineDialog.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.btn_effect
                )
            )
            if (engineDialog.isShowing) {
                engineDialog.dismiss()
            }
            // Recreating the activity rebuilds it together with its fragments.
            lifecycleActivity?.recreate()
        }

        binding.btnSettingsEngineDialog.setOnClickListener {
            binding.btnSettingsEngineDialog.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.btn_effect
                )
            )
            // Once settings have been opened the dialog can no longer be cancelled, so only the
            // restart button dismisses it afterwards.
            engineDialog.setCancelable(false)
            val intent = Intent()
            // The action string opens the system text-to-speech settings screen, and
            // FLAG_ACTIVITY_NEW_TASK starts it in its own task.
            intent.action = "com.android.settings.TTS_SETTINGS"
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
        engineDialog.show()
    }
}
