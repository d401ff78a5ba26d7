/*
 * Shows chat messages as bubbles through a `ListAdapter`, which diffs submitted lists by message
 * id. Messages whose source is "sender" get view type 0 and the right-hand layout; every other
 * message gets type 1 and the left-hand layout. Each holder fills in the text and the language's
 * English display name, then wires share, copy and speak buttons. Speaking creates a
 * `TextToSpeech` engine and, when the language cannot be used, passes an explanatory message to
 * `SpeakChatFragmentListener.showDialogEngine`.
 */
package com.ellaren.translatorapp.adapters

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.ellaren.translatorapp.R
import com.ellaren.translatorapp.datamodel.ChatModel
import com.ellaren.translatorapp.interfaces.SpeakChatFragmentListener
import java.util.Locale

class ChatAdapter(
    private val mContext: Context,
    private val speakChatFragmentListener: SpeakChatFragmentListener
) :
    ListAdapter<ChatModel, ChatAdapter.AdapterViewHolder>(WordsComparator()) {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AdapterViewHolder {
        return AdapterViewHolder.create(parent, viewType)
    }

    override fun onBindViewHolder(holder: AdapterViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item, mContext, speakChatFragmentListener)
    }

    /**
     * The comparison is exact, so "sender" gives 0 (right layout). "Sender", "receiver" or any
     * other value gives 1 (left layout).
     */
    override fun getItemViewType(position: Int): Int {
        return if (getItem(position).sourceChatModel != "sender") {
            1
        } else {
            0
        }
    }

    class AdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val txtChatRecycler: TextView = itemView.findViewById(R.id.txtChatRecycler)
        private val langChatRecycler: TextView = itemView.findViewById(R.id.langChatRecycler)
        private val shareChatRecycler: ImageView = itemView.findViewById(R.id.shareChatRecycler)
        private val copyChatRecycler: ImageView = itemView.findViewById(R.id.copyChatRecycler)
        val voiceChatRecycler: ImageView = itemView.findViewById(R.id.voiceChatRecycler)
        /**
         * Holds the engine created most recently, whether by `bind` or by a speak tap. Both paths
         * shut down the previous engine before replacing it.
         */
        lateinit var tts: TextToSpeech

        fun bind(
            item: ChatModel,
            context: Context,
            speakChatFragmentListener: SpeakChatFragmentListener
        ) {
            txtChatRecycler.text = item.textChatModel
            // The stored language code becomes its English name, so "fr" shows as "French".
            langChatRecycler.text =
                Locale(item.langChatModel).getDisplayLanguage(Locale.US)

            // Each bind creates an engine, shutting the previous one down, whose init callback sets
            // this item's language once the engine is ready.
            if (::tts.isInitialized) tts.shutdown()
            tts = TextToSpeech(context
            ) {
                // This init callback sets the language without checking the init status.
                val locale = Locale(item.langChatModel)
                tts.language = locale
            }


            shareChatRecycler.setOnClickListener {
                shareChatRecycler.startAnimation(
                    AnimationUtils.loadAnimation(
                        context,
                        R.anim.btn_effect
                    )
                )
                // Sends the message text as plain text through a system chooser titled "Share to".
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_TEXT, item.textChatModel)
                context.startActivity(Intent.createChooser(shareIntent, "Share to"))
            }

            copyChatRecycler.setOnClickListener {
                copyChatRecycler.startAnimation(
                    AnimationUtils.loadAnimation(
                        context,
                        R.anim.btn_effect
                    )
                )
                val clipboard: ClipboardManager =
                    context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The clip is given a null label and carries only the message text.
                val clip = ClipData.newPlainText(null, item.textChatModel)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show()
            }


            voiceChatRecycler.setOnClickListener {
                voiceChatRecycler.startAnimation(
                    AnimationUtils.loadAnimation(
                        context, R.anim.btn_effect
                    )
                )
                // Every tap replaces tts with a fresh engine and shuts the old one down. Nothing is
                // spoken until that engine's init callback reports SUCCESS.
                if (::tts.isInitialized) tts.shutdown()
                tts = TextToSpeech(context) { status ->
                    if (status == TextToSpeech.SUCCESS) {
                        val locale = Locale(item.langChatModel)
                        tts.language = locale
                        // The result of `setLanguage` for the message's locale decides the branch.
                        // Missing data and an unsupported language are both handled as failure.
                        val resultCode = tts.setLanguage(locale)
                        if (resultCode == TextToSpeech.LANG_MISSING_DATA || resultCode == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.d("TextToSpeech", "Language Not Supported")
                            // The number of installed engines selects the advice. With none, the
                            // user is told TTS is unavailable. With one, they are told to install
                            // the language. With more than one, they are also told to switch
                            // engines. These three cases cover every possible size.
                            when {
                                tts.engines.size == 0 -> {
                                    speakChatFragmentListener.showDialogEngine("Your device does not support Text To Speech (TTS) Engine. Check your device settings if you can install a TTS Engine.")
                                }
                                tts.engines.size == 1 -> {
                                    speakChatFragmentListener.showDialogEngine("Your current Text To Speech (TTS) Engine does not support the selected language. Try to install the selected language.")
                                }
                                tts.engines.size > 1 -> {
                                    speakChatFragmentListener.showDialogEngine("Your current Text To Speech (TTS) Engine does not support the selected language. Check your device settings and change the TTS Engine OR try to install the selected language.")
                                }
                            }
                        } else {

                            // Speech happens only when the default engine's package is
                            // "com.google.android.tts". With any other default engine, this branch
                            // neither speaks nor shows a message.
                            if (tts.defaultEngine.toString() == "com.google.android.tts") {
                                // These codes are matched exactly against `langChatModel`. A match
                                // shows a toast instead of speaking.
                                val notAllowedLangList = arrayListOf(
                                    "sq",
                                    "hr",
                                    "sw",
                                    "cy",
                                )
                                if (notAllowedLangList.contains(item.langChatModel)) {
                                    Toast.makeText(
                                        context,
                                        "This language is currently not available",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    // `QUEUE_ADD` appends to this engine's queue. The engine was
                                    // just created, so its queue is empty and the text plays at
                                    // once.
                                    tts.speak(item.textChatModel, TextToSpeech.QUEUE_ADD, null, null)
                                }
                            }

                        }
                    } else {
                        // Any status other than SUCCESS means the engine failed to start, and the
                        // user is shown the no-engine advice.
                        Log.d("TextToSpeech", "Initialization Failed")
                        speakChatFragmentListener.showDialogEngine("Your device does not support Text To Speech (TTS) Engine. Check your device settings if you can install a TTS Engine.")
                    }
                }

            }

        }

        companion object {
            /**
             * The view type from `getItemViewType` picks the layout: 0 inflates the right-hand
             * bubble, and anything else inflates the left-hand one.
             */
            fun create(parent: ViewGroup, viewType: Int): AdapterViewHolder {

                val viewHolder: AdapterViewHolder
                if (viewType == 0) {
                    viewHolder = AdapterViewHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.layout_chat_right, parent, false)
                    )
                } else {
                    viewHolder = AdapterViewHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.layout_chat_left, parent, false)
                    )
                }

                return viewHolder
            }
        }

    }

    /**
     * Items count as the same message when their ids match. Their contents count as unchanged when
     * `equals` holds, and only changed items are rebound.
     */
    class WordsComparator : DiffUtil.ItemCallback<ChatModel>() {
        override fun areItemsTheSame(oldItem: ChatModel, newItem: ChatModel): Boolean {
            return oldItem.idChatModel == newItem.idChatModel
        }

        override fun areContentsTheSame(oldItem: ChatModel, newItem: ChatModel): Boolean {
            return oldItem == newItem
        }

    }

}
