/*
 * Builds an activity's content and view model from its subclass's type arguments, then hands
 * control to the subclass's setup hooks. onCreate inflates VB by calling its static
 * inflate(LayoutInflater) through reflection and sets the binding's root as content. It then gets
 * VM from the activity's ViewModelProvider and calls initView and then createObserver.
 */
package com.gartanix.basefoundation.base.activity

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import com.gartanix.basefoundation.base.viewmodel.BaseViewModel
import java.lang.reflect.ParameterizedType

/**
 * Activity whose content is the binding VB and whose view model VM is created from the type
 * arguments that the subclass gives, then initView and createObserver run.
 */
abstract class BaseVmVbActivity<VM : BaseViewModel, VB : ViewBinding> : AppCompatActivity() {

    lateinit var mViewModel: VM

    lateinit var mViewBind: VB

    abstract fun initView(savedInstanceState: Bundle?)

    abstract fun createObserver()

    abstract fun showLoading(message: String)

    abstract fun dismissLoading()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The direct superclass must be this class with concrete type arguments, VM first and VB
        // second; a subclass of a subclass fails the ParameterizedType cast.
        val types = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments
        @Suppress("UNCHECKED_CAST")
        mViewBind = (types[1] as Class<VB>).getMethod("inflate", LayoutInflater::class.java)
            .invoke(null, layoutInflater) as VB
        setContentView(mViewBind.root)
        @Suppress("UNCHECKED_CAST")
        mViewModel = ViewModelProvider(this)[types[0] as Class<VM>]
        // Both properties are set by this point, so the hooks may use them.
        initView(savedInstanceState)
        createObserver()
    }
}
