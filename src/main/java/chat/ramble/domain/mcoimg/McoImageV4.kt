/*
 * Decodes an MCOimg v4 payload, a bit-packed stream of drawing commands that may be mixed with
 * embedded raster layers, and renders it to an McoImage. Text and app entry points reduce to
 * decodeBody, which runs a BitReader through Decoder.document to build a Document, requires zero
 * padding to the next byte, checks the transport tail, then hands the Document to a Renderer. The
 * Decoder holds the bit widths taken from the header, a weighted figure count and a raster pixel
 * total. The Renderer scan-converts each figure onto a supersampled grid of palette indices under
 * a work budget, then derives per-cell pixels and an averaged ARGB bitmap.
 */
package chat.ramble.domain.mcoimg

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Decoder and renderer for MCOimg v4 vector and mixed payloads.
 */
public object McoImageV4 {
    /**
     * decodeAppPayload reports a wrong subtype byte as its high and low nibbles, so 20 (0x14) is
     * shown as subtype=1 version=4.
     */
    public const val SUBTYPE_VERSION: Int = 20
    /**
     * decodeText strips exactly four characters, which is the length of this prefix.
     */
    public const val TEXT_PREFIX: String = "im4:"

    /**
     * Largest width or height, in pixels, accepted for an embedded raster layer during validation.
     */
    private const val MAX_SIZE = 256
    /**
     * margin(size) is ceil(size / MARGIN_DIVISOR) clamped to 1..MAX_MARGIN, so size 64 gives 8,
     * size 200 gives 16 and size 1 gives 1.
     */
    private const val MARGIN_DIVISOR = 8
    private const val MAX_MARGIN = 16
    /**
     * Counted with weights across the whole document: each figure counts 1 and a group also counts
     * all of its descendants.
     */
    private const val MAX_FIGURES = 8_192
    /** Bounds the total pixels of all raster layers. */
    private const val MAX_RASTER_PIXELS = 262_144
    /**
     * Group nesting is rejected once the current depth reaches this value, so groups nest at most
     * eight levels below the top level.
     */
    private const val MAX_GROUP_DEPTH = 8
    /**
     * Upper bound on the member count of one group and on the number of copies in one repeat
     * colour run.
     */
    private const val MAX_RUN = 4_096
    /**
     * Applies to the character length of decoded text, not to its encoded bit length.
     */
    private const val MAX_TEXT_CHARS = 1_024

    /**
     * Sub-opcodes read as a further 4-bit value after OP_EXTENDED; each of the 16 values 0..15
     * names one extended command.
     */
    private const val EXT_AREA_DELTA = 2
    private const val EXT_PATH_BOUNDS = 5
    private const val EXT_PATH_BOUNDS_DELTA = 6
    private const val EXT_PATH_ORTHOGONAL = 4
    private const val EXT_LINE_DELTA = 0
    private const val EXT_LINE_AXIS_DELTA = 1
    private const val EXT_LINE_AXIS_ABSOLUTE = 7
    private const val EXT_ELLIPSE_DEPTH = 8
    private const val EXT_WAVE_DELTA    = 3
    private const val EXT_RASTER_LAYER  = 14
    private const val EXT_REPEAT_BACK   = 9
    private const val EXT_DOT_RUN = 10
    private const val EXT_GROUP = 13
    private const val EXT_REPEAT_COLOR_RUN = 12
    private const val EXT_SET_STYLE = 11
    private const val EXT_ESCAPE = 15

    /**
     * Second-level code read after EXT_ESCAPE; it is the only value extended() accepts there.
     */
    private const val EXT2_TEXT = 0
    /**
     * Primary opcodes are 4-bit values; OP_END ends the top-level stream and is rejected inside a
     * group, whose end is set by its member count instead.
     */
    private const val OP_END               = 0

    private const val OP_LINE              = 5
    private const val OP_PATH_ABSOLUTE     = 9
    private const val OP_PATH_DELTA        = 10
    private const val OP_REPEAT_LAST       = 12
    private const val OP_REPEAT_SHORT      = 14
    private const val OP_ELLIPSE           = 7
    private const val OP_EXTENDED          = 15

    /**
     * A 2-bit selector picks one of these widths for zig-zag deltas; width 5 covers raw values
     * 0..31, which zigZag maps to -16..15.
     */
    private val DELTA_WIDTHS = intArrayOf(3, 4, 5, 6)
    /**
     * Built once and shared by every render; if creating the backend throws, it stays null and all
     * text uses the built-in font.
     */
    private val platformTextBackend: McoTextBackend? by lazy {
        runCatching { createMcoTextBackend() }.getOrNull()
    }

    public fun decodeText(text: String): McoImage {
        if (!text.startsWith(TEXT_PREFIX)) invalid("Missing im4: prefix")
        // The remainder after the prefix is decoded with the v3 Base91 codec, and the resulting
        // bytes are parsed as a raw v4 body.
        return decodeBody(McoImageV3.Base91.decode(text.substring(4)))
    }

    public fun decodeAppPayload(payload: ByteArray): McoImage {
        // Byte 0 must equal SUBTYPE_VERSION; the remaining bytes form the body passed to
        // decodeBody.
        if (payload.isEmpty()) invalid("Invalid MCOimg v4 app payload")
        val subtype = payload[0].toInt() and 0xff
        if (subtype != SUBTYPE_VERSION) {
            invalid("Unsupported MCOimg app subtype=${subtype shr 4} version=${subtype and 0x0f}")
        }
        return decodeBody(payload.copyOfRange(1, payload.size))
    }

    public fun decodeBody(body: ByteArray): McoImage {
        if (body.isEmpty()) invalid("MCOimg v4 payload too short")
        // The reader starts at bit 8, so the first body byte is never read as command bits; an
        // empty body is rejected just above.
        val reader = BitReader(body, startBit = 8)
        val doc = Decoder(reader).document()
        // Order matters: the padding bits up to the next byte boundary must all be zero, and only
        // then does byteOffset mark where the transport tail starts.
        reader.finishByte()
        readTail(body, reader.byteOffset)
        return Renderer(doc).render()
    }

    /**
     * Checks the optional transport tail after the bit stream. A flags byte allows only bits 0 and
     * 1. Bit 0 adds a LEB128 length and that many skipped name bytes. Bit 1 adds four skipped
     * bytes. The tail must end exactly at the body's end. For example, tail bytes 01 03 x y z are
     * flags 1, length 3 and three skipped bytes, ending exactly at the end.
     */
    private fun readTail(body: ByteArray, start: Int) {
        if (start >= body.size) return
        var p = start
        val flags = body[p++].toInt() and 0xff
        if ((flags and 0xfc) != 0) invalid("Unknown v4 transport flags")
        if ((flags and 0x01) != 0) {
            var count = 0
            var shift = 0
            var length = 0L
            while (true) {
                // At most five length bytes are read; running out of bytes or reaching a sixth
                // length byte is rejected.
                if (p >= body.size || count == 5) invalid("Invalid v4 target name length")
                val b = body[p++].toInt() and 0xff
                length = length or ((b and 0x7f).toLong() shl shift)
                count++
                if ((b and 0x80) == 0) {
                    // A final zero group after earlier bytes, such as 83 00 for the value 3, is a
                    // longer encoding of a shorter value and is refused.
                    if (count > 1 && (b and 0x7f) == 0) invalid("Non-canonical v4 varuint")
                    break
                }
                shift += 7
            }
            // The name must be at least one byte and fit in the bytes that remain.
            if (length <= 0 || length > body.size - p) invalid("Invalid v4 target name")
            p += length.toInt()
        }
        if ((flags and 0x02) != 0) {
            // Bit 1 needs four more bytes; the decoder skips them without reading their content.
            if (body.size - p < 4) invalid("Truncated v4 reply timestamp")
            p += 4
        }
        if (p != body.size) invalid("Trailing v4 transport bytes")
    }

    private fun invalid(message: String): Nothing = throw McoImageException(message)
    /**
     * Number of significant bits: 0 gives 0, 1 gives 1 and 255 gives 8.
     */
    private fun bitLength(value: Int): Int = 32 - java.lang.Integer.numberOfLeadingZeros(value)
    private fun margin(size: Int): Int = minOf(MAX_MARGIN, maxOf(1, (size + MARGIN_DIVISOR - 1) / MARGIN_DIVISOR))
    /**
     * Bits needed to store a coordinate offset by the margin on both sides: size 64 has margin 8,
     * so raw values 0..79 need bitLength(79) = 7 bits.
     */
    private fun coordinateBits(size: Int): Int = maxOf(1, bitLength(size + 2 * margin(size) - 1))
    /**
     * Maps raw values to signed ones: 0→0, 1→-1, 2→1, 3→-2, 4→2.
     */
    private fun zigZag(v: Int): Int = if ((v and 1) == 0) v shr 1 else -((v + 1) shr 1)
    /**
     * A coordinate may extend one margin beyond each edge: for size 64 that is -8..71.
     */
    private fun inRange(value: Int, size: Int): Boolean {
        val m = margin(size)
        return value >= -m && value < size + m
    }
    /**
     * Finds the palette entry for pure black, used as the default stroke. Profiles with global
     * indices return the global index whose colour is black, which matches what readColor returns.
     * Other profiles return the local index, or -1 if no entry is black.
     */
    private fun blackOf(profile: McoPaletteProfile): Int {
        profile.globalIndices?.let { return it.first { McoImagePalettes.global512[it] == 0x000000 } }
        for (i in profile.colors.indices) if (profile.colors[i] == 0x000000) return i
        return -1
    }

