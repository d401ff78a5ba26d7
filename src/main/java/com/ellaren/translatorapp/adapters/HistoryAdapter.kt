/*
 * Shows past translations as a scrolling list. HistoryAdapter keeps the submitted list of
 * HistoryModel entries, creates holders from the history row layout and binds each entry through
 * AdapterViewHolder.bind, giving it the shared context and TranslatorAppViewModel. Each row lets
 * the user share or copy the translated text, or ask the view model to delete the entry by id. The
 * displayed list is replaced only through new list submissions, which WordsComparator diffs
 * against the current one.
 */
package com.ellaren.translatorapp.adapters

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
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
import com.ellaren.translatorapp.datamodel.HistoryModel
import com.ellaren.translatorapp.viewmodels.TranslatorAppViewModel

/**
 * The context serves for button animations, toasts, the clipboard and the share chooser; the view
 * model handles deletions.
 */
class HistoryAdapter(private val context: Context, private val translatorAppViewModel: TranslatorAppViewModel) :
    ListAdapter<HistoryModel, HistoryAdapter.AdapterViewHolder>(WordsComparator()) {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): AdapterViewHolder {
        return AdapterViewHolder.create(parent)
    }

    override fun onBindViewHolder(holder: AdapterViewHolder, position: Int) {
        // The item comes from the list last given to this ListAdapter; binding never changes that
        // list.
        val current = getItem(position)

        holder.bind(current, context, translatorAppViewModel)

    }

    /**
     * findViewById runs once per holder in these initializers, not on every bind.
     */
    class AdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val sourceTextHistory: TextView = itemView.findViewById(R.id.sourceTxtHistory)
        private val resultTextHistory: TextView = itemView.findViewById(R.id.resultTxtHistory)
        private val fromLangHistory: TextView = itemView.findViewById(R.id.fromLangHistory)
        private val toLangHistory: TextView = itemView.findViewById(R.id.toLangHistory)
        private val shareHistory: ImageView = itemView.findViewById(R.id.shareHistory)
        private val copyHistory: ImageView = itemView.findViewById(R.id.copyHistory)
        private val deleteHistory: ImageView = itemView.findViewById(R.id.deleteHistory)


        /**
         * Because one holder shows many entries over time, all listeners are reassigned here so
         * that share, copy and delete act on the entry currently displayed.
         */
        fun bind(item: HistoryModel, context: Context, translatorAppViewModel: TranslatorAppViewModel) {

            sourceTextHistory.text = item.sourceTxtHistoryModel
            resultTextHistory.text = item.resultTxtHistoryModel
            fromLangHistory.text = item.fromLangHistoryModel
            toLangHistory.text = item.toLangHistoryModel


            shareHistory.setOnClickListener{

                shareHistory.startAnimation(AnimationUtils.loadAnimation(context, R.anim.btn_effect))

                // The intent carries only the result text with a text/plain type; createChooser
                // forces the picker even when a default app is set.
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, item.resultTxtHistoryModel)

                context.startActivity(Intent.createChooser(intent, "Share to"))

            }

            copyHistory.setOnClickListener{

                copyHistory.startAnimation(AnimationUtils.loadAnimation(context, R.anim.btn_effect))
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // A null label is passed, and the copied text is the translation result, not the
                // source.
                val clip = ClipData.newPlainText(null, item.resultTxtHistoryModel)
                clipboard.setPrimaryClip(clip)

                Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show()

            }

            deleteHistory.setOnClickListener{

                deleteHistory.startAnimation(AnimationUtils.loadAnimation(context, R.anim.btn_effect))

                // Deletion is keyed by idHistoryModel; this row stays on screen until a new list
                // without it is submitted.
                translatorAppViewModel.deleteHistoryVM(item.idHistoryModel)

                // The toast appears as soon as the request is handed to the view model, without
                // waiting for any result from it.
                Toast.makeText(context, "Deleted", Toast.LENGTH_SHORT).show()
            }
        }


        companion object {
            fun create(parent: ViewGroup): AdapterViewHolder {
                val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_history, parent, false)
                return AdapterViewHolder(view)
            }
        }
    }

    class WordsComparator : DiffUtil.ItemCallback<HistoryModel>() {
        override fun areItemsTheSame(oldItem: HistoryModel, newItem: HistoryModel): Boolean {
            // Only the identical object matches, so rebuilt entries carrying the same id are
            // treated as different items.
            return oldItem === newItem
        }

        override fun areContentsTheSame(oldItem: HistoryModel, newItem: HistoryModel): Boolean {
            // Reached only for pairs judged the same object above, so the id comparison always
            // holds for them.
            return oldItem.idHistoryModel == newItem.idHistoryModel
        }

    }
}
