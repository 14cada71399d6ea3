/*
 * Turns a View into a g_2 solely by passing it to g_2.a.
 */
package org.galtalin.aggregator.impl.providers.presentation.fragments

import android.view.View
import ap6.g_2

internal object ProvidersListBindingFunction : (View) -> g_2 {
    override fun invoke(view: View): g_2 {
        return g_2.a(view)
    }
}
