/*
 * Turns characters into 5×7 bitmap glyphs for pixel text. glyph handles space itself and passes
 * everything else through fold, which uppercases the character and maps accented Latin letters,
 * Cyrillic variants and typographic punctuation onto characters the table holds, then looks the
 * result up in glyphs. Lookups never fail: any character without an entry gets the MISSING box.
 * The table holds only capitals, so lowercase text renders as capitals.
 */
package chat.ramble.domain.mcoimg

/**
 * The glyph set: 5×7 bitmaps for Latin capitals, digits, punctuation and
 * Cyrillic capitals, with common Latin accents folded to the ASCII look.
 *
 * Every glyph is 5 columns wide and 7 rows tall; row bit 0 is the glyph's
 * RIGHT column.
 */
object McoImageFont {

    /**
     * Every row must fit in WIDTH bits, so row values stay within 0..31; with bit 0 the right
     * column, value 16 is the left one.
     */
    const val WIDTH = 5
    const val HEIGHT = 7

    /** The glyph for [c] — a [HEIGHT]-row bitmap, never null (miss = box). */
    fun glyph(c: Char): IntArray = when {
        // Space is caught here because glyphs has no ' ' entry; without this branch it would draw
        // as the box. BLANK, MISSING and table rows are shared arrays, so callers must not write
        // into a glyph.
        c == ' ' -> BLANK
        else -> glyphs[fold(c)] ?: MISSING
    }

    /** Folds accented Latin, Cyrillic variants and typographic punctuation to glyphs the set has. */
    private fun fold(c: Char): Char {
        // Uppercasing first lets both cases reach the same entries: 'é' becomes 'É', index 9 in
        // LATIN_FROM, and LATIN_TO[9] is 'E'. 'ß' has no single-char uppercase, so it passes
        // through unchanged and is caught by its own branch below.
        val uc = c.uppercaseChar()
        // indexOf gives -1 on a miss, which takeIf turns into null so the when below runs.
        LATIN_FROM.indexOf(uc).takeIf { it >= 0 }?.let { return LATIN_TO[it] }
        // Every target below has its own entry in glyphs, so these characters never fall through
        // to the box.
        return when (uc) {
            '\u0401' -> '\u0415' // Ё → Е
            '\u0407' -> '\u0406' // Ї → І
            '\u0419' -> '\u0418' // Й → И
            '\u040E' -> '\u0423' // Ў → У
            '\u2018', '\u2019' -> '\'' // smart single quotes → '
            '\u201C', '\u201D', '\u201E' -> '"' // smart double quotes → "
            '\u2014' -> '-' // em dash → -
            '\u00DF' -> 'S' // ß → S
            else -> uc
        }
    }

    /**
     * Parallel strings of equal length (29): position i in one pairs with position i in the other,
     * so a letter added to one needs its target at the same place in the other.
     */
    private const val LATIN_FROM = "ÀÁÂÃÄÅÆÇÈÉÊËÌÍÎÏÑÒÓÔÕÖŒÙÚÛÜÝŸ"
    private const val LATIN_TO = "AAAAAAACEEEEIIIINOOOOOOUUUUYY"

    /**
     * Returns the vararg array itself; each call passes literal rows, so every glyph gets its own
     * array.
     */
    private fun glyphRows(vararg rows: Int): IntArray = rows

    private val BLANK = IntArray(HEIGHT)
    /**
     * Fallback for any folded character without an entry, which keeps glyph from ever returning
     * null.
     */
    private val MISSING = intArrayOf(31, 17, 17, 17, 17, 17, 31)