    /**
     * fill and stroke hold colour indices as produced by readColor, and null means that part is
     * not drawn; validate keeps width in 1..max(width, height).
     */
    public data class Style(val fill: Int?, val stroke: Int?, val width: Int)

    /**
     * Mutable drawing state shared by the commands of one run; style commands replace style, and
     * text commands may update align and fontSize for later text.
     */
    private class State(var style: Style, var align: Int, var fontSize: Int) {
        /**
         * Groups run on a copy, so style, alignment and font size changes inside a group do not
         * leak to the commands after it.
         */
        fun copy(): State = State(style, align, fontSize)
    }

    /**
     * Decoded figure list plus header data; background null means the canvas starts transparent.
     */
    public data class Document(
        val width: Int,
        val height: Int,
        val profile: McoPaletteProfile,
        val background: Int?,
        val figures: List<Figure>,
    )

    /**
     * Integer cell coordinates; validation allows values up to one margin outside the canvas, so
     * negatives occur.
     */
    public data class Point(val x: Int, val y: Int) {
        fun translated(dx: Int, dy: Int) = Point(x + dx, y + dy)
    }

    /**
     * translated and withStyle always build new figures; the repeat commands use them to copy
     * earlier figures.
     */
    public sealed class Figure(val style: Style) {
        abstract fun translated(dx: Int, dy: Int): Figure
        abstract fun withStyle(style: Style): Figure
    }

    public class Line(val start: Point, val end: Point, style: Style) : Figure(style) {
        override fun translated(dx: Int, dy: Int) = Line(start.translated(dx, dy), end.translated(dx, dy), style)
        override fun withStyle(style: Style) = Line(start, end, style)
    }

    public class Area(
        val ellipse: Boolean,
        val first: Point,
        val second: Point,
        val third: Point,
        style: Style,
    ) : Figure(style) {
        override fun translated(dx: Int, dy: Int) = Area(
            ellipse, first.translated(dx, dy), second.translated(dx, dy), third.translated(dx, dy), style,
        )
        override fun withStyle(style: Style) = Area(ellipse, first, second, third, style)
    }

    public class Wave(
        val start: Point,
        val end: Point,
        val depth: Int,
        val closed: Boolean,
        style: Style,
    ) : Figure(style) {
        override fun translated(dx: Int, dy: Int) =
            Wave(start.translated(dx, dy), end.translated(dx, dy), depth, closed, style)
        override fun withStyle(style: Style) =
            Wave(start, end, depth, closed, style)
    }

    public class Path(
        val points: List<Point>,
        val closed: Boolean,
        style: Style,
    ) : Figure(style) {
        override fun translated(dx: Int, dy: Int) =
            Path(points.map { it.translated(dx, dy) }, closed, style)
        override fun withStyle(style: Style) =
            Path(points, closed, style)
    }

    public class Dot(val point: Point, style: Style) : Figure(style) {
        override fun translated(dx: Int, dy: Int) = Dot(point.translated(dx, dy), style)
        override fun withStyle(style: Style) = Dot(point, style)
    }

    /**
     * A raster layer has a fixed style with no fill or stroke, so withStyle returns the same
     * instance, and the run loop never adds rasters to history.
     */
    public class Raster(val origin: Point, val image: McoImage) : Figure(Style(null, null, 1)) {
        override fun translated(dx: Int, dy: Int) = Raster(origin.translated(dx, dy), image)
        override fun withStyle(style: Style) = this
    }

    public class Text(
        val origin: Point,
        val areaWidth: Int?,
        val fontSize: Int,
        val align: Int,
        val text: String,
        style: Style,
    ) : Figure(style) {
        override fun translated(dx: Int, dy: Int) =
            Text(origin.translated(dx, dy), areaWidth, fontSize, align, text, style)
        override fun withStyle(style: Style) =
            Text(origin, areaWidth, fontSize, align, text, style)
    }

    /**
     * A group's style is the state when the group began; withStyle pushes a new style into every
     * child recursively.
     */
    public class Group(val figures: List<Figure>, style: Style) : Figure(style) {
        override fun translated(dx: Int, dy: Int) =
            Group(figures.map { it.translated(dx, dy) }, style)
        override fun withStyle(style: Style) =
            Group(figures.map { it.withStyle(style) }, style)
    }

    /**
     * Reads bits least significant bit first within each byte, and index counts bits from the
     * start of the array.
     */
    private class BitReader(
        private val bytes: ByteArray,
        startBit: Int,
    ) {
        private var index = startBit
        private val limit = bytes.size * 8
        val remainingBits: Int get() = limit - index
        /**
         * Rounds the bit position up, giving the first byte that has not been partly consumed.
         */
        val byteOffset: Int get() = (index + 7) shr 3

        fun readBit(): Boolean = readBits(1) != 0

        /**
         * Each bit read becomes the next higher bit of the result, so reading 3 bits from a byte
         * 0b00000110 at bit 0 gives 6; widths over 31 and reads past the end are rejected.
         */
        fun readBits(bits: Int): Int {
            if (bits !in 0..31 || index + bits > limit) invalid("Unexpected end of v4 bits")
            var value = 0
            for (shift in 0 until bits) {
                val absolute = index
                val bit = (bytes[absolute shr 3].toInt() shr (absolute and 7)) and 1
                value = value or (bit shl shift)
                index = absolute + 1
            }
            return value
        }

        /**
         * Prefix code: 0 plus 2 bits gives 0..3, 10 plus 4 bits gives 4..19, 110 plus 8 bits gives
         * 20..275, and 111 plus a bit varuint gives larger values. For example, 10 is a 1 bit, a 0
         * bit, then 6 in four bits.
         */
        fun readCompactUint(): Int {
            if (!readBit()) return readBits(2)
            if (!readBit()) return 4 + readBits(4)
            if (!readBit()) return 20 + readBits(8)
            val canonical = canonicalVarUint()
            // Values up to 275 have a shorter form, so the varuint branch must carry more than
            // that.
            if (canonical <= 275) invalid("Non-canonical v4 compact uint")
            return canonical
        }

        /**
         * LEB128 read from the bit stream: up to five 8-bit groups, each giving 7 payload bits
         * low-first, with bit 7 meaning more follow. A trailing zero group and results above
         * Int.MAX_VALUE are rejected.
         */
        private fun canonicalVarUint(): Int {
            var value = 0L
            var shift = 0
            repeat(5) { index ->
                val byte = readBits(8)
                val payload = byte and 0x7f
                value = value or (payload.toLong() shl shift)
                if ((byte and 0x80) == 0) {
                    if (index > 0 && payload == 0) invalid("Non-canonical v4 bit varuint")
                    if (value > Int.MAX_VALUE) invalid("V4 varuint is too large")
                    return value.toInt()
                }
                shift += 7
            }
            invalid("V4 bit varuint is too long")
        }

        fun finishByte() {
            val offset = index and 7
            // The padding bits up to the byte boundary must be zero; any set bit fails with an
            // empty message.
            if (offset != 0 && readBits(8 - offset) != 0) invalid("")
        }
    }

    private class Decoder(private val reader: BitReader) {
        /**
         * Set from the header mode; only mixed documents may contain raster layers, and they must
         * contain at least one.
         */
        private var mixed = false
        private lateinit var profile: McoPaletteProfile
        private var width = 0
        private var height = 0
        /**
         * colorBits, xBits, yBits and scalarBits are set once in document() after the dimensions
         * are read, and every later field read depends on them.
         */
        private var colorBits = 0
        private var xBits = 0
        private var yBits = 0
        private var scalarBits = 0
        /**
         * Running pixel total of all decoded raster layers, checked against MAX_RASTER_PIXELS.
         */
        private var rasterPixels = 0
        /**
         * Weighted count of accepted figures; group decoding adjusts it so each group's members
         * are not counted twice.
         */
        private var figureCount = 0

        /**
         * A group weighs 1 plus the weights of its members: a group of two dots and a nested group
         * of three dots weighs 1+1+1+(1+3) = 7.
         */
        private fun weight(figure: Figure): Int =
            1 + ((figure as? Group)?.figures?.sumOf { weight(it) } ?: 0)

