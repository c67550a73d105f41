/*
 * Click handler that first stores the link's id through UiPrefs as the last opened link, then
 * passes that id to onOpen.
 */
package cz.talrotro.dejfixhub.ui

import android.content.Context

import cz.talrotro.dejfixhub.data.LinkEntity
import cz.talrotro.dejfixhub.util.UiPrefs

class HomeScreenOpenLink(
    private val ctx: Context,
    private val link: LinkEntity,
    private val onOpen: (Long) -> Unit
) : () -> Unit {
    override fun invoke() {
        UiPrefs.setLastOpenLinkId(ctx, link.id)
        onOpen(link.id)
    }
}
