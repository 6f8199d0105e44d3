/*
 * Creates the binding by reflection in onCreateView and the view model on the first onViewCreated,
 * then calls initView. onDestroyView drops the binding, while the view model lives on.
 */
package com.gartanix.mswhiteboardsdk.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import com.gartanix.basefoundation.base.viewmodel.BaseViewModel
import java.lang.reflect.ParameterizedType

/**
 * Fragment base of the whiteboard screens. The view model and the view binding are created from
 * the subclass's type arguments: the view model when the view is created, the binding with the
 * view and dropped with it. initView runs once both are ready.
 */
abstract class BaseFragment<VM : BaseViewModel, VB : ViewBinding> : Fragment() {

    lateinit var mViewModel: VM

    /** The binding while the view exists, null before onCreateView and after onDestroyView. */
    var _binding: VB? = null
        private set

    /** Valid between onCreateView and onDestroyView. */
    val mViewBind: VB get() = _binding!!

    /** A layout id for subclasses that name theirs; the binding inflates the view either way. */
    open fun layoutId(): Int = 0

    abstract fun initView(savedInstanceState: Bundle?)

    fun isViewModelReady(): Boolean = this::mViewModel.isInitialized

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Index 1 is VB; for example, it is FooBinding in FooFragment : BaseFragment<FooViewModel,
        // FooBinding>.
        @Suppress("UNCHECKED_CAST")
        val bindingClass = typeArgument(1) as Class<VB>
        // Every generated ViewBinding class has a static inflate(LayoutInflater, ViewGroup,
        // boolean); a static call needs no receiver, which is why invoke gets null.
        val inflate = bindingClass.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType)
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        @Suppress("UNCHECKED_CAST")
        _binding = inflate.invoke(null, inflater, container, false) as VB
        return mViewBind.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A recreated view, for example after a return from the back stack, reuses the view model
        // already held, so only the first view creation makes one; ViewModelProvider(this) scopes
        // it to this fragment.
        if (!isViewModelReady()) {
            @Suppress("UNCHECKED_CAST")
            mViewModel = ViewModelProvider(this)[typeArgument(0) as Class<VM>]
        }
        initView(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releasing the binding stops the fragment from holding destroyed views; mViewBind throws
        // until the next onCreateView.
        _binding = null
    }

    /** The whiteboard fragments extend this class directly, so their superclass names both types. */
    private fun typeArgument(index: Int): Class<*> =
        (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[index] as Class<*>
}
