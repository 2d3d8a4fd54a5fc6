/*
 * Three contact categories; OTHER holds whatever is neither CHAT nor INFRASTRUCTURE.
 */
package chat.ramble.domain.model

enum class ContactCategory { CHAT, INFRASTRUCTURE, OTHER }
