package com.ellaren.translatorapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.ellaren.translatorapp.IntroScreens
import com.ellaren.translatorapp.databinding.SlidingpageBinding

/**
 * Pages come from three parallel lists, and entry i of each forms page i. The title and text lists
 * need at least as many entries as images.
 */
class SlidingImageAdapter(
    introScreens: IntroScreens,
    images: ArrayList<Int>,
    txtEnglishTitle: ArrayList<String>,
    txtEnglish: ArrayList<String>
) :
    PagerAdapter() {
    private val images: ArrayList<Int>
    private val txtEnglishTitle: ArrayList<String>
    private val txtEnglish: ArrayList<String>
    private val mContext: Context = introScreens


    init {
        this.images = images
        this.txtEnglishTitle = txtEnglishTitle
        this.txtEnglish = txtEnglish
    }

    /*
    * How many images do we have?
    * */
    override fun getCount(): Int {
        // The page count follows images alone. A shorter title or text list throws
        // IndexOutOfBoundsException when that page is built.
        return images.size
    }

    /*
    * This method should create the page for the given position passed to it as an argument.
    * */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layoutInflater = LayoutInflater.from(mContext)
        val binding = SlidingpageBinding.inflate(layoutInflater)
        binding.imageSlide.setImageResource(images[position])
        binding.txt1Slide.text = txtEnglishTitle[position]
        binding.txt2Slide.text = txtEnglish[position]
        container.addView(binding.root, 0)
        // The root view doubles as the page key that destroyItem and isViewFromObject receive.
        return binding.root
    }

    /*
    *  Removes the page from the container for the given position.
    * */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The cast holds because instantiateItem returns the root view as the key.
        container.removeView(`object` as View)
    }

    /*
    * Is the given page Object associated with the page provided by instantiateItem(ViewGroup, int) ?
    * Return true if the page is. Required Method
    * */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }


}
