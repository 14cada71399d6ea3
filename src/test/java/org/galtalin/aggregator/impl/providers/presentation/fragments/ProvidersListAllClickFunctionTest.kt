/*
 * Checks that invoking ProvidersListAllClickFunction on a category leaves that very instance,
 * compared by identity, as the view model's opened category.
 */
package org.galtalin.aggregator.impl.providers.presentation.fragments

import ol6.b_2
import org.galtalin.aggregator.impl.providers.presentation.viewmodel.ProvidersListViewModel
import org.junit.Assert.assertSame
import org.junit.Test

class ProvidersListAllClickFunctionTest {
    @Test
    fun clickOnAllHandsTheCategoryToTheViewModel() {
        val viewModel = ProvidersListViewModel()
        val category = b_2()
        ProvidersListAllClickFunction(viewModel)(category)
        assertSame(category, viewModel.openedCategory.value)
    }
}
