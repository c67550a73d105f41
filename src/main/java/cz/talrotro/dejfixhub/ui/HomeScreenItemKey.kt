/*
 * Supplies list item keys from each link's id, ignoring the index.
 */
package cz.talrotro.dejfixhub.ui

import cz.talrotro.dejfixhub.data.LinkEntity

object HomeScreenItemKey : (Int, LinkEntity) -> Any {
    override fun invoke(i: Int, item: LinkEntity): Any = item.id
}