        /**
         * Header fields are read in a fixed order: a 2-bit mode (only 0 and 1 are valid), a 4-bit
         * palette profile, the dimensions, then the background.
         */
        fun document(): Document {
            val mode = reader.readBits(2)
            if (mode > 1) invalid("Unsupported MCOimg v4 mode")
            mixed = mode == 1
            profile = McoPaletteProfile.entries[reader.readBits(4)]
            readDimensions()
            colorBits = maxOf(1, bitLength(profile.size - 1))
            xBits = coordinateBits(width)
            yBits = coordinateBits(height)
            // Bit width for sizes, depths and font sizes from 1 to the larger side: for 100×40,
            // bitLength(99) gives 7 bits, storing value-1.
            scalarBits = maxOf(1, bitLength(maxOf(width, height) - 1))

            // Bit 0 means the profile's white; bits 1 then 1 give an explicit colour; bits 1 then
            // 0 give null, a transparent background.
            val explicitBackground = reader.readBit()
            val background = if (!explicitBackground) profile.white
                             else if (reader.readBit()) readColor() else null
            // Starting state: no fill, black stroke, width 1, align 0 and font size 12% of the
            // width with a floor of 1, so width 64 gives 7.
            val state = State(
                Style(fill = null, stroke = blackOf(profile), width = 1),
                align = 0, fontSize = maxOf(1, width * 12 / 100),
            )
            val figures = ArrayList<Figure>()
            // A negative stop makes the top-level run continue until OP_END.
            run(state, ArrayList(), figures, stop = -1, topLevel = true)
            if (mixed && figures.none { it is Raster }) invalid("MCOimg v4 mixed document has no raster layers")
            return Document(width, height, profile, background, figures)
        }

        /**
         * Four forms, each allowed only where a shorter one cannot apply, so every size has one
         * encoding. Form 0 is a square up to 64, form 1 is non-square up to 32, and form 2 is
         * non-square up to 64 with one side above 32. Form 3 is followed by a bit: 0 is a square
         * of 65..256, and 1 is non-square up to 256 with one side above 64.
         */
        private fun readDimensions() {
            val form = reader.readBits(2)
            if (form == 0) {
                width = reader.readBits(6) + 1
                height = width
            } else if (form == 1) {
                width = reader.readBits(5) + 1
                height = reader.readBits(5) + 1
                if (width == height) invalid("Non-canonical v4 small square dimensions")
            } else if (form == 2) {
                width = reader.readBits(6) + 1
                height = reader.readBits(6) + 1
                if (width == height || (width <= 32 && height <= 32)) {
                    invalid("Non-canonical v4 medium dimensions")
                }
            } else if (!reader.readBit()) {
                width = reader.readBits(8) + 1
                height = width
                if (width <= 64) invalid("Non-canonical v4 extended square dimensions")
            } else {
                width = reader.readBits(8) + 1
                height = reader.readBits(8) + 1
                if (width == height || (width <= 64 && height <= 64)) {
                    invalid("Non-canonical v4 extended dimensions")
                }
            }
        }

        private fun readColor(): Int {
            // The raw value is a position within the profile; profiles with global indices map it
            // to the global index, and others return it unchanged.
            val value = reader.readBits(colorBits)
            if (value >= profile.size) invalid("Color reference $value is outside ${profile.name}")
            return profile.globalIndices?.get(value) ?: value
        }

        /**
         * A leading 0 bit means null, which clears the fill or stroke it is assigned to.
         */
        private fun optionalColor(): Int? = if (reader.readBit()) readColor() else null

        /**
         * Raw values are offset by the margin: for size 64, raw 0 becomes -8, raw 79 becomes 71,
         * and raw 80 or more is rejected even though 7 bits could hold up to 127.
         */
        private fun coordinate(bits: Int, size: Int): Int {
            val value = reader.readBits(bits)
            if (value >= margin(size) * 2 + size) invalid("MCOimg v4 coordinate is out of range")
            return value - margin(size)
        }
        private fun point(): Point = Point(coordinate(xBits, width), coordinate(yBits, height))
        private fun checkPoint(p: Point) {
            if (!inRange(p.x, width) || !inRange(p.y, height)) {
                invalid("MCOimg v4 point is outside the coordinate range")
            }
        }

        /**
         * Decodes commands into out until OP_END at the top level, or until a group has exactly
         * stop figures. Every figure a command adds is weighed against MAX_FIGURES, validated, and
         * added to this run's history unless it is a raster. Repeat commands read only this
         * history, so a group's inner run cannot repeat figures from outside it.
         */
        private fun run(
            st: State,
            history: MutableList<Figure>,
            out: MutableList<Figure>,
            stop: Int,
            topLevel: Boolean,
            depth: Int = 0,
        ) {
            while (stop < 0 || out.size < stop) {
                val op = reader.readBits(4)
                if (op == OP_END) {
                    // Groups must end by reaching their count; an explicit end marker inside one
                    // is rejected.
                    if (!topLevel) invalid("Unexpected MCOimg v4 end inside group")
                    return
                }
                val before = out.size
                // Raster layers are accepted only in the top-level run of a mixed document.
                val allowRaster = topLevel && mixed
                command(op, st, history, out, allowRaster, depth)
                // Commands such as dot runs add several figures, so a group is rejected if one of
                // them overshoots its declared member count.
                if (stop >= 0 && out.size > stop) invalid("MCOimg v4 group contains too many figures")
                for (index in before until out.size) {
                    val figure = out[index]
                    figureCount += weight(figure)
                    if (figureCount > MAX_FIGURES) invalid("MCOimg v4 has too many figures")
                    validate(figure)
                    if (figure !is Raster) history.add(figure)
                }
            }
        }

        /**
         * Main opcodes: 1 and 2 set or clear fill and stroke, 3 sets width, and 4 and 5 draw a dot
         * and a line. 6 and 7 draw a rectangle and an ellipse from three points, 8 and 13 do the
         * same from two corners, 9 and 10 draw paths and 11 draws a wave. 12 and 14 repeat the
         * last figure, and 15 escapes to extended commands.
         */
        private fun command(
            op: Int,
            st: State,
            history: List<Figure>,
            out: MutableList<Figure>,
            allowRaster: Boolean,
            depth: Int,
        ) {
            when (op) {
                1 -> st.style = st.style.copy(fill = optionalColor())
                2 -> st.style = st.style.copy(stroke = optionalColor())
                // Widths are stored minus one, so the smallest width 1 is encoded as 0.
                3 -> st.style = st.style.copy(width = reader.readBits(scalarBits) + 1)
                4 -> out.add(Dot(point(), st.style))
                OP_LINE -> {
                    val start = point(); out.add(Line(start, point(), st.style))
                }
                6, 7 -> {
                    val a = point(); val b = point(); out.add(Area(op == 7, a, b, point(), st.style))
                }
                8, 13 -> {
                    val dependent = reader.readBit()
                    val a = point(); val b = point()
                    // a and b are opposite corners, and the flag picks the third corner: a=(2,3),
                    // b=(10,8) gives (10,3) when set and (2,8) when not.
                    val c = if (dependent) Point(b.x, a.y) else Point(a.x, b.y)
                    out.add(Area(op == 13, a, b, c, st.style))
                }
                9, 10 -> out.add(path(op, st.style))
                11 -> {
                    val closed = reader.readBit(); val start = point(); val end = point()
                    val direction = reader.readBit()
                    val magnitude = reader.readBits(scalarBits) + 1
                    out.add(Wave(start, end, if (direction) -magnitude else magnitude, closed, st.style))
                }
                OP_REPEAT_LAST -> {
                    val source = history.lastOrNull() ?: invalid("MCOimg v4 repeat has no previous figure")
                    // Copies the newest history figure, moved by zig-zag offsets one bit wider
                    // than a coordinate, and restyles it with the current style; the run loop then
                    // checks that its points are still in range.
                    out.add(source.translated(zigZag(reader.readBits(xBits + 1)), zigZag(reader.readBits(yBits + 1))).withStyle(st.style))
                }
                OP_REPEAT_SHORT -> {
                    val source = history.lastOrNull() ?: invalid("MCOimg v4 repeat has no previous figure")
                    // The short form picks a width of 3 to 6 bits with a 2-bit selector and uses
                    // it for both offsets.
                    val bits = DELTA_WIDTHS[reader.readBits(2)]
                    out.add(source.translated(zigZag(reader.readBits(bits)), zigZag(reader.readBits(bits))).withStyle(st.style))
                }
                OP_EXTENDED -> extended(st, history, out, allowRaster, depth)
                else -> invalid("Unknown MCOimg v4 opcode: $op")
            }
        }

