/*
 * Stores the category last passed to T4 in a StateFlow that starts at null, so observers of
 * openedCategory see the newest category to open.
 */
package org.galtalin.aggregator.impl.providers.presentation.viewmodel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ol6.b_2

/**
 * Holds the category whose full providers list the screen is to open.
 */
class ProvidersListViewModel {
    private val openedCategoryState = MutableStateFlow<b_2?>(null)
    val openedCategory: StateFlow<b_2?> = openedCategoryState.asStateFlow()

    fun T4(category: b_2) {
        openedCategoryState.value = category
    }
}
