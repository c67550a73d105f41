/*
 * Callable that sets the shared delete-dialog flag to true on each call.
 */
package cz.talrotro.dejfixhub.ui

import androidx.compose.runtime.MutableState

class ShowDeleteDialog(
    private val deleteDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        deleteDialogState.value = true
    }
}
