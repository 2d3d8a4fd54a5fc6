package chat.ramble.viewmodel

// The city only while the chrome is shown.
internal fun environmentPanel(city: String?, showChrome: Boolean): String? = if (showChrome) city else null
