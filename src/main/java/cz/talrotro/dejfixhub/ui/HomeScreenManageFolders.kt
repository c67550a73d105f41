/*
 * Click handler that only sets the shared manageFolders flag to true.
 */
package cz.talrotro.dejfixhub.ui

import androidx.compose.runtime.MutableState

class HomeScreenManageFolders(
    private val manageFolders: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        manageFolders.value = true
    }
}
