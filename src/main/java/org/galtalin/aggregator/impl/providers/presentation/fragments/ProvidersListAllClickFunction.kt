/*
 * Passes each value it is invoked with, unchanged, to the view model's T4 and holds no other
 * state.
 */
package org.galtalin.aggregator.impl.providers.presentation.fragments

import ol6.b_2
import org.galtalin.aggregator.impl.providers.presentation.viewmodel.ProvidersListViewModel

internal class ProvidersListAllClickFunction(
    private val viewModel: ProvidersListViewModel
): (b_2) -> Unit {
    override fun invoke(category: b_2) {
        viewModel.T4(category)
    }
}
