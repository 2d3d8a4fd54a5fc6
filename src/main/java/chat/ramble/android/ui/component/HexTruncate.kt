package chat.ramble.android.ui.component

/** Shorten a string to `first…last` chars for display. */
fun String.truncatedMiddle(keepEachSide: Int): String =
  if (length <= keepEachSide * 2 + 1) this
  else "${substring(0, keepEachSide)}…${substring(length - keepEachSide)}"