        private fun extended(
            st: State,
            history: List<Figure>,
            out: MutableList<Figure>,
            allowRaster: Boolean,
            depth: Int,
        ) {
            // Commands use the style at entry; those that change style write the new one back to
            // st.
            val style = st.style
            when (val ext = reader.readBits(4)) {
                // The start point is absolute, and the end is a zig-zag delta from it.
                EXT_LINE_DELTA -> {
                    val p = deltaPoints(2); out.add(Line(p[0], p[1], style))
                }
                // One bit picks the axis, vertical when set; the end keeps the other coordinate
                // and moves by a short zig-zag delta, so it is range-checked here.
                EXT_LINE_AXIS_DELTA -> {
                    val axis = reader.readBit()
                    val bits = DELTA_WIDTHS[reader.readBits(2)]
                    val start = point()
                    val delta = zigZag(reader.readBits(bits))
                    val end = if (axis) Point(start.x, start.y + delta)
                              else Point(start.x + delta, start.y)
                    checkPoint(end)
                    out.add(Line(start, end, style))
                }
                // The shared coordinate is read once, followed by the two ends on the other axis;
                // all three use the margin-offset coordinate encoding.
                EXT_LINE_AXIS_ABSOLUTE -> {
                    val vertical = reader.readBit()
                    if (vertical) {
                        val x = coordinate(xBits, width)
                        val a = coordinate(yBits, height); val b = coordinate(yBits, height)
                        out.add(Line(Point(x, a), Point(x, b), style))
                    } else {
                        val y = coordinate(yBits, height)
                        val a = coordinate(xBits, width); val b = coordinate(xBits, width)
                        out.add(Line(Point(a, y), Point(b, y), style))
                    }
                }
                // The third point lies depth cells from the midpoint of first and last,
                // perpendicular to them, and ellipseThird must land on a whole cell.
                EXT_ELLIPSE_DEPTH -> {
                    val first = point(); val last = point()
                    val direction = reader.readBit(); val magnitude = reader.readBits(scalarBits) + 1
                    val third = ellipseThird(first, last, if (direction) -magnitude else magnitude)
                        ?: invalid("Invalid MCOimg v4 ellipse depth")
                    out.add(Area(true, first, last, third, style))
                }
                EXT_AREA_DELTA -> {
                    val ellipse = reader.readBit(); val p = deltaPoints(3)
                    out.add(Area(ellipse, p[0], p[1], p[2], style))
                }
                EXT_WAVE_DELTA -> {
                    val closed=reader.readBit(); val direction=reader.readBit()
                    val depth=reader.readBits(scalarBits)+1; val p=deltaPoints(2)
                    out.add(Wave(p[0],p[1],if(direction)-depth else depth,closed,style))
                }
                // The 3-bit field gives distances 1..8, but 1 is rejected, so this copies one of
                // the 2nd to 8th newest history figures: with five entries, distance 3 selects
                // history[2].
                EXT_REPEAT_BACK -> {
                    val distance = reader.readBits(3) + 1
                    if (distance < 2 || distance > history.size) {
                        invalid("MCOimg v4 repeat back has no matching figure")
                    }
                    val (dx, dy) = repeatOffset(reader.readBit())
                    out.add(history[history.size - distance].translated(dx, dy).withStyle(style))
                }
                EXT_DOT_RUN -> dotRun(style, out)
                // A group reads its member count, runs a nested run on a copy of the state with an
                // empty history, and becomes one Group figure styled with the outer style.
                EXT_GROUP -> {
                    val count = reader.readCompactUint() + 1
                    if (count > MAX_RUN) invalid("MCOimg v4 group is too large")
                    if (depth >= MAX_GROUP_DEPTH) invalid("MCOimg v4 groups are nested too deeply")
                    val inner = st.copy()
                    val group = ArrayList<Figure>()
                    run(inner, ArrayList(), group, count, topLevel = false, depth = depth + 1)
                    // The enclosing run counts the group as a whole, so drop what the inner run counted.
                    figureCount -= group.sumOf { weight(it) }
                    out.add(Group(group, style))
                }
                // Emits 2 or more copies of the newest history figure, each moved by the same
                // offset from the previous copy, so copy n is moved n times. If the changes bit is
                // set, every copy after the first reads an optional colour that replaces the
                // stroke or the fill. The last style used becomes the current style.
                EXT_REPEAT_COLOR_RUN -> {
                    if (history.isEmpty()) invalid("MCOimg v4 repeat color run has no previous figure")
                    val strokeFirst = reader.readBit()
                    val (dx, dy) = repeatOffset(reader.readBit())
                    val count = reader.readCompactUint() + 2
                    if (count > MAX_RUN) invalid("MCOimg v4 repeat run is too long")
                    val changes = reader.readBit()
                    var last = history.last()
                    val occurrenceWeight = weight(last).toLong()
                    var currentStyle = style
                    for (index in 0 until count) {
                        // The budget is checked before each copy, because the run loop adds
                        // weights only after the whole command: with figureCount 8000 and weight
                        // 1, copy index 192 gives 8193 and is rejected.
                        if (figureCount + (index + 1L) * occurrenceWeight > MAX_FIGURES) {
                            invalid("MCOimg v4 has too many figures")
                        }
                        if (index > 0 && changes) {
                            val color = optionalColor()
                            currentStyle = if (strokeFirst) style.copy(stroke = color)
                                           else style.copy(fill = color)
                        }
                        last = last.translated(dx, dy).withStyle(currentStyle)
                        validate(last)
                        out.add(last)
                    }
                    st.style = currentStyle
                }
                EXT_SET_STYLE -> {
                    // Three flag bits choose which fields follow: 1 for fill, 2 for stroke, 4 for
                    // width; at least one must be set.
                    val fields = reader.readBits(3)
                    if (fields == 0) invalid("Empty MCOimg v4 style change")
                    var next = style
                    if ((fields and 1) != 0) next = next.copy(fill = optionalColor())
                    if ((fields and 2) != 0) next = next.copy(stroke = optionalColor())
                    if ((fields and 4) != 0) next = next.copy(width = reader.readBits(scalarBits) + 1)
                    st.style = next
                }
                EXT_PATH_BOUNDS -> out.add(boundsPath(style, delta = false))
                EXT_PATH_BOUNDS_DELTA -> out.add(boundsPath(style, delta = true))
                EXT_PATH_ORTHOGONAL -> out.add(orthogonalPath(style))
                EXT_RASTER_LAYER -> {
                    // Also rejected inside groups, because their inner run passes topLevel =
                    // false.
                    if (!allowRaster) invalid("MCOimg v4 raster layer is only valid at the top level in mixed mode")
                    out.add(rasterLayer())
                }
                EXT_ESCAPE -> {
                    val extension = reader.readBits(4)
                    // After the escape, a further 4-bit code selects the command, and text is the
                    // only one accepted.
                    if (extension != EXT2_TEXT) invalid("Unknown MCOimg v4 extended command: $extension")
                    out.add(text(st))
                }
                else -> invalid("Unknown MCOimg v4 extended opcode: $ext")
            }
        }

        /**
         * With the delta flag, offsets use a short width chosen by 2 bits; without it, they use
         * one bit more than the coordinate widths.
         */
        private fun repeatOffset(delta: Boolean): Pair<Int, Int> {
            if (delta) {
                val bits = DELTA_WIDTHS[reader.readBits(2)]
                return zigZag(reader.readBits(bits)) to zigZag(reader.readBits(bits))
            }
            return zigZag(reader.readBits(xBits + 1)) to zigZag(reader.readBits(yBits + 1))
        }

        /**
         * The first point is absolute; each later point is a zig-zag delta from the one before,
         * all using one shared width, and each is range-checked.
         */
        private fun deltaPoints(count: Int): List<Point> {
            val bits = DELTA_WIDTHS[reader.readBits(2)]
            val points = ArrayList<Point>(count)
            points.add(point())
            while (points.size < count) {
                val previous = points.last()
                val next = Point(
                    previous.x + zigZag(reader.readBits(bits)),
                    previous.y + zigZag(reader.readBits(bits)),
                )
                checkPoint(next)
                points.add(next)
            }
            return points
        }

        /**
         * Paths need at least 2 points when open and 3 when closed. In delta mode, each coordinate
         * carries a flag bit: 1 reads an absolute coordinate, and 0 reads a zig-zag delta from the
         * previous point.
         */
        private fun path(op: Int, style: Style): Path {
            val closed = reader.readBit()
            val bits = if (op == OP_PATH_DELTA) DELTA_WIDTHS[reader.readBits(2)] else 0
            val count = reader.readCompactUint() + if (closed) 3 else 2
            val pointBits = if (op == OP_PATH_DELTA) (bits + 1) * 2 else xBits + yBits
            // Rejects counts the remaining bits cannot hold before allocating: with 100 bits left
            // and delta width 3, each point takes at least 8 bits, so at most 12 more points are
            // allowed.
            if (count - 1 > reader.remainingBits / maxOf(1, pointBits)) {
                invalid("MCOimg v4 path point count exceeds payload")
            }

            val out = ArrayList<Point>(count)
            out.add(point())
            while (out.size < count) {
                if (op == OP_PATH_ABSOLUTE) {
                    out.add(point())
                } else {
                    val previous = out.last()
                    // Used only in delta mode; because it may go outside the range, each resulting
                    // component is checked.
                    fun component(value: Int, shortBits: Int, longBits: Int, size: Int): Int {
                        val next = if (reader.readBit()) coordinate(longBits, size)
                                   else value + zigZag(reader.readBits(shortBits))
                        if (!inRange(next, size)) invalid("MCOimg v4 path coordinate is out of range")
                        return next
                    }
                    out.add(Point(
                        component(previous.x, bits, xBits, width),
                        component(previous.y, bits, yBits, height),
                    ))
                }
            }
            return Path(out, closed, style)
        }

