/*
 * Clears all three drag state values without moving anything, unlike the end handler, which may
 * launch a move first.
 */
package cz.talrotro.dejfixhub.ui

import androidx.compose.runtime.MutableState

class DragResetHandler(
    private val draggingIndex: MutableState<Int?>,
    private val dragOffsetY: MutableState<Float>,
    private val targetIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        draggingIndex.value = null
        dragOffsetY.value = 0f
        targetIndex.value = null
    }
}
