/*
 * Shows the downloaded translation languages as a list in which each row carries a delete button.
 * The button deletes that language's downloaded ML Kit translation model and, once deletion
 * succeeds, removes the entry from both lists and animates the row away. `languagesList` and
 * `languagesCode` are parallel lists: the same index gives a language's display name and its code,
 * so the two must stay equally long and in the same order.
 */
package com.ellaren.translatorapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.ellaren.translatorapp.R
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel

class AdapterLanguages(
    private val context: Context,
    private val modelManager: RemoteModelManager,
    private val languagesList: MutableList<String>,
    private val languagesCode: MutableList<String>
) :
    RecyclerView.Adapter<AdapterLanguages.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.layout_language, parent, false)
        return MyViewHolder(v)
    }

    override fun getItemCount(): Int {
        return languagesList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val lang: String = languagesList[position]
        // The position indexes both parallel lists, so `languagesCode` must hold at least as many
        // entries as `languagesList`.
        val langCode: String = languagesCode[position]

        holder.nameLang.text = lang
        holder.discLang.text = "$lang Language is downloaded"


        holder.deleteLang.setOnClickListener {
            // Briefly disable the button to ignore repeated taps
            it?.apply {
                isEnabled = false
                postDelayed({ isEnabled = true }, 500)
            }
            holder.deleteLang.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.btn_effect
                )
            )

            // `langCode` must be a tag that `TranslateLanguage` recognises, because for any other
            // tag `fromLanguageTag` yields null and `!!` throws.
            val model: TranslateRemoteModel =
                TranslateRemoteModel.Builder(TranslateLanguage.fromLanguageTag(langCode)!!).build()
            modelManager.deleteDownloadedModel(model)
                .addOnSuccessListener {
                    Toast.makeText(context, "Deleted", Toast.LENGTH_SHORT).show()
                    // The index is looked up again by code instead of reusing `position`, because
                    // earlier removals may have shifted rows after this one was bound. For
                    // example, after row 0 is deleted, a row bound at position 2 now sits at index
                    // 1. A result of -1 means the code is already gone, so nothing is removed
                    // twice.
                    val index = languagesCode.indexOf(langCode)
                    if (index != -1) {
                        languagesList.removeAt(index)
                        languagesCode.removeAt(index)
                        notifyItemRemoved(index)
                    }
                }
                .addOnFailureListener {
                    // Deletion failures are ignored
                }
        }
    }

    /**
     * Holds the three views of a row, looked up once when the row is inflated.
     */
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nameLang: TextView = itemView.findViewById(R.id.nameLang)
        var discLang: TextView = itemView.findViewById(R.id.discLang)
        var deleteLang: ImageView = itemView.findViewById(R.id.deleteLang)
    }
}