        /**
         * Each step moves along a single axis: one bit picks vertical and a zig-zag delta of the
         * shared width gives the distance.
         */
        private fun orthogonalPath(style: Style): Path {
            val closed = reader.readBit()
            val bits = DELTA_WIDTHS[reader.readBits(2)]
            val count = reader.readCompactUint() + if (closed) 3 else 2
            val out = ArrayList<Point>()
            out.add(point())
            while (out.size < count) {
                val previous = out.last()
                val vertical = reader.readBit()
                val delta = zigZag(reader.readBits(bits))
                val next = if (vertical) Point(previous.x, previous.y + delta)
                           else Point(previous.x + delta, previous.y)
                checkPoint(next)
                out.add(next)
            }
            return Path(out, closed, style)
        }

        /**
         * Points are encoded inside a declared box: an absolute origin, a box width and height,
         * then offsets using just enough bits for the box. A box 10 wide uses bitLength(9) = 4
         * bits, and offsets of 10 or more are rejected.
         */
        private fun boundsPath(style: Style, delta: Boolean): Path {
            val closed = reader.readBit()
            val bits = if (delta) DELTA_WIDTHS[reader.readBits(2)] else 0
            val count = reader.readCompactUint() + if (closed) 3 else 2
            val origin = point()
            val boxWidth = reader.readBits(xBits) + 1
            val boxHeight = reader.readBits(yBits) + 1
            // The box's far corner must also lie within the margin-extended range.
            if (!inRange(origin.x + boxWidth - 1, width) ||
                !inRange(origin.y + boxHeight - 1, height)) {
                invalid("MCOimg v4 path bounds are outside the coordinate range")
            }
            val xRangeBits = maxOf(1, bitLength(boxWidth - 1))
            val yRangeBits = maxOf(1, bitLength(boxHeight - 1))
            val out = ArrayList<Point>()
            if (!delta) {
                while (out.size < count) {
                    out.add(Point(origin.x + reader.readBoundedBits(xRangeBits, boxWidth),
                                  origin.y + reader.readBoundedBits(yRangeBits, boxHeight)))
                }
                return Path(out, closed, style)
            }
            // In delta mode only the first point is a box offset; later points move by zig-zag
            // deltas and must stay inside the box.
            var x = reader.readBoundedBits(xRangeBits, boxWidth)
            var y = reader.readBoundedBits(yRangeBits, boxHeight)
            out.add(Point(origin.x + x, origin.y + y))
            while (out.size < count) {
                x += zigZag(reader.readBits(bits))
                y += zigZag(reader.readBits(bits))
                if (x !in 0 until boxWidth || y !in 0 until boxHeight) {
                    invalid("MCOimg v4 path leaves its bounds")
                }
                out.add(Point(origin.x + x, origin.y + y))
            }
            return Path(out, closed, style)
        }

        /**
         * Reads exactly enough bits for a range and rejects values at or above bound, which more
         * bits could otherwise encode.
         */
        private fun BitReader.readBoundedBits(bits: Int, bound: Int): Int {
            val value = readBits(bits)
            if (value >= bound) invalid("MCOimg v4 coordinate is out of range")
            return value
        }

        /**
         * Emits at least two dots in the current style. Later dots are absolute points, or zig-zag
         * deltas from the previous dot with no per-point flag, so each point costs 2 × width bits
         * in the payload check.
         */
        private fun dotRun(style: Style, out: MutableList<Figure>) {
            val deltaMode = reader.readBit()
            val bits = if (deltaMode) DELTA_WIDTHS[reader.readBits(2)] else 0
            val extra = reader.readCompactUint()
            val count = extra + 2
            val pointBits = if (deltaMode) bits * 2 else xBits + yBits
            if (extra + 1 > reader.remainingBits / maxOf(1, pointBits)) {
                invalid("MCOimg v4 dot run exceeds payload")
            }
            var current = point()
            out.add(Dot(current, style))
            repeat(count - 1) {
                current = if (!deltaMode) point() else {
                    current.translated(zigZag(reader.readBits(bits)), zigZag(reader.readBits(bits)))
                        .also(::checkPoint)
                }
                out.add(Dot(current, style))
            }
        }

        /**
         * Three mask bits control what follows: 1 gives an area width, 2 an alignment of 0..2, and
         * 4 a font size. Alignment and font size are stored in the state, so later text in the
         * same run inherits them.
         */
        private fun text(st: State): Text {
            val origin = point()
            val mask = reader.readBits(3)
            var areaWidth: Int? = null
            if ((mask and 1) != 0) areaWidth = reader.readBits(xBits) + 1
            if ((mask and 2) != 0) {
                val requestedAlign = reader.readBits(2)
                if (requestedAlign == 3) invalid("Invalid MCOimg v4 text alignment")
                st.align = requestedAlign
            }
            if ((mask and 4) != 0) st.fontSize = reader.readBits(scalarBits) + 1
            // The length is counted in bits, not bytes, and is checked against the remaining input
            // before the buffer is allocated.
            val byteLength = reader.readCompactUint()
            if (byteLength > reader.remainingBits) invalid("Unexpected end of v4 bits")
            val bytes = ByteArray((byteLength + 7) / 8)
            // Bits are packed most significant bit first, unlike the reader's own order: 10 bits
            // fill two bytes, and bit 9 sets 0x40 in byte 1.
            for (bit in 0 until byteLength) {
                if (reader.readBit()) bytes[bit shr 3] = (bytes[bit shr 3].toInt() or (0x80 shr (bit and 7))).toByte()
            }
            // Decoding errors from the text codec are raised again as McoImageException with the
            // same message.
            val decoded = try {
                McoTxt.decode(bytes, byteLength)
            } catch (error: McoTxtException) {
                invalid("MCOtxt: ${error.message}")
            }
            if (decoded.length > MAX_TEXT_CHARS) invalid("MCOimg v4 text is too long")
            return Text(origin, areaWidth, st.fontSize, st.align, decoded, st.style)
        }

        /**
         * Rebuilds a v3 body for the nested decoder. Byte 0 stays zero, byte 1 holds the 4-bit
         * field read here in its high nibble and the profile ordinal in its low nibble, and the
         * copied payload bytes follow. The nested image must use the same palette profile.
         */
        private fun rasterLayer(): Raster {
            val origin = point()
            val layerWidth = reader.readBits(4)
            val compressedBytes = reader.readCompactUint()
            if (compressedBytes < 2) invalid("MCOimg v4 raster layer payload too short")
            if (compressedBytes > reader.remainingBits / 8) invalid("Unexpected end of v4 bits")
            val compressed = ByteArray(2 + compressedBytes)
            compressed[1] = ((layerWidth shl 4) or profile.ordinal).toByte()
            for (index in 0 until compressedBytes) {
                compressed[2 + index] = reader.readBits(8).toByte()
            }
            val nested = McoImageV3.decodeBody(compressed)
            if (nested.profile != profile) invalid("MCOimg v4 raster layer palette profile mismatch")
            // The pixel total adds up over all layers, so several small layers can still exceed
            // MAX_RASTER_PIXELS.
            rasterPixels += nested.pixels.size
            if (rasterPixels > MAX_RASTER_PIXELS) invalid("MCOimg v4 raster layers are too large")
            return Raster(origin, nested)
        }

        /**
         * Returns the point depth away from the midpoint of a and b, on the perpendicular. For
         * a=(0,0), b=(4,0) and depth 3 it gives (2,3). For a=(0,0), b=(3,4) and depth 5 it reaches
         * (-2.5, 6.5), which is not whole, so it returns null. Coincident points also return null.
         */
        private fun ellipseThird(a: Point, b: Point, depth: Int): Point? {
            val midX = (a.x + b.x) / 2.0
            val midY = (a.y + b.y) / 2.0
            val dx = (b.x - a.x).toDouble(); val dy = (b.y - a.y).toDouble()
            val length = sqrt(dx * dx + dy * dy)
            if (length == 0.0) return null
            val x = midX + (-dy / length) * depth
            val y = midY + (dx / length) * depth
            val roundedX = x.roundToInt()
            val roundedY = y.roundToInt()
            // Only an exactly integral third point is accepted.
            return if (abs(x - roundedX) > 1.0e-9 || abs(y - roundedY) > 1.0e-9) null
                   else Point(roundedX, roundedY)
        }

