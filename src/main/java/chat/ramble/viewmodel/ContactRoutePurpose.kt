/*
 * Contact actions that may need a network route to be chosen.
 */
package chat.ramble.viewmodel

enum class ContactRoutePurpose { DM, TRACEROUTE, PING }
