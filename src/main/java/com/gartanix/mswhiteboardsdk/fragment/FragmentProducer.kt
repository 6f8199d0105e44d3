/*
 * Wraps a fragment as a function that returns that same instance on every call.
 */
package com.gartanix.mswhiteboardsdk.fragment

import androidx.fragment.app.Fragment

class FragmentProducer(val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment {
        return fragment
    }
}
