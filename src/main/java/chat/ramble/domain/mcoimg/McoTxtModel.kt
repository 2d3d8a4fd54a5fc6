/*
 * Per-language symbol tables: literals, TOP4 rows indexed by the previous symbol, and uppercase
 * pairs.
 */
package chat.ramble.domain.mcoimg

internal class McoTxtModel(val primary: String, val extension: String, val startTop4: String, val punctStartTop4: String, val top4: List<String>, val uppercase: String)
