/*
 * Bundles the contact, the contact list, the node and the distance unit, unchanged, into the view
 * model's placer input holder.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.DistanceUnit
import chat.ramble.domain.model.Node

internal fun flowNodePlacer(
    contact: Contact?,
    contacts: List<Contact>,
    node: Node?,
    unit: DistanceUnit,
): ContactDetailViewModel.PlacerInputs = ContactDetailViewModel.PlacerInputs(contact, contacts, node, unit)
