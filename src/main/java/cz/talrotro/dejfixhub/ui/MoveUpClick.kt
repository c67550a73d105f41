/*
 * Handles a click by launching a repository call, in the given scope, that moves this link up by
 * its id.
 */
package cz.talrotro.dejfixhub.ui

import cz.talrotro.dejfixhub.data.LinkEntity
import cz.talrotro.dejfixhub.data.LinkRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MoveUpClick(
    private val scope: CoroutineScope,
    private val repo: LinkRepository,
    private val link: LinkEntity,
) : () -> Unit {
    override fun invoke() {
        scope.launch { repo.moveUp(link.id) }
    }
}
