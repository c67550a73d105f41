/*
 * Wraps an edit callback and one link into a no-argument click handler that passes the link's id.
 */
package cz.talrotro.dejfixhub.ui

import cz.talrotro.dejfixhub.data.LinkEntity

class HomeScreenEditLink(
    private val onEdit: (Long) -> Unit,
    private val link: LinkEntity
) : () -> Unit {
    override fun invoke() {
        onEdit(link.id)
    }
}
