/*
 * Female variant of the aggregated chart fragment. It sets the inherited category to "F", leaves
 * view building to the base class and clears its own view cache after the view is destroyed.
 */
package net.ib.mn.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class GaonAggregatedGirlFragment : BaseGaonAggregatedFragment() {
    private var viewCache: HashMap<*, *>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The category is assigned before delegating, so the base class already sees "F" while it
        // creates the view.
        this.category = "F"
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