        /**
         * Checks each figure's width, point ranges and type rules; group members were already
         * checked by their inner run and are checked again here.
         */
        private fun validate(figure: Figure) {
            val s = figure.style
            if (s.width !in 1..maxOf(width, height)) invalid("Invalid MCOimg v4 stroke width")
            when (figure) {
                is Line -> {
                    checkPoint(figure.start); checkPoint(figure.end)
                }
                is Area -> {
                    checkPoint(figure.first); checkPoint(figure.second); checkPoint(figure.third)
                    // Distinct control points keep rectangle and ellipse shapes from being
                    // degenerate, and give the renderer a nonzero major axis.
                    if (figure.first == figure.second ||
                        figure.first == figure.third ||
                        figure.second == figure.third) {
                        invalid("MCOimg v4 area figure has duplicate control points")
                    }
                }
                is Wave -> {
                    checkPoint(figure.start); checkPoint(figure.end)
                    if (figure.depth == 0 || abs(figure.depth) > maxOf(width,height)) {
                        invalid("Invalid MCOimg v4 wave depth")
                    }
                }
                is Dot -> {
                    checkPoint(figure.point)
                    // Dots are drawn only with their stroke colour, so a dot without one is
                    // refused.
                    if (s.stroke == null) invalid("MCOimg v4 dot requires a stroke color")
                }
                is Path -> figure.points.forEach(::checkPoint)
                is Text -> {
                    checkPoint(figure.origin)
                    if (figure.areaWidth?.let { it !in 1..width } == true) invalid("Invalid MCOimg v4 text area width")
                    if (figure.fontSize !in 1..maxOf(width,height)) invalid("Invalid MCOimg v4 text font size")
                }
                is Raster -> {
                    checkPoint(figure.origin)
                    if (figure.image.width > MAX_SIZE || figure.image.height > MAX_SIZE) {
                        invalid("Invalid raster layer size")
                    }
                }
                is Group -> figure.figures.forEach(::validate)
            }
        }
    }

    /**
     * Draws on a supersampled grid of k×k samples per cell, where k = detail × SS and detail =
     * TARGET_SIDE / larger side, clamped to 2..16. So 64×64 gives detail 6, k 12 and 768 samples
     * per row; 256×256 gives detail 2 and k 4; 16×16 gives detail 16 and k 32.
     */
    private class Renderer(val doc: Document) {
        private val w = doc.width
        private val h = doc.height
        private val detail = maxOf(2, minOf(MAX_DETAIL, TARGET_SIDE / maxOf(w, h)))
        private val k = detail * SS
        private val sw = w * k
        private val sh = h * k
        /**
         * Each sample holds a colour index or TRANSPARENT and starts as the background.
         */
        private val samples = IntArray(sw * sh) { doc.background ?: TRANSPARENT }
        /**
         * Drawing budget of WORK_PER_SAMPLE units per sample; every fill, block and text step
         * spends from it, and overspending aborts decoding.
         */
        private var work = sw * WORK_PER_SAMPLE.toLong() * sh
        /**
         * Kept per renderer so a backend failure switches only this render to the built-in font.
         */
        private var textBackend = platformTextBackend

        private fun spend(units: Long) {
            work -= units
            if (work < 0) invalid("MCOimg v4 drawing is too costly to draw")
        }

        fun render(): McoImage {
            // Figures are drawn in document order, so later ones overwrite earlier samples.
            doc.figures.forEach(::draw)
            return McoImage(
                w, h, doc.profile, cellPixels(),
                if (doc.background == null) TRANSPARENT else null,
                detail,
                bitmap(),
            )
        }

        /**
         * Each cell takes the colour of the sample at its centre: with k = 12, that is offset (6,
         * 6) inside the cell.
         */
        private fun cellPixels(): IntArray = IntArray(w * h) { cell ->
            val x = cell % w; val y = cell / w
            samples[(y * k + k / 2) * sw + x * k + k / 2]
        }

        /**
         * Builds detail × detail output pixels per cell, each averaging an SS×SS block of samples
         * and skipping transparent ones. Alpha is count × 255 / 4, rounded, so 4, 3, 2 and 1
         * opaque samples give 255, 191, 128 and 64. Pixels with no opaque sample stay 0.
         */
        private fun bitmap(): IntArray {
            val palette = doc.profile.colors
            val indices = doc.profile.globalIndices
            val output = IntArray(w * detail * h * detail)
            for (y in 0 until h * detail) for (x in 0 until w * detail) {
                var count = 0; var red = 0; var green = 0; var blue = 0
                for (yy in 0 until SS) {
                    val base = (y * SS + yy) * sw + x * SS
                    for (xx in 0 until SS) {
                        val sample = samples[base + xx]
                        if (sample == TRANSPARENT) continue
                        val argb = palette[sample]
                        red += (argb shr 16) and 0xff; green += (argb shr 8) and 0xff; blue += argb and 0xff
                        count++
                    }
                }
                if (count != 0) {
                    output[y * w * detail + x] =
                        (((count * 255 + 2) / 4) shl 24) or
                        ((red / count) shl 16) or ((green / count) shl 8) or (blue / count)
                }
            }
            return output
        }

        /**
         * Fill is drawn before stroke so outlines sit on top. A dot is a disc of diameter width×k
         * in its stroke colour. An ellipse whose ellipse() result is null is drawn as a line from
         * first to second.
         */
        private fun draw(figure: Figure) {
            val s = figure.style
            when (figure) {
                is Dot -> s.stroke?.let { fill(circle(cx(figure.point), cy(figure.point), s.width * k / 2.0), it) }
                is Line -> stroke(listOf(toSamplePoint(figure.start), toSamplePoint(figure.end)), false, s)
                is Area -> {
                    val points = if (figure.ellipse) ellipse(figure) else rect(figure)
                    if (points == null) stroke(listOf(toSamplePoint(figure.first), toSamplePoint(figure.second)), false, s)
                    else {
                        s.fill?.let { fill(points, it) }
                        stroke(points, true, s)
                    }
                }
                is Path -> {
                    val points = figure.points.map(::toSamplePoint)
                    s.fill?.let { fill(points, it) }
                    stroke(points, figure.closed, s)
                }
                is Wave -> {
                    val points = wave(figure)
                    s.fill?.let { fill(points, it) }; stroke(points, figure.closed, s)
                }
                is Raster -> blit(figure)
                is Text -> text(figure)
                is Group -> figure.figures.forEach(::draw)
            }
        }

        /**
         * Cell centres in sample units: with k = 12, x = 3 maps to 42.
         */
        private fun cx(point: Point) = (point.x + 0.5) * k
        private fun cy(point: Point) = (point.y + 0.5) * k

        private fun toSamplePoint(point: Point) = SamplePoint(cx(point), cy(point))

        /**
         * Polygon of 16 to 256 vertices, about 1.5 per sample of radius.
         */
        private fun circle(cx: Double, cy: Double, radius: Double): List<SamplePoint> {
            val steps = maxOf(16, minOf(256, (radius * 1.5).toInt()))
            return (0 until steps).map { index ->
                val angle = 2.0 * Math.PI * index / steps
                SamplePoint(cx + cos(angle) * radius, cy + sin(angle) * radius)
            }
        }

        /**
         * Parallelogram with first and second as opposite corners and third next to them; the
         * fourth corner is first + second - third. For (0,0), (4,3) and (4,0), that gives (0,3),
         * and the order a, c, b, d goes round the shape.
         */
        private fun rect(area: Area): List<SamplePoint> {
            val a=toSamplePoint(area.first); val b=toSamplePoint(area.second); val c=toSamplePoint(area.third)
            val d=SamplePoint((area.first.x+area.second.x-area.third.x+0.5)*k,
                              (area.first.y+area.second.y-area.third.y+0.5)*k)
            return listOf(a,c,b,d)
        }

        /**
         * first and second end the major axis; the minor radius is the distance of third from that
         * axis. For (0,0), (10,0) and (5,3) it is 3. Below half a cell this returns null. The
         * outline uses 32 to 720 vertices, grown with the size in samples.
         */
        private fun ellipse(area: Area): List<SamplePoint>? {
            val dx=(area.second.x-area.first.x).toDouble(); val dy=(area.second.y-area.first.y).toDouble()
            val majorLength=sqrt(dx*dx+dy*dy)
            val midX=(area.first.x+area.second.x)/2.0; val midY=(area.first.y+area.second.y)/2.0
            val ux=dx/majorLength; val uy=dy/majorLength
            val minorRadius=abs((area.third.x-midX)*(-uy) + (area.third.y-midY)*ux)
            if (minorRadius < 0.5) return null
            val majorRadius=majorLength/2.0
            val steps=maxOf(32, minOf(720, ceil((majorRadius + minorRadius) * k / 2.0).toInt()))
            return (0 until steps).map { index ->
                val angle=2.0*Math.PI*index/steps
                val localX=cos(angle)*majorRadius; val localY=sin(angle)*minorRadius
                SamplePoint(k * (midX + ux*localX - uy*localY + 0.5), (midY + localX*uy + localY*ux + 0.5) * k)
            }
        }

