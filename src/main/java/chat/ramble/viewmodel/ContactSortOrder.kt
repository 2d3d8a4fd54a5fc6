/*
 * Lists the four keys a contact list can be sorted by.
 */
package chat.ramble.viewmodel

enum class ContactSortOrder { NAME, LAST_HEARD, DISTANCE, HOPS }
