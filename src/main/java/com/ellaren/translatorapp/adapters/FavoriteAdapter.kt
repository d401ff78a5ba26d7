/*
 * Shows saved favorite translations as a scrolling list. The ListAdapter holds the current list of
 * FavoriteModel items, onCreateViewHolder inflates one row layout per holder, and onBindViewHolder
 * passes each item, together with the shared context and TranslatorAppViewModel, to the holder's
 * bind. Each row can share, copy or delete its entry. Delete only sends the item's id to the view
 * model; the rows change only when a new list is submitted and WordsComparator diffs it against
 * the old one.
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
import com.ellaren.translatorapp.datamodel.FavoriteModel
import com.ellaren.translatorapp.viewmodels.TranslatorAppViewModel

/**
 * The context is used for animations, toasts, the clipboard service and starting the share
 * chooser, while the view model only receives delete requests.
 */
class FavoriteAdapter(private val context: Context, private val translatorAppViewModel: TranslatorAppViewModel):
    ListAdapter<FavoriteModel, FavoriteAdapter.AdapterViewHolder>(WordsComparator()) {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): AdapterViewHolder {
        return AdapterViewHolder.create(parent)
    }

    override fun onBindViewHolder(holder: AdapterViewHolder, position: Int) {
        // getItem reads from the list most recently submitted to this ListAdapter, so position
        // must be within that list's bounds.
        val current = getItem(position)

        holder.bind(current, context, translatorAppViewModel)

    }

    /**
     * The views are looked up once, when the holder is created, and are reused every time the
     * holder is rebound to another item.
     */
    class AdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val sourceTextFav: TextView = itemView.findViewById(R.id.sourceTextFav)
        private val resultTextFav: TextView = itemView.findViewById(R.id.resultTextFav)
        private val fromLangFav: TextView = itemView.findViewById(R.id.fromLangFav)
        private val toLangFav: TextView = itemView.findViewById(R.id.toLangFav)
        private val shareFav: ImageView = itemView.findViewById(R.id.shareFav)
        private val copyFav: ImageView = itemView.findViewById(R.id.copyFav)
        private val deleteFav: ImageView = itemView.findViewById(R.id.deleteFav)


        /**
         * Holders are recycled, so every call replaces all three click listeners, and each lambda
         * captures the item bound now rather than one shown earlier in this row.
         */
        fun bind(item: FavoriteModel, context: Context, translatorAppViewModel: TranslatorAppViewModel) {

            sourceTextFav.text = item.sourceTxtFavModel
            resultTextFav.text = item.resultTxtFavModel
            fromLangFav.text = item.fromLangFavModel
            toLangFav.text = item.toLangFavModel


            shareFav.setOnClickListener{

                // The button animation starts and the share runs straight after it, without
                // waiting for the animation to end.
                shareFav.startAnimation(AnimationUtils.loadAnimation(context, R.anim.btn_effect))


                // Only the translated result text is sent as plain text, and the chooser always
                // shows the app picker titled "Share to".
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, item.resultTxtFavModel)

                context.startActivity(Intent.createChooser(intent, "Share to"))

            }

            copyFav.setOnClickListener{

                copyFav.startAnimation(AnimationUtils.loadAnimation(context, R.anim.btn_effect))


                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The clip gets no label and holds only the result text, not the source text.
                val clip = ClipData.newPlainText(null, item.resultTxtFavModel)
                clipboard.setPrimaryClip(clip)

                Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show()

            }

            deleteFav.setOnClickListener{

                deleteFav.startAnimation(AnimationUtils.loadAnimation(context, R.anim.btn_effect))

                // The row is not removed here; it disappears only once a list without this id is
                // submitted to the adapter.
                translatorAppViewModel.deleteFavVM(item.idFavModel)
                Toast.makeText(context, "Deleted", Toast.LENGTH_SHORT).show()

            }
        }


        companion object {
            fun create(parent: ViewGroup): AdapterViewHolder {
                val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_favorite, parent, false)
                return AdapterViewHolder(view)
            }
        }
    }

    class WordsComparator : DiffUtil.ItemCallback<FavoriteModel>() {
        override fun areItemsTheSame(oldItem: FavoriteModel, newItem: FavoriteModel): Boolean {
            // Two entries count as the same item only if they are the same object, so a freshly
            // built list with equal values is diffed as removals plus insertions.
            return oldItem === newItem
        }

        override fun areContentsTheSame(oldItem: FavoriteModel, newItem: FavoriteModel): Boolean {
            // DiffUtil calls this only for pairs that passed areItemsTheSame, which here are the
            // same object, so their ids are equal.
            return oldItem.idFavModel == newItem.idFavModel
        }

    }
}
