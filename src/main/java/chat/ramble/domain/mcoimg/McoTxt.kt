/*
 * Decodes a compact bit stream into a String, using per-language symbol tables from McoTxtModels.
 * decode reads a header of version, model generation and one or two language ids. It then loops
 * over variable-length symbols whose unary prefixes pick a TOP4 back-reference, a literal,
 * punctuation, a one-shot SHIFT, a language toggle or an extended control. The current language,
 * context, previous symbol, case mode and pending shift decide which TOP4 row applies and how
 * letters are cased. Bits supplies the stream most significant bit first, and every fault raises
 * McoTxtException.
 */
package chat.ramble.domain.mcoimg

internal object McoTxt {
    private const val LANGUAGE_NONE = 7
    private const val LANGUAGE_COUNT = 7
    private const val GENERATION = 0
    private const val VERSION = 1
    private const val CONTEXT_START = 0
    private const val CONTEXT_AFTER_PUNCT = 1
    private const val CONTEXT_SYMBOL = 2
    private const val SUB_SWITCH_OTHER_LANGUAGE = 0
    private const val SUB_RESET_CONTEXT = 1
    private const val SUB_UTF8_RUN = 2
    private const val SUB_TOGGLE_CASE_MODE = 3
    /**
     * This string has exactly 32 entries, so every 5-bit punctuation index maps to one, and index
     * 31 is the newline.
     */
    private const val PUNCTUATION = " .,!?:;-—_'\"«»“”„‘’()[]/\\@#%&+=\n"

    fun decode(data: ByteArray, bitLength: Int): String {
        // bitLength counts only the meaningful bits, so padding in the last byte is never read.
        if (bitLength < 0 || bitLength > data.size * 8) fail("Invalid MCOtxt bit length")
        val r = Bits(data, bitLength)
        val version = headerField(r)
        if (version != VERSION) fail("Unsupported MCOtxt version $version", true)
        val generation = headerField(r)
        var languageA = r.read(3)
        var languageB = r.read(3).let { if (it == LANGUAGE_NONE) null else it }
        // A Language A of 7 turns Language B into a selector. With 0, 8-bit ids follow and 255
        // means no Language B. With 1, raw UTF-8 follows the 12 header bits, and this return comes
        // before the generation check.
        if (languageA == LANGUAGE_NONE) {
            when (languageB) {
                0 -> {
                    languageA = r.read(8)
                    languageB = r.read(8).let { if (it == 255) null else it }
                    if (languageA == 255) fail("MCOtxt extended Language A cannot be NONE")
                }
                1 -> return rawUtf8(r)
                else -> fail("Unsupported MCOtxt extended language header", true)
            }
        }

        fun checkLanguage(id: Int) {
            if (id >= LANGUAGE_COUNT) fail("Unknown MCOtxt language $id", true)
        }
        if (generation != GENERATION) fail("MCOtxt model generation $generation is not available", true)
        checkLanguage(languageA)
        languageB?.let(::checkLanguage)
        if (languageB == languageA) fail("MCOtxt Language A and B must differ")
        val models = McoTxtModels.generation0

        var language = languageA
        var context = CONTEXT_START
        var previous = -1
        var caseMode = false
        var shift = false
        val out = StringBuilder()
        fun currentModel() = models[language]

        fun reset() { context = CONTEXT_START; previous = -1 }
        fun noShift() { if (shift) fail("MCOtxt SHIFT must be followed by a language symbol") }
        // The uppercase table stores pairs of (upper, lower) characters.
        fun uppercaseOf(model: McoTxtModel, symbol: Char): Char? {
            var i = 1
            while (i < model.uppercase.length) { if (model.uppercase[i] == symbol) return model.uppercase[i-1]; i += 2 }
            return null
        }
        fun emit(model: McoTxtModel, symbol: Char) {
            val upper = uppercaseOf(model, symbol)
            if (shift && upper == null) fail("MCOtxt SHIFT cannot be applied to this symbol")
            // The uppercase form is used when exactly one of caseMode and shift is set, so a SHIFT
            // inside case mode gives lowercase. previous keeps the table symbol whatever case was
            // written.
            out.append(if (upper != null && caseMode != shift) upper else symbol)
            context = CONTEXT_SYMBOL; previous = symbol.code; shift = false
        }
        // Row index: position in primary, or in extension offset by the primary length.
        fun top4Row(model: McoTxtModel): String {
            if (previous < 0) return ""
            // For example, if primary holds 26 letters, extension index 2 maps to top4 row 28.
            val ch = previous.toChar(); val column = model.primary.indexOf(ch).let { if (it >= 0) it else { val e = model.extension.indexOf(ch); if (e >= 0) e + model.primary.length else -1 } }
            return if (column < 0) "" else model.top4[column]
        }

        // Each symbol starts with a unary prefix selecting its kind.
        while (r.remaining > 0) {
            if (r.read(1) == 0) {
                // The TOP4 index codes are 0 for 0, 10 for 1, 110 for 2 and 111 for 3.
                val index = if (r.read(1) == 0) 0 else if (r.read(1) == 0) 1 else r.read(1) + 2
                val model = currentModel()
                val row = when (context) { CONTEXT_START -> model.startTop4; CONTEXT_AFTER_PUNCT -> model.punctStartTop4; else -> top4Row(model) }
                if (index >= row.length) fail("Invalid MCOtxt TOP4 reference")
                emit(model, row[index])
                continue
            }
            if (r.read(1) == 0) {
                val index = r.read(5); val model = currentModel()
                if (index >= model.primary.length) fail("Invalid MCOtxt primary literal")
                emit(model, model.primary[index])
                continue
            }
            if (r.read(1) == 0) {
                noShift(); val index = r.read(5)
                if (index >= PUNCTUATION.length) fail("Invalid MCOtxt punctuation literal")
                val symbol = PUNCTUATION[index]; out.append(symbol)
                when (symbol) {
                    '\n' -> reset()
                    ' ' -> if (context != CONTEXT_SYMBOL) { context = CONTEXT_START; previous = -1 }
                    else -> { context = CONTEXT_AFTER_PUNCT; previous = -1 }
                }
                continue
            }
            if (r.read(1) == 0) {
                val extIndex = r.read(5)
                val model = currentModel()
                if (extIndex >= model.extension.length) fail("Invalid MCOtxt extension literal")
                emit(model, model.extension[extIndex])
                continue
            }
            if (r.read(1) == 0) {
                if (shift) fail("Duplicate MCOtxt SHIFT")
                shift = true
                continue
            }
            if (r.read(1) == 0) {
                noShift()
                // TOGGLE only swaps between A and B, so after SWITCH_OTHER_LANGUAGE moves to a
                // third language it fails.
                val target = languageB ?: fail("MCOtxt TOGGLE_LANGUAGE without Language B")
                language = when (language) { languageA -> target; target -> languageA; else -> fail("MCOtxt TOGGLE_LANGUAGE outside A/B context") }
                reset()
                continue
            }
            noShift()
            when (r.read(3)) {
                SUB_SWITCH_OTHER_LANGUAGE -> {
                    val next = r.read(8); if (next == 255) fail("Invalid MCOtxt SWITCH_OTHER_LANGUAGE")
                    checkLanguage(next); language = next; reset()
                }
                SUB_RESET_CONTEXT -> reset()
                SUB_UTF8_RUN -> {
                    // A run carries 1 to 32 bytes, and each run is decoded strictly on its own, so
                    // a multibyte character cannot span two runs.
                    val count = r.read(5) + 1
                    val bytes = ByteArray(count) { r.read(8).toByte() }
                    out.append(strictUtf8(bytes)); reset()
                }
                SUB_TOGGLE_CASE_MODE -> caseMode = !caseMode
                else -> fail("Unknown MCOtxt extended control", true)
            }
        }
        if (shift) fail("MCOtxt stream ends after SHIFT")
        return out.toString()
    }