    /**
     * Keys are folded forms only, so a new entry must be an uppercase character that fold can
     * produce, and each row list must hold exactly HEIGHT values. In mapOf a repeated key keeps
     * its last value. Cyrillic letters shaped like Latin ones repeat the Latin rows.
     */
    private val glyphs: Map<Char, IntArray> = mapOf(
        // Latin
        'A' to glyphRows(14, 17, 17, 31, 17, 17, 17),
        'B' to glyphRows(30, 17, 17, 30, 17, 17, 30),
        'C' to glyphRows(14, 17, 16, 16, 16, 17, 14),
        'D' to glyphRows(30, 17, 17, 17, 17, 17, 30),
        'E' to glyphRows(31, 16, 16, 30, 16, 16, 31),
        'F' to glyphRows(31, 16, 16, 30, 16, 16, 16),
        'G' to glyphRows(14, 17, 16, 23, 17, 17, 15),
        'H' to glyphRows(17, 17, 17, 31, 17, 17, 17),
        'I' to glyphRows(14, 4, 4, 4, 4, 4, 14),
        'J' to glyphRows(7, 2, 2, 2, 2, 18, 12),
        'K' to glyphRows(17, 18, 20, 24, 20, 18, 17),
        'L' to glyphRows(16, 16, 16, 16, 16, 16, 31),
        'M' to glyphRows(17, 27, 21, 21, 17, 17, 17),
        'N' to glyphRows(17, 17, 25, 21, 19, 17, 17),
        'O' to glyphRows(14, 17, 17, 17, 17, 17, 14),
        'P' to glyphRows(30, 17, 17, 30, 16, 16, 16),
        'Q' to glyphRows(14, 17, 17, 17, 21, 18, 13),
        'R' to glyphRows(30, 17, 17, 30, 20, 18, 17),
        'S' to glyphRows(15, 16, 16, 14, 1, 1, 30),
        'T' to glyphRows(31, 4, 4, 4, 4, 4, 4),
        'U' to glyphRows(17, 17, 17, 17, 17, 17, 14),
        'V' to glyphRows(17, 17, 17, 17, 17, 10, 4),
        'W' to glyphRows(17, 17, 17, 21, 21, 21, 10),
        'X' to glyphRows(17, 17, 10, 4, 10, 17, 17),
        'Y' to glyphRows(17, 17, 17, 10, 4, 4, 4),
        'Z' to glyphRows(31, 1, 2, 4, 8, 16, 31),
        '0' to glyphRows(14, 17, 19, 21, 25, 17, 14),
        '1' to glyphRows(4, 12, 4, 4, 4, 4, 14),
        '2' to glyphRows(14, 17, 1, 2, 4, 8, 31),
        '3' to glyphRows(31, 2, 4, 2, 1, 17, 14),
        '4' to glyphRows(2, 6, 10, 18, 31, 2, 2),
        '5' to glyphRows(31, 16, 30, 1, 1, 17, 14),
        '6' to glyphRows(6, 8, 16, 30, 17, 17, 14),
        '7' to glyphRows(31, 1, 2, 4, 8, 8, 8),
        '8' to glyphRows(14, 17, 17, 14, 17, 17, 14),
        '9' to glyphRows(14, 17, 17, 15, 1, 2, 12),
        '!' to glyphRows(4, 4, 4, 4, 4, 0, 4),
        '?' to glyphRows(14, 17, 1, 2, 4, 0, 4),
        '.' to glyphRows(0, 0, 0, 0, 0, 12, 12),
        ',' to glyphRows(0, 0, 0, 0, 12, 4, 8),
        ':' to glyphRows(0, 12, 12, 0, 12, 12, 0),
        ';' to glyphRows(0, 12, 12, 0, 12, 4, 8),
        '-' to glyphRows(0, 0, 0, 31, 0, 0, 0),
        '+' to glyphRows(0, 4, 4, 31, 4, 4, 0),
        '=' to glyphRows(0, 0, 31, 0, 31, 0, 0),
        '(' to glyphRows(2, 4, 8, 8, 8, 4, 2),
        ')' to glyphRows(8, 4, 2, 2, 2, 4, 8),
        '[' to glyphRows(14, 8, 8, 8, 8, 8, 14),
        ']' to glyphRows(14, 2, 2, 2, 2, 2, 14),
        '/' to glyphRows(1, 1, 2, 4, 8, 16, 16),
        '\\' to glyphRows(16, 16, 8, 4, 2, 1, 1),
        '#' to glyphRows(10, 10, 31, 10, 31, 10, 10),
        '%' to glyphRows(24, 25, 2, 4, 8, 19, 3),
        '&' to glyphRows(12, 18, 20, 8, 21, 18, 13),
        '@' to glyphRows(14, 17, 23, 21, 23, 16, 14),
        '\u00AB' to glyphRows(0, 5, 10, 20, 10, 5, 0), // «
        '\u00BB' to glyphRows(0, 20, 10, 5, 10, 20, 0), // »
        '"' to glyphRows(10, 10, 10, 0, 0, 0, 0),
        '\'' to glyphRows(12, 4, 8, 0, 0, 0, 0),
        '_' to glyphRows(0, 0, 0, 0, 0, 0, 31),
        // Cyrillic
        '\u0410' to glyphRows(14, 17, 17, 31, 17, 17, 17), // А
        '\u0411' to glyphRows(31, 16, 16, 30, 17, 17, 30), // Б
        '\u0412' to glyphRows(30, 17, 17, 30, 17, 17, 30), // В
        '\u0413' to glyphRows(31, 16, 16, 16, 16, 16, 16), // Г
        '\u0414' to glyphRows(7, 9, 9, 9, 9, 31, 17), // Д
        '\u0415' to glyphRows(31, 16, 16, 30, 16, 16, 31), // Е
        '\u0416' to glyphRows(21, 21, 21, 14, 21, 21, 21), // Ж
        '\u0417' to glyphRows(14, 17, 1, 6, 1, 17, 14), // З
        '\u0418' to glyphRows(17, 17, 19, 21, 25, 17, 17), // И
        '\u041A' to glyphRows(17, 18, 20, 24, 20, 18, 17), // К
        '\u041B' to glyphRows(7, 9, 9, 9, 9, 9, 17), // Л
        '\u041C' to glyphRows(17, 27, 21, 21, 17, 17, 17), // М
        '\u041D' to glyphRows(17, 17, 17, 31, 17, 17, 17), // Н
        '\u041E' to glyphRows(14, 17, 17, 17, 17, 17, 14), // О
        '\u041F' to glyphRows(31, 17, 17, 17, 17, 17, 17), // П
        '\u0420' to glyphRows(30, 17, 17, 30, 16, 16, 16), // Р
        '\u0421' to glyphRows(14, 17, 16, 16, 16, 17, 14), // С
        '\u0422' to glyphRows(31, 4, 4, 4, 4, 4, 4), // Т
        '\u0423' to glyphRows(17, 17, 17, 15, 1, 17, 14), // У
        '\u0424' to glyphRows(4, 14, 21, 21, 21, 14, 4), // Ф
        '\u0425' to glyphRows(17, 17, 10, 4, 10, 17, 17), // Х
        '\u0426' to glyphRows(18, 18, 18, 18, 18, 31, 1), // Ц
        '\u0427' to glyphRows(17, 17, 17, 15, 1, 1, 1), // Ч
        '\u0428' to glyphRows(21, 21, 21, 21, 21, 21, 31), // Ш
        '\u0429' to glyphRows(21, 21, 21, 21, 21, 31, 1), // Щ
        '\u042A' to glyphRows(24, 8, 8, 14, 9, 9, 14), // Ъ
        '\u042B' to glyphRows(17, 17, 17, 29, 21, 21, 29), // Ы
        '\u042C' to glyphRows(16, 16, 16, 30, 17, 17, 30), // Ь
        '\u042D' to glyphRows(14, 17, 1, 7, 1, 17, 14), // Э
        '\u042E' to glyphRows(18, 21, 21, 29, 21, 21, 18), // Ю
        '\u042F' to glyphRows(15, 17, 17, 15, 5, 9, 17), // Я
        // Ukrainian
        '\u0404' to glyphRows(14, 17, 16, 28, 16, 17, 14), // Є
        '\u0406' to glyphRows(14, 4, 4, 4, 4, 4, 14), // І
        '\u0490' to glyphRows(1, 31, 16, 16, 16, 16, 16), // Ґ
    )
}