        /**
         * Quadratic Bézier whose control point is twice the depth away from the chord's midpoint
         * on the perpendicular, so the curve's midpoint (t = 0.5) lies exactly depth cells off the
         * chord. It yields steps+1 points, with steps set by arc length / 3 and clamped to 8..256.
         */
        private fun wave(wave: Wave): List<SamplePoint> {
            val p1x=cx(wave.start); val p1y=cy(wave.start); val p2x=cx(wave.end); val p2y=cy(wave.end)
            val dx=p2x-p1x; val dy=p2y-p1y; val length=sqrt(dx*dx+dy*dy)
            if (length == 0.0) return listOf(SamplePoint(p1x,p1y),SamplePoint(p2x,p2y))
            val apex=wave.depth.toDouble()*k
            val controlX=(p1x+p2x)/2.0+(-dy/length)*(2.0*apex)
            val controlY=(p1y+p2y)/2.0+(dx/length)*(2.0*apex)
            val arc=length+abs(apex)
            val steps=maxOf(8, minOf(256, ceil(arc/3.0).toInt()))
            return (0..steps).map { index ->
                val t=index.toDouble()/steps; val it=1.0-t
                SamplePoint(it*it*p1x+2.0*it*t*controlX+t*t*p2x, it*it*p1y+2.0*it*t*controlY+t*t*p2y)
            }
        }

        /**
         * Each non-degenerate segment is filled as a rectangle extended by half the width past
         * both ends, giving square caps. A join is then added at each interior vertex, and at the
         * closing vertex for closed shapes. If every segment is degenerate, a single disc is drawn
         * instead.
         */
        private fun stroke(pts: List<SamplePoint>, closed: Boolean, s: Style) {
            val color = s.stroke ?: return
            val half = s.width*k/2.0
            val segments = ArrayList<Pair<SamplePoint,SamplePoint>>()
            val limit = if (closed) pts.size else pts.size - 1
            for (i in 0 until limit) {
                val p1=pts[i]; val p2=pts[(i+1)%pts.size]
                if (p1.x==p2.x && p1.y==p2.y) continue
                segments.add(p1 to p2)
            }
            if (segments.isEmpty()) return fill(circle(pts.first().x, pts.first().y, half), color)
            for ((p1,p2) in segments) {
                val dx=p2.x-p1.x; val dy=p2.y-p1.y; val length=sqrt(dx*dx+dy*dy)
                val ux=dx/length; val uy=dy/length; val nx=-uy*half; val ny=ux*half
                val ax=ux*half; val ay=uy*half
                fill(listOf(
                    SamplePoint(p1.x-ax+nx,p1.y-ay+ny), SamplePoint(p2.x+ax+nx,p2.y+ay+ny),
                    SamplePoint(p2.x+ax-nx,p2.y+ay-ny), SamplePoint(p1.x-ax-nx,p1.y-ay-ny),
                ), color)
            }
            for (i in segments.indices) {
                if (!closed && i == segments.lastIndex) break
                join(segments[i].first, segments[i].second, segments[(i+1)%segments.size].second, half, color)
            }
        }

        /**
         * Fills the wedge on the outer side of a turn. Straight continuations are skipped. dot = 1
         * + cos of the angle between the normals. Placing the miter tip at b + (n1+n2)·half/dot
         * puts it half/cos(θ/2) from b. Below 0.125 a bevel triangle is used, which caps the miter
         * at four times half the width.
         */
        private fun join(a: SamplePoint, b: SamplePoint, c: SamplePoint, half: Double, color: Int) {
            val in_len=sqrt((b.x-a.x)*(b.x-a.x)+(b.y-a.y)*(b.y-a.y))
            val out_len=sqrt((c.x-b.x)*(c.x-b.x)+(c.y-b.y)*(c.y-b.y))
            if (in_len==0.0 || out_len==0.0) return
            val uix=(b.x-a.x)/in_len; val uiy=(b.y-a.y)/in_len
            val uox=(c.x-b.x)/out_len; val uoy=(c.y-b.y)/out_len
            if (abs(uix*uoy-uiy*uox) < 1.0e-9) return
            val outward = if (uix*uoy-uiy*uox > 0) -1.0 else 1.0
            val n1x=-uiy*outward; val n1y= uix*outward; val n2x=-uoy*outward; val n2y= uox*outward
            val oa = SamplePoint(b.x+n1x*half, b.y+n1y*half)
            val oc = SamplePoint(b.x+n2x*half, b.y+n2y*half)
            val dot = 1.0 + (n1x*n2x + n1y*n2y)
            if (dot < 0.125) return fill(listOf(b, oa, oc), color)
            val miter = half / dot
            val mx = b.x + (n1x+n2x)*miter
            val my = b.y + (n1y+n2y)*miter
            fill(listOf(b, oa, SamplePoint(mx,my), oc), color)
        }

        /**
         * Fills a polygon with the nonzero winding rule, row by row at sample centres y + 0.5. An
         * edge counts when one end is at or above the row and the other strictly below, so shared
         * vertices are not counted twice. Crossings are kept sorted by insertion. Each row costs
         * its edge count plus the samples filled.
         */
        private fun fill(poly: List<SamplePoint>, color: Int) {
            if (poly.size < 3) return
            var top = Double.MAX_VALUE; var bottom = -Double.MAX_VALUE
            for (point in poly) { top = minOf(top, point.y); bottom = maxOf(bottom, point.y) }
            // Rows whose centres lie in [top, bottom): top 3.2 gives first row 3 (centre 3.5), and
            // bottom 7.5 gives last row 6, because row 7's centre 7.5 is not below it.
            val first = maxOf(0, ceil(top - 0.5).toInt())
            val lastWanted = ceil(bottom - 0.5).toInt() - 1
            val last = minOf(sh - 1, lastWanted)
            if (first > last) return
            val intersections = DoubleArray(poly.size)
            val windings = IntArray(poly.size)
            for (y in first..last) {
                val sample=y+0.5; var count=0
                var rowWork = poly.size.toLong()
                for (index in poly.indices) {
                    val a=poly[index]; val b=poly[(index+1)%poly.size]
                    val upward=a.y<=sample && b.y>sample; val downward=b.y<=sample && a.y>sample
                    if (!upward && !downward) continue
                    var position=count++
                    val inserted=a.x+(sample-a.y)*(b.x-a.x)/(b.y-a.y)
                    while (position > 0 && intersections[position-1] > inserted) {
                        intersections[position] = intersections[position-1]
                        windings[position] = windings[position-1]
                        position--
                    }
                    intersections[position] = inserted
                    windings[position] = if (upward) 1 else -1
                }
                var winding=0
                // Fills each span between neighbouring crossings where the running winding is
                // nonzero, covering columns whose centres fall between the crossings, clamped to
                // the grid.
                for (index in 0 until count-1) {
                    winding += windings[index]
                    if (winding == 0) continue
                    val start = maxOf(0, ceil(intersections[index] - 0.5).toInt())
                    val stop = minOf(sw-1, ceil(intersections[index + 1] - 0.5).toInt() - 1)
                    if (stop < start) continue
                    rowWork += (stop - start + 1).toLong()
                    for (x in start..stop) samples[y * sw + x] = color
                }
                spend(rowWork)
            }
        }

        /**
         * Places one raster pixel per cell from the layer origin, each as a k×k block. Pixels off
         * the canvas or equal to the layer's transparent colour are skipped. The whole layer is
         * charged up front, and each block is charged again.
         */
        private fun blit(layer: Raster) {
            val image = layer.image
            spend(image.width.toLong() * image.height)
            for (y in 0 until image.height) {
                val sampleY = layer.origin.y + y
                if (sampleY !in 0 until h) continue
                for (x in 0 until image.width) {
                    val sampleX = layer.origin.x + x
                    if (sampleX !in 0 until w) continue
                    val color = image.pixels[y * image.width + x]
                    if (image.transparentColor == null || color != image.transparentColor) {
                        block(sampleX * k, sampleY * k, k, k, color)
                    }
                }
            }
        }

        /**
         * Clips the rectangle to the grid and charges only the clipped area; nothing is drawn or
         * charged when it is fully outside.
         */
        private fun block(x: Int, y: Int, blockWidth: Int, blockHeight: Int, color: Int) {
            val top = maxOf(0, y)
            val bottom = minOf(sh - 1, y + blockHeight - 1)
            val left = maxOf(0, x)
            val right = minOf(sw - 1, x + blockWidth - 1)
            if (bottom < top || right < left) return
            spend(((bottom - top + 1).toLong()) * (right - left + 1))
            for (sampleY in top..bottom) {
                val rowStart = sampleY * sw
                for (sampleX in left..right) samples[rowStart + sampleX] = color
            }
        }

