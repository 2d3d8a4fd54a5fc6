package chat.ramble.android.ui.screen

/** One of the four home panes. */
enum class HomePane { NETWORK, DMS, CONTACTS, NODES }
