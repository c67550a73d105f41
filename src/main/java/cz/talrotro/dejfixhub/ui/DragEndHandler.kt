/*
 * Ends a drag. It turns the dragged and target rows on this page into positions in the full id
 * list, launches one repository move if the drag changed rows, and then clears the drag state.
 */
package cz.talrotro.dejfixhub.ui

import androidx.compose.runtime.MutableState
import cz.talrotro.dejfixhub.data.LinkEntity
import cz.talrotro.dejfixhub.data.LinkRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DragEndHandler(
    private val pageLinks: List<LinkEntity>,
    private val globalIds: List<Long>,
    private val scope: CoroutineScope,
    private val draggingIndex: MutableState<Int?>,
    private val targetIndex: MutableState<Int?>,
    private val repo: LinkRepository,
    private val dragOffsetY: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        val from = draggingIndex.value
        val to = targetIndex.value
        // Nothing is moved when either index is missing or the row was dropped where it started.
        if (from != null && to != null && to != from) {
            // Page indices are translated to positions in the full list before moving
            val movedId = pageLinks[from].id
            val targetId = pageLinks[to].id
            // For example, if the dragged row has id 42 and 42 is at position 11 in the full list,
            // the move starts from 11.
            val fromGlobal = globalIds.indexOf(movedId)
            val toGlobal = globalIds.indexOf(targetId)
            // indexOf returns -1 for an id not in the full list, and in that case no move is made.
            if (fromGlobal >= 0 && toGlobal >= 0) {
                scope.launch { repo.move(fromGlobal, toGlobal) }
            }
        }
        // The state is cleared on every path, without waiting for the launched move to finish.
        draggingIndex.value = null
        dragOffsetY.value = 0f
        targetIndex.value = null
    }
}
