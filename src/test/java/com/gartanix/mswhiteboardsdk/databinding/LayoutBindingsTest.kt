/*
 * Finds every generated binding class next to CustomToastBinding and inflates each one by
 * reflection under the app's whiteboard theme. For each class it records one message if inflating
 * throws, if the binding has no root, or if any public View field is left null. All the messages
 * are gathered before the single final assertion, so one run lists every broken layout at once.
 */
package com.gartanix.mswhiteboardsdk.databinding

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding
import androidx.viewbinding.ViewBinding
import com.gartanix.basefoundation.base.BaseApp
import com.gartanix.mswhiteboardsdk.view.ColorConstants
import com.gartanix.mswhiteboardsdk.view.LineConstants
import com.gartanix.whiteboardlocal.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.lang.reflect.Modifier

/** Every SDK layout inflates through its binding class, with each view that the binding holds. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApp::class)
class LayoutBindingsTest {

    @Test
    fun everyLayoutInflatesThroughItsBinding() {
        val app = RuntimeEnvironment.getApplication()
        // The board's view model sets these up before any panel opens.
        ColorConstants.init(app)
        LineConstants.init(app)
        // Layouts that refer to theme attributes resolve them from this wrapper's theme, which the
        // bare application context lacks.
        val context = ContextThemeWrapper(app, R.style.Theme_Whiteboard)
        val inflater = LayoutInflater.from(context)
        // The binding classes are listed from the folder that holds the compiled
        // CustomToastBinding. File(URI) only accepts a file URI, so this needs the classes on disk
        // as a directory, not inside a jar.
        val dir = File(CustomToastBinding::class.java.getResource("CustomToastBinding.class")!!.toURI()).parentFile
        val bindings = dir.list()!!.filter { it.endsWith("Binding.class") }.sorted()
            .map { Class.forName("com.gartanix.mswhiteboardsdk.databinding." + it.removeSuffix(".class")) }
        // Pins the count, so adding or removing a layout fails here until the number changes with
        // it.
        assertEquals(54, bindings.size)

        val failures = bindings.mapNotNull { type ->
            try {
                // A null parent with attachToParent false inflates each layout on its own. If the
                // layout throws, reflection wraps the error, and the catch below reports its
                // cause.
                val binding = type.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java,
                    Boolean::class.javaPrimitiveType).invoke(null, inflater, null, false)
                // Covers both view-binding and data-binding classes.
                val root = (binding as? ViewBinding)?.root ?: (binding as ViewDataBinding).root
                // Only instance fields whose type is a View count. Static fields and non-view
                // fields are skipped.
                val unbound = type.fields.filter { !Modifier.isStatic(it.modifiers) && View::class.java.isAssignableFrom(it.type) }
                    .filter { it.get(binding) == null }.map { it.name }
                when {
                    root == null -> "${type.simpleName}: no root"
                    unbound.isNotEmpty() -> "${type.simpleName}: unbound $unbound"
                    else -> null
                }
            } catch (e: Throwable) {
                "${type.simpleName}: ${(e.cause ?: e)}"
            }
        }
        assertTrue(failures.joinToString("\n"), failures.isEmpty())
    }
}
