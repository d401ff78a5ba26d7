/*
 * Base for data binding fragments that keep one root view for the fragment's whole life instead of
 * inflating a new one each time the view is recreated. Subclasses return getPersistentView from
 * onCreateView. In onViewCreated they test and set hasInitializedRootView, so one-time setup runs
 * once per root.
 */
package com.ellaren.translatorapp.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

abstract class BaseFragment<B : ViewDataBinding> : Fragment() {

    /**
     * Set only by the first getPersistentView call; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var binding: B
    protected var hasInitializedRootView = false
    private var persistentView: View? = null

    protected val lifecycleActivity: FragmentActivity?
        get() = activity

    /**
     * Inflates the layout on the first call only. Later calls return the same root, taken off the
     * parent it kept from the previous visit.
     */
    protected fun getPersistentView(inflater: LayoutInflater, container: ViewGroup?, layoutId: Int): View {
        persistentView?.let { root ->
            (root.parent as? ViewGroup)?.removeView(root)
            return root
        }
        // attachToParent is false because the fragment manager adds the root to the container
        // itself.
        binding = DataBindingUtil.inflate(inflater, layoutId, container, false)
        return binding.root.also { persistentView = it }
    }

    /** Through the application context, so a callback that ends after the fragment left its activity can still tell. */
    protected fun showMessage(message: String) {
        Toast.makeText(binding.root.context.applicationContext, message, Toast.LENGTH_SHORT).show()
    }
}
