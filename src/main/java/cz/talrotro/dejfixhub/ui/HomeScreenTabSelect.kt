/*
 * Adapts switchToTab into a one-argument tab-click callback by capturing the folder tabs,
 * coroutine scope, pager state and folder row list state, so a caller supplies only the index.
 */
package cz.talrotro.dejfixhub.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState

import kotlinx.coroutines.CoroutineScope

class HomeScreenTabSelect(
    private val folderTabs: List<String>,
    private val scope: CoroutineScope,
    private val pagerState: PagerState,
    private val folderRowState: LazyListState
) : (Int) -> Unit {
    override fun invoke(idx: Int) {
        switchToTab(folderTabs, scope, pagerState, folderRowState, idx)
    }
}
