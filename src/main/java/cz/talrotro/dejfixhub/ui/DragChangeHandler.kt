/*
 * Keeps the shared drag state current while a row moves. Each pointer move adds its vertical
 * distance to the running offset. Once a row is being dragged, that offset is turned into the row
 * index proposed as the drop target.
 */
package cz.talrotro.dejfixhub.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.consumePositionChange
import cz.talrotro.dejfixhub.data.LinkEntity
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

class DragChangeHandler(
    private val itemHeightPxEstimate: Float,
    private val pageLinks: List<LinkEntity>,
    private val dragOffsetY: MutableState<Float>,
    private val draggingIndex: MutableState<Int?>,
    private val targetIndex: MutableState<Int?>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // Marks the movement as consumed, so other pointer handlers that check consumption ignore
        // this event.
        change.consumePositionChange()
        // This is the total since the drag began, not the distance of this event. The start, end
        // and reset handlers set it back to zero.
        dragOffsetY.value += dragAmount.y
        val dragging = draggingIndex.value
        if (dragging != null) {
            // Estimate how many rows the drag has crossed
            val delta = (dragOffsetY.value / itemHeightPxEstimate).roundToInt()
            // For example, an offset of 130 with an estimate of 60 gives 2.17, which rounds to 2,
            // so row 3 targets row 5. The result is clamped to the rows on this page.
            targetIndex.value = (dragging + delta).coerceIn(0, pageLinks.lastIndex)
        }
    }
}
