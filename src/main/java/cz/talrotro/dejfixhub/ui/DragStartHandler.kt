/*
 * Starts a drag for this row: it becomes the dragged row, the offset starts at zero, and it is
 * also the first drop target.
 */
package cz.talrotro.dejfixhub.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class DragStartHandler(
    private val index: Int,
    private val draggingIndex: MutableState<Int?>,
    private val dragOffsetY: MutableState<Float>,
    private val targetIndex: MutableState<Int?>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        draggingIndex.value = index
        dragOffsetY.value = 0f
        // When the target equals the dragged row, ending the drag without moving makes no change.
        targetIndex.value = index
    }
}