        /**
         * Non-empty text tries the platform backend first. McoImageException, including budget
         * overruns, is passed on. Any other failure disables the backend and falls back to the
         * built-in font for this figure too.
         */
        private fun text(t: Text) {
            textBackend?.let { backend ->
                if (t.text.isNotEmpty()) {
                    try {
                        systemText(t, backend)
                        return
                    } catch (error: McoImageException) {
                        throw error
                    } catch (failure: Throwable) {
                        // Use the built-in font from now on once the platform backend fails.
                        textBackend = null
                    }
                }
            }
            builtInText(t)
        }

        /**
         * Works in sample units. Line height is ceil(fontSize × 1.209) cells, so font size 10
         * gives 13 cells × k. The default area runs from the origin to the right edge, capped at
         * the canvas width. Each line's baseline centres the cap height in its row. The drawn mask
         * is thresholded at 128.
         */
        private fun systemText(t: Text, backend: McoTextBackend) {
            val left = t.origin.x
            val areaCells = t.areaWidth ?: maxOf(1, minOf(w, w - left))
            val fontPx = (t.fontSize * k).toFloat()
            val cellHeight = ceil(t.fontSize * 1.209).toInt()
            val lineHeight = cellHeight * k
            val maxWidth = areaCells * k
            val ascent = backend.capHeight(fontPx)
            // Each measurement during wrapping costs a fixed amount plus a per-character amount
            // from the budget.
            val lines = wrapMeasured(t.text, maxWidth.toFloat()) { candidate ->
                spend(MEASURE_WORK + candidate.length * MEASURE_WORK_PER_CHAR)
                backend.measure(candidate, fontPx)
            }

            t.style.fill?.let {
                // The fill covers the whole wrapped block, every line included, behind the glyphs.
                block(left * k, t.origin.y * k, maxWidth, lines.size * lineHeight, it)
            }
            val color = t.style.stroke ?: return
            // Drawing height is capped at one line below the grid, so very long texts do not
            // allocate a huge mask.
            val drawHeight = minOf(lines.size * lineHeight, sh + lineHeight)
            val positioned = ArrayList<McoTextLine>()
            lines.forEachIndexed { row, line ->
                val rowTop = row * lineHeight
                if (rowTop >= drawHeight) return@forEachIndexed
                val measured = backend.measure(line, fontPx)
                val offset = when (t.align) {
                    1 -> (maxWidth - measured) / 2f
                    2 -> maxWidth - measured
                    else -> 0f
                }
                positioned.add(McoTextLine(line, offset, rowTop + (lineHeight - ascent) / 2f + ascent))
            }
            spend(maxWidth.toLong() * drawHeight)
            val mask = backend.draw(positioned, fontPx, maxWidth, drawHeight)
            for (row in 0 until drawHeight) {
                val y = t.origin.y * k + row
                if (y !in 0 until sh) continue
                for (column in 0 until maxWidth) {
                    val x = left * k + column
                    if (x !in 0 until sw) continue
                    if ((mask[row * maxWidth + column].toInt() and 0xff) >= 128) {
                        samples[y * sw + x] = color
                    }
                }
            }
        }

        /**
         * Greedy word wrap within each newline-separated paragraph. A word that does not fit alone
         * is split at the longest prefix that fits, with at least one character per piece. The
         * prefix is found by doubling, then bisecting: if six of "abcdefghij" fit, lengths 2 and 4
         * pass, 8 fails, 6 passes, 7 fails, giving "abcdef" then "ghij".
         */
        private fun wrapMeasured(
            text: String,
            maxWidth: Float,
            measure: (String) -> Float,
        ): List<String> {
            val output = ArrayList<String>()
            for (paragraph in text.split('\n')) {
                var line = ""
                for (word in paragraph.split(' ')) {
                    val candidate = if (line.isEmpty()) word else "$line $word"
                    // An empty word on an empty line is always accepted, so repeated spaces at a
                    // line start do not add extra lines.
                    if (measure(candidate) <= maxWidth || (line.isEmpty() && word.isEmpty())) {
                        line = candidate
                        continue
                    }
                    if (line.isNotEmpty()) output.add(line)
                    line = word
                    while (line.length > 1 && measure(line) > maxWidth) {
                        var low = 1
                        var high = 2
                        while (high < line.length && measure(line.substring(0, high)) <= maxWidth) {
                            low = high
                            high = minOf(line.length, high * 2)
                        }
                        while (high - low > 1) {
                            val middle = (low + high) / 2
                            if (measure(line.substring(0, middle)) <= maxWidth) low = middle else high = middle
                        }
                        output.add(line.substring(0, low))
                        line = line.substring(low)
                    }
                }
                output.add(line)
            }
            return output
        }

        /**
         * Draws 5×7 bitmap glyphs in cell units. glyphSize is round(fontSize × 0.7), each dot is
         * glyphSize / 7 cells, and the advance is 6 dots, so font size 10 gives 1-cell dots and a
         * 6-cell advance. Dot edges are rounded to samples, so neighbouring dots meet without
         * gaps. Characters with no glyph leave a blank advance.
         */
        private fun builtInText(t: Text) {
            val left = t.origin.x
            val areaCells = t.areaWidth ?: maxOf(1, minOf(w, w - left))
            val glyphSize = maxOf(1, (t.fontSize * 0.7).roundToInt())
            val cell = glyphSize / 7.0
            val advance = 6 * cell
            val lineHeight = ceil(t.fontSize * 1.209).toInt()
            val lines = wrap(t.text, areaCells, advance)
            t.style.fill?.let { block(left*k, t.origin.y*k, areaCells*k, lines.size*lineHeight*k, it) }
            val color = t.style.stroke ?: return
            for ((row,line) in lines.withIndex()) {
                // GLYPH_WORK is the 35 dots of one glyph, charged per character.
                spend(line.length * GLYPH_WORK)
                // The trailing one-dot gap after the last glyph is left out when aligning.
                val lineWidth = line.length*advance - cell
                val horizontal = when (t.align) {
                    1 -> (areaCells - lineWidth)/2.0; 2 -> areaCells - lineWidth; else -> 0.0
                }
                val startX = left + horizontal
                val startY = t.origin.y + row*lineHeight + (lineHeight-glyphSize)/2.0
                for (index in line.indices) {
                    val glyph = McoImageFont.glyph(line[index]) ?: continue
                    val glyphX = startX + index*advance
                    for (rowBits in 0 until 7) for (bit in 0 until 5) {
                        // Glyph rows are 5-bit values whose most significant bit is the leftmost
                        // dot.
                        if (((glyph[rowBits] shr (4-bit)) and 1) == 0) continue
                        val x1 = ((glyphX + bit*cell)*k).roundToInt()
                        val x2 = ((glyphX + (bit+1)*cell)*k).roundToInt()
                        val y1 = ((startY + rowBits*cell)*k).roundToInt()
                        val y2 = ((startY + (rowBits+1)*cell)*k).roundToInt()
                        block(x1,y1,x2-x1,y2-y1,color)
                    }
                }
            }
        }

        /**
         * Fits floor((areaWidth + one dot) / advance) characters per line, the extra dot allowing
         * for the missing trailing gap, so width 20 with advance 6 fits 3. Lines break at the last
         * space at or before that column; otherwise they are cut hard at the column.
         */
        private fun wrap(text: String, areaWidth: Int, advance: Double): List<String> {
            val columns = maxOf(1, ((areaWidth + advance/6.0) / advance).toInt())
            val out = ArrayList<String>()
            for (paragraph in text.split('\n')) {
                var remaining = paragraph
                while (remaining.length > columns) {
                    // For "hello world" with 8 columns, the space at index 5 is found, giving
                    // "hello" and "world"; a space only at index 0 forces a hard cut.
                    val cut = remaining.lastIndexOf(' ', columns).takeIf { it > 0 } ?: columns
                    out.add(remaining.substring(0, cut).trimEnd()); remaining = remaining.substring(cut).trimStart()
                }
                out.add(remaining)
            }
            return out
        }

        /**
         * Coordinates in sample units, where cell x maps to (x + 0.5) × k at its centre.
         */
        private data class SamplePoint(val x: Double, val y: Double)

        companion object {
            /**
             * Samples per output pixel on each axis; the alpha formula in bitmap() assumes SS × SS
             * = 4.
             */
            const val SS = 2
            /**
             * Marks samples with no colour; bitmap() skips them and cellPixels passes them
             * through.
             */
            const val TRANSPARENT = -1
            const val WORK_PER_SAMPLE = 128
            const val GLYPH_WORK = 7L * 5L
            /**
             * Measuring cost charged per backend measure call during wrapping, plus
             * MEASURE_WORK_PER_CHAR for each character of the candidate.
             */
            const val MEASURE_WORK = 2_048L
            const val MEASURE_WORK_PER_CHAR = 64L
            /**
             * TARGET_SIDE divided by the larger side gives the detail level, clamped to
             * 2..MAX_DETAIL.
             */
            const val MAX_DETAIL = 16
            const val TARGET_SIDE = 384
        }
    }
}
