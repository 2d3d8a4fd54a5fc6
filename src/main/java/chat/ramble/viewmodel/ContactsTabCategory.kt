/*
 * Lists the two categories the contacts tab is divided into.
 */
package chat.ramble.viewmodel

enum class ContactsTabCategory { CHAT, INFRASTRUCTURE }