    // 3-bit field; the value 7 escapes to an 8-bit extension added to 7.
    private fun headerField(r: Bits): Int { val v = r.read(3); return if (v < LANGUAGE_NONE) v else r.read(8) + LANGUAGE_NONE }
    private fun rawUtf8(r: Bits): String { if (r.read(4) != 0) fail("MCOtxt RAW_UTF8 padding bits must be zero"); if (r.remaining % 8 != 0) fail("MCOtxt RAW_UTF8 payload must be byte-aligned"); return strictUtf8(ByteArray(r.remaining / 8) { r.read(8).toByte() }) }
    /**
     * decodeToString substitutes malformed sequences instead of throwing, so a round trip that
     * changes the bytes exposes invalid UTF-8.
     */
    private fun strictUtf8(bytes: ByteArray): String = bytes.decodeToString().also { if (!it.encodeToByteArray().contentEquals(bytes)) fail("Invalid MCOtxt UTF-8 bytes") }
    /**
     * unsupported is set for unknown versions, generations, languages and control codes, as
     * distinct from malformed structure.
     */
    private fun fail(message: String, unsupported: Boolean = false): Nothing = throw McoTxtException(message, unsupported)

    private class Bits(private val data: ByteArray, private val limit: Int) {
        private var position = 0
        val remaining get() = limit - position
        // Takes bit 7 minus (position mod 8) of byte position/8, most significant first; for
        // example, reading 3 bits at the start of 0b10100000 gives 5.
        fun read(count: Int): Int { if (position + count > limit) fail("Unexpected end of MCOtxt bits"); var result = 0; repeat(count) { val byte = data[position ushr 3].toInt(); result = (result shl 1) or ((byte ushr (7 - (position and 7))) and 1); position++ }; return result }
    }
}
