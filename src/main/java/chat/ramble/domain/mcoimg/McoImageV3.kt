/*
 * Decodes MCOimg v3 images, either Base91 text or a raw app payload, into a row-major array of
 * color references plus the width, height, palette profile and an optional common color.
 * decodeBody reads a flags byte, then a bit stream through one BitReader: the dimensions, a header
 * byte holding a container and a context, and then container data, which a Decoder turns into
 * pixels. Containers fill a canvas with a background and paste in rectangles decoded by one of
 * sixteen pixel algorithms. Colors come from the profile, from a local palette or from a shared
 * region palette. Every field is range-checked and any bad input throws McoImageException.
 * finish() then requires the stream to be used up exactly, so every read has to happen once and in
 * stream order.
 */
package chat.ramble.domain.mcoimg

/** Implements MCOimg v3 bit-aligned block, region, and background-aware algorithms. */
internal object McoImageV3 {
    /**
     * decodeText requires this prefix, and everything after it is Base91 text.
     */
    const val TEXT_PREFIX = "im3:"
    /**
     * Must equal the first payload byte. The error message splits the byte into its high and low
     * nibbles, so 19 (0x13) is reported as subtype 1, version 3.
     */
    const val SUBTYPE_VERSION = 19

    /**
     * Each signed delta in deltaGeometry must lie in -256..256. The largest dimension
     * readDimensions can produce is also 256, which is 8 bits plus one.
     */
    private const val MAX_SIZE = 256
    private const val MAX_REGIONS = 32
    /**
     * When a common algorithm id equals 31, no algorithm is meant. Instead hybrid mode is on: the
     * real algorithm id follows in 5 more bits, and every region carries a 1-bit override flag.
     */
    private const val HYBRID_COMMON_MARKER = 31

    // Containers
    private const val BLOCK = 0
    private const val COMPACT_BLOCK = 1
    private const val BOUNDS_BLOCK = 2
    private const val COMPACT_BOUNDS_BLOCK = 3
    private const val REGIONS = 4
    private const val COMPACT_REGIONS_STREAM = 5
    private const val SOLID_BACKGROUND = 6
    private const val SOLID_RECTS = 7

    // Algorithms
    private const val RAW_GLOBAL = 0
    private const val RAW_LOCAL = 1
    private const val COMPACT_RLE = 2
    private const val COMPACT_SPARSE = 3
    private const val BI_COLOR_MASK = 4
    private const val ROW_REPEAT = 5
    private const val LZ_PIXELS = 6
    private const val QUADTREE = 7
    private const val BITPLANES = 8
    private const val ADAPTIVE_BITPLANES = 9
    private const val DIRECT_BITPLANES = 10
    private const val COMPACT_ROW_DELTA = 11
    private const val DIRECT_ROW_DELTA = 12
    private const val ROW_DELTA = 13
    private const val VAR_UINT_RLE = 14
    private const val VAR_UINT_SPARSE = 15

    /**
     * LZ match lengths are coded as an offset from this minimum of three pixels.
     */
    private const val MIN_LZ_MATCH = 3

    /**
     * Predictors choose which pixel of the row above a row-delta pixel copies: the same column,
     * the left neighbour or the right neighbour. Left and right wrap around the row ends.
     */
    private const val PREDICT_SAME = 0
    private const val PREDICT_LEFT = 1
    private const val PREDICT_RIGHT = 2

    /**
     * 2-bit scan orders: row-major, column-major, serpentine rows and serpentine columns.
     * fromScanOrder maps stream order back to row-major.
     */
    private const val SCAN_H = 0
    private const val SCAN_V = 1
    private const val SCAN_S = 2
    private const val SCAN_SV = 3

    fun decodeText(text: String): McoImage {
        // Errors from Base91 and from payload parsing also surface as McoImageException.
        if (!text.startsWith(TEXT_PREFIX)) invalid("Missing im3: prefix")
        return decodeAppPayload(Base91.decode(text.substring(TEXT_PREFIX.length)))
    }

    fun decodeAppPayload(payload: ByteArray): McoImage {
        if (payload.isEmpty()) invalid("Invalid MCOimg v3 app payload")
        val subtype = payload[0].toInt() and 0xFF
        if (subtype != SUBTYPE_VERSION) {
            invalid("Unsupported MCOimg app subtype=${subtype shr 4} version=${subtype and 0x0F}")
        }
        // The whole payload is passed on, since decodeBody skips the subtype byte at index 0.
        return decodeBody(payload)
    }

    fun decodeBody(body: ByteArray): McoImage {
        // body[0] is never read here. The flags sit at index 1, and bit reading starts at byte 2.
        if (body.size < 4) invalid("MCOimg v3 payload too short")

        // Flags byte: common color, implicit white, top-level scan and palette profile.
        val flags = body[1].toInt()
        // The scan comes from bits 5-4. For example, flags 0x90 give a common color, scan 1
        // (vertical), no implicit white and profile index 0.
        val scan = (flags and 0x30) shr 4
        val hasCommonColor = flags and 0x80 != 0
        val implicitWhite = flags and 0x40 != 0
        // The low four bits select a McoPaletteProfile by its ordinal.
        val profile = McoPaletteProfile.entries[flags and 0x0F]

        val reader = BitReader(body, 2)
        // The dimension code takes between 8 and 19 bits, depending on its 2-bit tag.
        val (width, height) = readDimensions(reader)

        // The top 3 bits are the container and the low 5 the context. For example, 0x24 = 001
        // 00100 gives container COMPACT_BLOCK with context 4, BI_COLOR_MASK.
        val header = reader.readBits(8)
        val container = header shr 5
        val context = header and 0x1F
        // Only block containers treat the context as an algorithm id. For regions it is the count
        // minus one, for a solid background the low color bits, and for solid rects part of the
        // count.
        val algorithm = if (container in BLOCK..COMPACT_BOUNDS_BLOCK) algorithmFromId(context) else 0

        // BLOCK and COMPACT_BLOCK are split by compactHeader, so each algorithm can use only one
        // of the two containers.
        if (container == BLOCK && compactHeader(algorithm)) {
            invalid("Scan-independent v3 block must use compactBlock")
        }
        if (container == COMPACT_BLOCK && !compactHeader(algorithm)) {
            invalid("compactBlock cannot be used with scan-dependent algorithms")
        }

        // Both checks run before any color or pixel bits are read.
        validateTopLevelScan(container, algorithm, scan)
        // In plain blocks, implicit white is allowed only for the algorithms that read a
        // background. The other containers take it up through backgroundRef.
        if (implicitWhite && (container == BLOCK || container == COMPACT_BLOCK) && !usesBackground(algorithm)) {
            invalid("Implicit white background is not valid for this container")
        }
        // The common color is read right after the header and before any container data. Here it
        // is only passed on to McoImage and is never applied to the pixels.
        val commonColor = if (hasCommonColor) profile.readColorRef(reader) else null

        val decoded = Decoder(
            r = reader,
            profile = profile,
            implicitWhite = implicitWhite,
        ).let { decoder ->
            when (container) {
                // BLOCK decodes pixels in scan order and then reorders them. COMPACT_BLOCK can
                // skip the reorder because validateTopLevelScan has already forced SCAN_H.
                BLOCK -> fromScanOrder(decoder.block(width, height, algorithm, scan), width, height, scan)
                COMPACT_BLOCK -> decoder.block(width, height, algorithm, SCAN_H)
                BOUNDS_BLOCK -> decoder.boundsBlock(width, height, algorithm, scan, false)
                COMPACT_BOUNDS_BLOCK -> decoder.boundsBlock(width, height, algorithm, scan, true)
                REGIONS -> decoder.regions(width, height, context, false)
                COMPACT_REGIONS_STREAM -> decoder.regions(width, height, context, true)
                SOLID_BACKGROUND -> {
                    val background = decoder.solidBackground(context)
                    // Every pixel gets the single color that solidBackground derives from the
                    // context and any extra bits.
                    IntArray(width * height) { background }
                }
                else -> decoder.solidRects(width, height, context)
            }
        }

        // Must run after the container is fully decoded. Leftover bytes or nonzero padding bits
        // make the whole decode fail.
        reader.finish()
        return McoImage(width, height, profile, decoded, commonColor)
    }

    /**
     * Accepts ids 0..15. Callers check the hybrid marker 31 themselves, before calling this.
     */
    private fun algorithmFromId(id: Int): Int {
        if (id !in RAW_GLOBAL..VAR_UINT_SPARSE) invalid("Unknown MCOimg v3 algorithm $id")
        return id
    }

    private fun validateTopLevelScan(container: Int, algorithm: Int, scan: Int) {
        // compactBlock, both region containers and both solid containers always need scan 0 at the
        // top level. COMPACT_BOUNDS_BLOCK needs it only for the compact-header algorithms.
        val requiresHorizontal = when (container) {
            COMPACT_BLOCK -> true
            COMPACT_BOUNDS_BLOCK -> compactHeader(algorithm)
            REGIONS, COMPACT_REGIONS_STREAM, SOLID_BACKGROUND, SOLID_RECTS -> true
            else -> false
        }
        if (requiresHorizontal && scan != SCAN_H) {
            invalid("Container $container requires horizontal top-level scan")
        }
        // QUADTREE needs scan 0 under every container. Its block branch checks this again, because
        // region scans are read per region.
        if (algorithm == QUADTREE && scan != SCAN_H) invalid("Quadtree requires horizontal scan")
    }

    private fun readDimensions(reader: BitReader): Pair<Int, Int> {
        // A 2-bit tag picks the size form, and each form rejects sizes a shorter form could hold,
        // so every size has exactly one encoding. Tag 0 gives a square of 1..64. Tag 1 gives a
        // non-square with both sides 1..32. Tag 2 gives a non-square with sides 1..64 and at least
        // one side over 32. Tag 3 gives an 8-bit square of 65..256, or an 8+8-bit non-square with
        // a side over 64. For example, 40x10 must use tag 2, with fields 39 and 9.
        return when (reader.readBits(2)) {
            0 -> reader.readBits(6).let { (it + 1) to (it + 1) }
            1 -> ((reader.readBits(5) + 1) to (reader.readBits(5) + 1)).also {
                if (it.first == it.second) invalid("Non-canonical small square dimensions")
            }
            2 -> ((reader.readBits(6) + 1) to (reader.readBits(6) + 1)).also {
                if (it.first == it.second || it.first <= 32 && it.second <= 32) {
                    invalid("Non-canonical medium dimensions")
                }
            }
            else -> if (reader.readBits(1) == 0) {
                val size = reader.readBits(8) + 1
                if (size <= 64) invalid("Non-canonical extended square dimensions")
                size to size
            } else {
                ((reader.readBits(8) + 1) to (reader.readBits(8) + 1)).also {
                    if (it.first == it.second || it.first <= 64 && it.second <= 64) {
                        invalid("Non-canonical extended dimensions")
                    }
                }
            }
        }
    }

    /**
     * Checks that the ref lies in 0 until size. If the profile has a globalIndices table, the ref
     * is mapped through it; otherwise the ref itself is returned as the color.
     */
    private fun McoPaletteProfile.colorFromRef(ref: Int): Int {
        if (ref !in 0 until size) invalid("Color $ref is outside profile $this")
        val table = globalIndices ?: return ref
        return table[ref]
    }

    /**
     * Reads a profile.bits-wide ref and resolves it through colorFromRef.
     */
    private fun McoPaletteProfile.readColorRef(reader: BitReader): Int =
        colorFromRef(reader.readBits(bits))

    /**
     * Gives the index width for a palette of colorCount entries: 1 color takes 0 bits (every index
     * reads as 0), 2 colors take 1, 5 take 3 and 256 take 8.
     */
    private fun localBits(colorCount: Int): Int = if (colorCount <= 1) 0 else bitLength(colorCount - 1)

    /**
     * The nth input pixel goes to the nth position in scan order. For example, a 3x2 image with
     * SCAN_S and input a,b,c,d,e,f gives row 0 = a,b,c and row 1 = f,e,d. With SCAN_SV, odd
     * columns fill from the bottom up.
     */
    private fun fromScanOrder(rowMajor: IntArray, width: Int, height: Int, mask: Int): IntArray {
        if (mask == SCAN_H) return rowMajor
        val output = IntArray(width * height)
        var index = 0
        if (mask == SCAN_V) {
            for (x in 0 until width) for (y in 0 until height) {
                output[y * width + x] = rowMajor[index++]
            }
        } else if (mask == SCAN_S) {
            for (y in 0 until height) {
                if (y % 2 == 0) for (x in 0 until width) output[y * width + x] = rowMajor[index++]
                else for (x in width - 1 downTo 0) output[y * width + x] = rowMajor[index++]
            }
        } else {
            for (x in 0 until width) {
                if (x % 2 == 0) for (y in 0 until height) output[y * width + x] = rowMajor[index++]
                else for (y in height - 1 downTo 0) output[y * width + x] = rowMajor[index++]
            }
        }
        return output
    }

    /**
     * Counts significant bits: 0 gives 0, 1 gives 1, 7 gives 3 and 8 gives 4.
     */
    private fun bitLength(value: Int): Int =
        java.lang.Integer.SIZE - Integer.numberOfLeadingZeros(value)

    /**
     * Its Nothing return type lets invalid(...) stand in for any expression, as in the elvis and
     * when branches.
     */
    private fun invalid(message: String): Nothing = throw McoImageException(message)

    /**
     * These three algorithms read no scan field in regions; their scan is fixed to SCAN_H.
     */
    private fun compactHeader(algorithm: Int): Boolean =
        algorithm == RAW_GLOBAL || algorithm == RAW_LOCAL || algorithm == BI_COLOR_MASK

    /**
     * Row-based algorithms work on the scan-order stream. For vertical scans a row is therefore a
     * column, with height pixels.
     */
    private fun rowLength(width: Int, height: Int, mask: Int): Int {
        return if (mask == SCAN_H || mask == SCAN_S) width else height
    }

    /**
     * These are the algorithms that fill unset pixels with a background color, which they inherit
     * or read.
     */
    private fun usesBackground(algorithm: Int): Boolean =
        algorithm == COMPACT_SPARSE || algorithm == VAR_UINT_SPARSE || algorithm == BI_COLOR_MASK

    /**
     * A basE91 codec: each pair of characters, low character first, carries a 13- or 14-bit group,
     * and bits are packed least-significant first.
     */
    object Base91 {
        private const val ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!#$%&()*+,./:;<=>?@[]^_`{|}~\""

        /**
         * Maps each ASCII code to its alphabet index, or to -1. Callers guard non-ASCII characters
         * by checking code < 128 first.
         */
        private val table = IntArray(128) { -1 }.apply {
            ALPHABET.forEachIndexed { index, character -> this[character.code] = index }
        }

        fun isAlphabet(character: Char): Boolean =
            character.code < 128 && table[character.code] >= 0

        /**
         * Characters are taken in pairs, combined = first + second * 91, and appended to bitQueue
         * above the bits already queued. Whole bytes are emitted whenever more than 7 bits are
         * waiting. For example, values 10 and 2 give 192; its low 13 bits exceed 88, so only 13
         * bits count.
         */
        fun decode(text: String): ByteArray {
            val output = ArrayList<Byte>(text.length)
            var pending = -1
            var bitQueue = 0
            var bitCount = 0

            for (character in text) {
                val value = if (character.code < 128) table[character.code] else -1
                // Any character outside the alphabet, whitespace included, aborts the decode.
                if (value < 0) invalid("Invalid basE91 character")
                if (pending < 0) {
                    pending = value
                    continue
                }

                val combined = pending + value * 91
                bitQueue = bitQueue or (combined shl bitCount)
                bitCount += if ((combined and 0x1FFF) > 88) 13 else 14

                while (bitCount > 7) {
                    output += bitQueue.toByte()
                    bitQueue = bitQueue ushr 8
                    bitCount -= 8
                }
                pending = -1
            }

            // A lone final character adds its value to the queued bits as one last byte.
            if (pending >= 0) output += (bitQueue or (pending shl bitCount)).toByte()
            return output.toByteArray()
        }

        /**
         * Bytes are queued least-significant first. Once more than 13 bits are waiting, a 13-bit
         * group is taken if its value exceeds 88, otherwise a 14-bit group, and it is written as
         * value % 91 followed by value / 91. Leftover bits become one character, plus a second one
         * if more than 7 bits remain or the value exceeds 90.
         */
        fun encode(bytes: ByteArray): String {
            val output = StringBuilder()
            var bitQueue = 0
            var bitCount = 0

            for (byte in bytes) {
                bitQueue = bitQueue or ((byte.toInt() and 0xFF) shl bitCount)
                bitCount += 8
                if (bitCount > 13) {
                    var value = bitQueue and 0x1FFF
                    if (value > 88) {
                        bitQueue = bitQueue ushr 13
                        bitCount -= 13
                    } else {
                        value = bitQueue and 0x3FFF
                        bitQueue = bitQueue ushr 14
                        bitCount -= 14
                    }
                    output.append(ALPHABET[value % 91]).append(ALPHABET[value / 91])
                }
            }

            if (bitCount > 0) {
                output.append(ALPHABET[bitQueue % 91])
                if (bitCount > 7 || bitQueue > 90) output.append(ALPHABET[bitQueue / 91])
            }
            return output.toString()
        }
    }

    /**
     * Reads bits least-significant first within each byte, starting at byteIndex, and assembles
     * values little-endian across bytes. For example, with bytes 0xB4, 0x03, readBits(3) gives 4,
     * and then readBits(7) gives 22 + (3 shl 5) = 118.
     */
    private class BitReader(
        private val bytes: ByteArray,
        private var byteIndex: Int,
    ) {
        private var bitOffset = 0

        fun readBits(bits: Int): Int {
            // Widths run 0..31. A zero width returns 0 and consumes nothing. Reading past the end
            // throws.
            if (bits !in 0..31) invalid("Invalid bit length")
            var remaining = bits
            var shift = 0
            var value = 0
            while (remaining > 0) {
                if (byteIndex >= bytes.size) invalid("Unexpected end of bits")
                // Takes what is left of the current byte or what the value still needs, whichever
                // is smaller, so one read may span several bytes.
                val chunkBits = minOf(8 - bitOffset, remaining)
                val mask = (1 shl chunkBits) - 1
                val chunk = ((bytes[byteIndex].toInt() and 0xFF) ushr bitOffset) and mask
                value = value or (chunk shl shift)
                bitOffset += chunkBits
                if (bitOffset == 8) {
                    byteIndex += 1
                    bitOffset = 0
                }
                shift += chunkBits
                remaining -= chunkBits
            }
            return value
        }

        /**
         * Reads up to five 8-bit groups, which need not be byte-aligned. Each group holds 7 value
         * bits, low group first, and its high bit means another group follows. For example, 0x96
         * then 0x01 gives 22 + 128 = 150. The result must fit in Int.
         */
        fun readBitVarUint(): Int {
            var value = 0L
            for (group in 0 until 5) {
                val byte = readBits(8)
                value = value or ((byte and 0x7F).toLong() shl (group * 7))
                if (byte and 0x80 == 0) {
                    if (value > Int.MAX_VALUE) invalid("Varuint is too large")
                    return value.toInt()
                }
            }
            invalid("Varuint is too long")
        }

        /**
         * A prefix code: 0 plus 2 bits gives 0..3, 10 plus 4 bits gives 4..19, 110 plus 8 bits
         * gives 20..275, and 111 escapes to a varuint. For example, 10 is coded as 1, 0 and then 6
         * in 4 bits.
         */
        fun readCompactUint(): Int =
            if (readBits(1) == 0) {
                readBits(2)
            } else if (readBits(1) == 0) {
                4 + readBits(4)
            } else if (readBits(1) == 0) {
                20 + readBits(8)
            } else {
                readBitVarUint()
            }

        fun readRangeCompactUint(limit: Int): Int {
            if (limit < 0) invalid("Invalid range compact uint limit")
            // A limit up to 7 uses a fixed bitLength(limit) width, so limit 0 reads nothing and
            // yields 0. Larger limits use the compact code. For example, limit 5 reads 3 bits, and
            // 6 or 7 is then rejected.
            val value = if (limit <= 7) readBits(bitLength(limit)) else readCompactUint()
            if (value > limit) invalid("Range compact uint exceeds limit")
            return value
        }

        fun readBoundedCompactUint(limit: Int): Int {
            if (limit < 0) invalid("Invalid bounded compact uint limit")
            // Uses the same prefixes as readCompactUint, but the escape reads bitLength(limit -
            // 276) bits on top of 276 instead of a varuint, and it is allowed only when limit >=
            // 276. For example, limit 300 reads 5 bits, giving 276..307, and anything over 300 is
            // rejected.
            val value = when {
                limit <= 7 -> readBits(bitLength(limit))
                readBits(1) == 0 -> readBits(2)
                readBits(1) == 0 -> 4 + readBits(4)
                readBits(1) == 0 -> 20 + readBits(8)
                else -> {
                    if (limit < 276) invalid("Invalid bounded compact uint escape")
                    276 + readBits(bitLength(limit - 276))
                }
            }
            if (value > limit) invalid("Bounded compact uint exceeds limit")
            return value
        }

        fun finish() {
            // Mid-byte, the unused high bits of the current byte must be zero. For example,
            // bitOffset 3 gives padding mask 0xF8. The position must then equal the end of the
            // body.
            if (bitOffset != 0) {
                val padding = 0xFF shl bitOffset
                if (bytes[byteIndex].toInt() and padding and 0xFF != 0) {
                    invalid("Non-zero padding bits")
                }
                byteIndex += 1
                bitOffset = 0
            }
            if (byteIndex != bytes.size) invalid("Trailing payload bytes")
        }
    }

    /**
     * A rectangle in the pixel coordinates of the enclosing image.
     */
    private class Bounds(val x: Int, val y: Int, val width: Int, val height: Int)

    /**
     * Every method reads from the one shared reader in turn, so the order of calls must match the
     * order of fields in the stream.
     */
    private class Decoder(
        val r: BitReader,
        val profile: McoPaletteProfile,
        val implicitWhite: Boolean,
    ) {
        /**
         * With implicitWhite no bits are used. Otherwise every call reads a new profile color ref.
         */
        fun backgroundRef(): Int = if (implicitWhite) profile.white else profile.readColorRef(r)

        /**
         * Reads the background and then the rectangle. The block is decoded in local coordinates
         * with that background passed down, so the sparse and bi-color algorithms do not read a
         * second one. The result is reordered by scan and pasted onto a canvas filled with the
         * background.
         */
        fun boundsBlock(width: Int, height: Int, algorithm: Int, scan: Int, compactGeometry: Boolean): IntArray {
            val background = backgroundRef()
            val bounds = regionGeometry(width, height, compactGeometry)
            val local = block(bounds.width, bounds.height, algorithm, scan, background)
            val scanned = fromScanOrder(local, bounds.width, bounds.height, scan)
            return IntArray(width * height) { background }.also { paste(it, width, bounds, scanned) }
        }

        fun regions(width: Int, height: Int, countContext: Int, compactGeometry: Boolean): IntArray {
            val background = backgroundRef()
            // The count runs 1..32, because the context is 5 bits.
            val count = countContext + 1
            if (count > MAX_REGIONS) invalid("Invalid v3 region count")
            // Only the compact stream carries these three flags. Without them, every region has
            // 8-bit geometry and names its own algorithm.
            val commonAlgorithm = compactGeometry && r.readBits(1) != 0
            val deltaRegions = compactGeometry && r.readBits(1) != 0
            val sharedPalette = compactGeometry && r.readBits(1) != 0
            val algorithm: Int
            val hybrid: Boolean
            val scan: Int
            if (commonAlgorithm) {
                val first = r.readBits(5)
                hybrid = first == HYBRID_COMMON_MARKER
                algorithm = algorithmFromId(if (hybrid) r.readBits(5) else first)
                // A scan field follows only for algorithms that are not compact-header.
                scan = if (compactHeader(algorithm)) SCAN_H else r.readBits(2)
            } else {
                algorithm = 0
                hybrid = false
                scan = 0
            }
            var previous: Bounds? = null
            // A shared palette is read once, before any region. block rejects the algorithms that
            // cannot use it.
            val palette = if (sharedPalette) localPalette() else null

            return IntArray(width * height) { background }.also { pixels ->
                repeat(count) {
                    // Every region after the first is coded as signed deltas from the previous
                    // region's bounds.
                    val bounds = if (deltaRegions && it > 0) {
                        deltaGeometry(previous!!, width, height)
                    } else {
                        regionGeometry(width, height, compactGeometry)
                    }
                    previous = bounds
                    // Hybrid streams flag overrides per region; without a common algorithm every region names its own.
                    val overrides = if (hybrid) r.readBits(1) != 0 else !commonAlgorithm
                    val regionAlgorithm = if (overrides) algorithmFromId(r.readBits(5)) else algorithm
                    val regionScan = if (overrides) {
                        if (compactHeader(regionAlgorithm)) SCAN_H else r.readBits(2)
                    } else {
                        scan
                    }
                    // Regions are pasted in stream order, so a later region overwrites an earlier
                    // one where they overlap.
                    paste(
                        pixels,
                        width,
                        bounds,
                        fromScanOrder(
                            block(bounds.width, bounds.height, regionAlgorithm, regionScan, background, palette),
                            bounds.width,
                            bounds.height,
                            regionScan,
                        ),
                    )
                }
            }
        }

        fun solidBackground(context: Int): Int {
            // Implicit white takes no color bits, so the context must be zero.
            if (implicitWhite) {
                if (context != 0) invalid("Implicit white solid background must use zero context")
                return profile.white
            }
            // The low bits of the color ref (up to 5) sit in the context, and the high bits follow
            // in the stream. For example, with profile.bits = 8, context 9 and extra bits 2 give 9
            // or (2 shl 5) = 73.
            val direct = minOf(profile.bits, 5)
            // Context bits above the direct width must be zero. With bits = 3, for example, the
            // context must be below 8.
            if (context and (((1 shl direct) - 1).inv()) != 0) invalid("Solid background color context is out of range")
            val extra = profile.bits - direct
            val colorRef = if (extra > 0) context or (r.readBits(extra) shl direct) else context
            return profile.colorFromRef(colorRef)
        }

        /**
         * Reads the background and a local palette, then count = context + 32 × one extra bit + 1,
         * which gives 1..64. Each rectangle has compact geometry and a palette index, and later
         * rectangles overwrite earlier ones.
         */
        fun solidRects(width: Int, height: Int, countContext: Int): IntArray {
            val background = backgroundRef()
            val palette = localPalette()
            val indexBits = localBits(palette.size)
            val count = countContext + (r.readBits(1) shl 5) + 1
            if (count > 64) invalid("Invalid solid rect count")
            return IntArray(width * height) { background }.also { pixels ->
                repeat(count) {
                    val bounds = regionGeometry(width, height, compactGeometry = true)
                    val paletteIndex = r.readBits(indexBits)
                    if (paletteIndex >= palette.size) invalid("Solid rect color index out of range")
                    repeat(bounds.height) { y ->
                        val start = (bounds.y + y) * width + bounds.x
                        pixels.fill(palette[paletteIndex], start, start + bounds.width)
                    }
                }
            }
        }

        /**
         * Copies each row of the local pixels into the image at the region's offset. The bounds
         * must lie inside the image, which both geometry readers enforce.
         */
        private fun paste(target: IntArray, imageWidth: Int, bounds: Bounds, pixels: IntArray) {
            repeat(bounds.height) { y ->
                pixels.copyInto(
                    destination = target,
                    destinationOffset = (bounds.y + y) * imageWidth + bounds.x,
                    startIndex = y * bounds.width,
                    endIndex = (y + 1) * bounds.width,
                )
            }
        }

        private fun geometryBits(size: Int): Int = if (size <= 1) 0 else bitLength(size - 1)

        private fun regionGeometry(width: Int, height: Int, compactGeometry: Boolean): Bounds {
            // Non-compact geometry uses 8 bits for every field. Compact geometry uses just enough
            // bits for the space left. For example, with width 20, x takes 5 bits; x = 15 leaves 5
            // columns, so the width field takes 3 bits (1..8), and values over 5 are rejected
            // below.
            val xBits = if (compactGeometry) geometryBits(width) else 8
            val yBits = if (compactGeometry) geometryBits(height) else 8
            val x = r.readBits(xBits)
            val y = r.readBits(yBits)
            if (x >= width || y >= height) invalid("Invalid v3 region origin")
            val boundedWidth = if (compactGeometry) width - x else width
            val boundedHeight = if (compactGeometry) height - y else height
            val bounds = Bounds(
                x = x,
                y = y,
                width = r.readBits(if (compactGeometry) geometryBits(boundedWidth) else xBits) + 1,
                height = r.readBits(if (compactGeometry) geometryBits(boundedHeight) else yBits) + 1,
            )
            if (bounds.x + bounds.width > width || bounds.y + bounds.height > height) {
                invalid("Invalid v3 region")
            }
            return bounds
        }

        private fun signedCompactInt(): Int {
            // A zigzag code: 0 gives 0, 1 gives -1, 2 gives 1, 3 gives -2, 4 gives 2 and 5 gives
            // -3. Results outside ±256 are rejected.
            val encoded = r.readCompactUint().toLong()
            val decoded = if (encoded % 2L == 0L) {
                encoded / 2L
            } else {
                -((encoded + 1L) / 2L)
            }
            if (decoded !in -MAX_SIZE..MAX_SIZE) invalid("Invalid v3 delta region")
            return decoded.toInt()
        }

        private fun deltaGeometry(previous: Bounds, width: Int, height: Int): Bounds {
            // Deltas are read in the order x, y, width, height. The resulting rectangle must be
            // non-empty and inside the image.
            val bounds = Bounds(
                x = previous.x + signedCompactInt(),
                y = previous.y + signedCompactInt(),
                width = previous.width + signedCompactInt(),
                height = previous.height + signedCompactInt(),
            )
            if (bounds.x < 0 || bounds.y < 0 || bounds.width <= 0 || bounds.height <= 0 ||
                bounds.width > width - bounds.x || bounds.height > height - bounds.y
            ) {
                invalid("Invalid v3 delta region")
            }
            return bounds
        }

        /**
         * Returns width × height values in scan order, and the caller reorders them.
         * inheritedBackground lets a container supply the background; shared is the regions'
         * common palette.
         */
        fun block(
            width: Int,
            height: Int,
            algorithm: Int,
            scan: Int,
            inheritedBackground: Int? = null,
            shared: IntArray? = null,
        ): IntArray {
            val count = width * height

            // Without a shared palette, each call reads a new palette, so every branch calls it
            // exactly once and at the point where the stream has it.
            fun blockPalette(): IntArray = shared ?: localPalette()

            // These three algorithms take colors straight from the profile, so a shared palette
            // has no place in them.
            if (shared != null &&
                (algorithm == RAW_GLOBAL || algorithm == DIRECT_BITPLANES || algorithm == DIRECT_ROW_DELTA)
            ) {
                invalid("MCOimg v3 algorithm cannot use a shared region palette")
            }
            return when (algorithm) {
                // Each pixel is a full profile.bits color ref.
                RAW_GLOBAL -> IntArray(count) {
                    profile.readColorRef(r)
                }
                RAW_LOCAL -> {
                    val palette = blockPalette()
                    val indexBits = localBits(palette.size)
                    IntArray(count) { localColor(palette, r.readBits(indexBits)) }
                }
                // The pixels are (color index, length) runs that must fill the block exactly. A
                // compact length is 1 + a bounded value with limit remaining - 1, so it cannot
                // overrun. For example, with count 10 and offset 7, the limit is 2, so 2 bits give
                // lengths 1..3.
                COMPACT_RLE, VAR_UINT_RLE -> {
                    val palette = blockPalette()
                    val indexBits = localBits(palette.size)
                    IntArray(count).also { output ->
                        var offset = 0
                        while (offset < count) {
                            val color = localColor(palette, r.readBits(indexBits))
                            val length = if (algorithm == VAR_UINT_RLE) {
                                r.readBitVarUint().also {
                                    if (it <= 0 || offset + it > count) invalid("Invalid varuint RLE length")
                                }
                            } else {
                                1 + r.readBoundedCompactUint(count - offset - 1)
                            }
                            output.fill(color, offset, offset + length)
                            offset += length
                        }
                    }
                }
                COMPACT_SPARSE, VAR_UINT_SPARSE -> {
                    val background = inheritedBackground ?: backgroundRef()
                    val palette = blockPalette()
                    // The block starts all background, and segments paint non-background colors.
                    // An own palette may not contain the background; with a shared palette, each
                    // segment color is checked instead.
                    if (shared == null && palette.contains(background)) invalid("Sparse palette contains background")
                    val indexBits = localBits(palette.size)
                    IntArray(count) { background }.also { output ->
                        if (algorithm == VAR_UINT_SPARSE) {
                            // Reads a segment count, then for each segment a skip from the
                            // previous end, a color index and a length. All are bounded by the
                            // block.
                            val segments = r.readBitVarUint()
                            if (segments <= 0 || segments > count) invalid("Invalid varuint sparse segment count")
                            var next = 0
                            repeat(segments) {
                                val skip = r.readBitVarUint()
                                if (skip > count - next) invalid("Invalid varuint sparse skip")
                                val start = next + skip
                                if (start >= count) invalid("Invalid varuint sparse segment start")
                                val color = sparseColor(palette, r.readBits(indexBits), background)
                                val length = r.readBitVarUint()
                                if (length <= 0 || start + length > count) invalid("Invalid varuint sparse segment length")
                                output.fill(color, start, start + length)
                                next = start + length
                            }
                        } else {
                            // Takes 1..count segments. Each starts at previousEnd plus a gap and
                            // spans 1 + extra pixels. For example, with count 16 and previousEnd
                            // 4, the gap limit is 11; gap 2 puts the start at 6, and extra 0 fills
                            // pixel 6, so previousEnd becomes 7.
                            val segments = r.readBoundedCompactUint(count - 1) + 1
                            var previousEnd = 0
                            repeat(segments) {
                                if (previousEnd >= count) invalid("Invalid compact sparse segment count")
                                val start = previousEnd + r.readBoundedCompactUint(count - previousEnd - 1)
                                val color = sparseColor(palette, r.readBits(indexBits), background)
                                previousEnd = start + 1 + r.readBoundedCompactUint(count - start - 1)
                                output.fill(color, start, previousEnd)
                            }
                        }
                    }
                }
                // The background is inherited or read. The foreground is either a full profile ref
                // or an index into the shared palette. One bit per pixel then picks background (0)
                // or foreground (1).
                BI_COLOR_MASK -> {
                    val background = inheritedBackground ?: backgroundRef()
                    val foreground = if (shared == null) {
                        profile.readColorRef(r)
                    } else {
                        val index = r.readBits(localBits(shared.size))
                        if (index >= shared.size) invalid("Invalid shared bi-color foreground")
                        shared[index].also {
                            if (it == background) invalid("Shared bi-color foreground equals background")
                        }
                    }
                    IntArray(count) { if (r.readBits(1) == 0) background else foreground }
                }
                // Flag 0 starts a literal run of 1..remaining palette indices. Flag 1 copies from
                // distance 1..position back, for 3..remaining pixels. Copying goes one pixel at a
                // time, so overlaps repeat a pattern. For example, at position 4, distance 1 and
                // length 3, pixels 4-6 all take pixel 3's color.
                LZ_PIXELS -> {
                    val palette = blockPalette()
                    val indexBits = localBits(palette.size)
                    val output = IntArray(count)
                    var position = 0
                    while (position < count) {
                        if (r.readBits(1) == 0) {
                            val length = r.readRangeCompactUint(count - position - 1) + 1
                            if (position + length > count) invalid("Invalid LZ pixel literal length")
                            repeat(length) { output[position++] = localColor(palette, r.readBits(indexBits)) }
                        } else {
                            // A match needs at least one earlier pixel and room for three more.
                            if (position == 0 || count - position < MIN_LZ_MATCH) invalid("Invalid LZ pixel match")
                            val distance = r.readRangeCompactUint(position - 1) + 1
                            val length = r.readRangeCompactUint(count - position - MIN_LZ_MATCH) + MIN_LZ_MATCH
                            if (distance > position || position + length > count) invalid("Invalid LZ pixel match")
                            repeat(length) {
                                output[position] = output[position - distance]
                                position += 1
                            }
                        }
                    }
                    output
                }
                // The palette index of each pixel is built one bit plane at a time, lowest bit
                // first. Each plane is either raw bits (flag 0) or alternating runs starting from
                // a given bit value (flag 1). For example, 4 colors give 2 planes.
                BITPLANES -> {
                    val palette = blockPalette()
                    val planes = localBits(palette.size)
                    val values = IntArray(count)
                    repeat(planes) { bit ->
                        if (r.readBits(1) == 0) {
                            repeat(count) { values[it] = values[it] or (r.readBits(1) shl bit) }
                        } else {
                            var value = r.readBits(1)
                            var position = 0
                            while (position < count) {
                                // Run lengths are 1..remaining, so the runs tile the plane
                                // exactly.
                                val next = position + r.readRangeCompactUint(count - position - 1) + 1
                                if (next > count) invalid("Bitplane RLE exceeds pixel count")
                                if (value != 0) for (offset in position until next) {
                                    values[offset] = values[offset] or (1 shl bit)
                                }
                                position = next
                                value = value xor 1
                            }
                        }
                    }
                    // mapLocal rejects indices at or above the palette size, which planes can
                    // produce when the size is not a power of two.
                    mapLocal(palette, values)
                }
                QUADTREE -> {
                    if (scan != SCAN_H) invalid("Quadtree requires horizontal scan")
                    val palette = blockPalette()
                    // Pixels start as palette[0], and the quadtree leaves then overwrite the whole
                    // rectangle, with the image width as stride.
                    val values = IntArray(count) { palette[0] }
                    quadtreeNode(values, width, 0, 0, width, height, palette, localBits(palette.size))
                    values
                }
                ADAPTIVE_BITPLANES -> adaptiveBitplanes(count, blockPalette())
                DIRECT_BITPLANES -> {
                    when {
                        // The palette is the identity over every profile ref, so plane values are
                        // color refs.
                        profile.isGrayscale -> adaptiveBitplanes(count, IntArray(profile.size) { it })
                        // The profile's globalIndices table serves as the palette.
                        profile.isDynamic -> adaptiveBitplanes(count, profile.globalIndices!!)
                        else -> invalid("Direct bitplanes require a grayscale or dynamic profile")
                    }
                }
                COMPACT_ROW_DELTA -> {
                    val palette = blockPalette()
                    mapLocal(
                        palette,
                        compactRowDelta(
                            count = count,
                            rowLength = rowLength(width, height, scan),
                            bits = localBits(palette.size),
                            directGrayscale = false,
                            maxValue = palette.size - 1,
                        ),
                    )
                }
                DIRECT_ROW_DELTA -> {
                    when {
                        // Grayscale values are the color refs themselves, and only this path lets
                        // compactRowDelta code values as deltas.
                        profile.isGrayscale -> compactRowDelta(
                            count = count,
                            rowLength = rowLength(width, height, scan),
                            bits = profile.bits,
                            directGrayscale = true,
                            maxValue = profile.size - 1,
                        )
                        profile.isDynamic -> mapLocal(
                            profile.globalIndices!!,
                            compactRowDelta(
                                count = count,
                                rowLength = rowLength(width, height, scan),
                                bits = profile.bits,
                                directGrayscale = false,
                                maxValue = profile.size - 1,
                            ),
                        )
                        else -> invalid("Direct row-delta requires a grayscale or dynamic profile")
                    }
                }
                ROW_DELTA -> {
                    val palette = blockPalette()
                    mapLocal(
                        palette,
                        rowDelta(count, rowLength(width, height, scan), localBits(palette.size), palette.size - 1),
                    )
                }
                else -> {
                    // Only ROW_REPEAT reaches this branch, since every other id 0..15 has its own
                    // case.
                    val palette = blockPalette()
                    mapLocal(palette, rowRepeat(count, rowLength(width, height, scan), localBits(palette.size)))
                }
            }
        }

        private fun localColor(palette: IntArray, index: Int): Int {
            // Only the upper bound is checked. Indices come from readBits or from range-checked
            // values, so they are never negative.
            if (index >= palette.size) invalid("Local color index out of range")
            return palette[index]
        }

        /**
         * Rejects a segment painted with the background, which matters when a shared palette
         * contains it.
         */
        private fun sparseColor(palette: IntArray, index: Int, background: Int): Int =
            localColor(palette, index).also { if (it == background) invalid("Sparse segment uses background") }

        private fun mapLocal(palette: IntArray, local: IntArray): IntArray =
            IntArray(local.size) { localColor(palette, local[it]) }

        private fun quadtreeNode(
            pixels: IntArray,
            stride: Int,
            x: Int,
            y: Int,
            width: Int,
            height: Int,
            palette: IntArray,
            bits: Int,
        ) {
            // A 1 bit marks a leaf filled with one color. Otherwise the node splits into halves
            // (for a 1-wide or 1-high node) or quadrants, with the smaller half first, and the
            // children are read in preorder. For example, 5x3 splits into 2x1, 3x1, 2x2 and 3x2.
            if (r.readBits(1) != 0) {
                val color = localColor(palette, r.readBits(bits))
                for (row in 0 until height) {
                    val start = (y + row) * stride + x
                    pixels.fill(color, start, start + width)
                }
            } else if (width == 1 && height == 1) {
                // A 1x1 node must be a leaf.
                invalid("Quadtree splits a single pixel")
            } else if (width == 1) {
                val top = height / 2
                quadtreeNode(pixels, stride, x, y, width, top, palette, bits)
                quadtreeNode(pixels, stride, x, y + top, width, height - top, palette, bits)
            } else if (height == 1) {
                val left = width / 2
                quadtreeNode(pixels, stride, x, y, left, height, palette, bits)
                quadtreeNode(pixels, stride, x + left, y, width - left, height, palette, bits)
            } else {
                val left = width / 2
                val top = height / 2
                quadtreeNode(pixels, stride, x, y, left, top, palette, bits)
                quadtreeNode(pixels, stride, x + left, y, width - left, top, palette, bits)
                quadtreeNode(pixels, stride, x, y + top, left, height - top, palette, bits)
                quadtreeNode(pixels, stride, x + left, y + top, width - left, height - top, palette, bits)
            }
        }

        /**
         * For each plane, a prefix picks the mode: 0 is raw bits; 10 is runs with range-coded
         * lengths; 110 is runs with short lengths; 111 plus 2 bits means all zero, all one, sparse
         * ones, or all ones with sparse zeros.
         */
        private fun adaptiveBitplanes(count: Int, palette: IntArray): IntArray {
            val planes = localBits(palette.size)
            val local = IntArray(count)

            // 0 gives 1, 10 gives 2, 110 gives 3, and 111 gives 4 + a range value. Each step
            // checks that enough pixels remain.
            fun shortRunLength(remaining: Int): Int {
                if (remaining <= 0) invalid("Invalid remaining bitplane run length")
                if (r.readBits(1) == 0) return 1
                if (remaining < 2) invalid("Bitplane run exceeds remaining pixels")
                if (r.readBits(1) == 0) return 2
                if (remaining < 3) invalid("Bitplane run exceeds remaining pixels")
                if (r.readBits(1) == 0) return 3
                if (remaining < 4) invalid("Bitplane run exceeds remaining pixels")
                return r.readRangeCompactUint(remaining - 4) + 4
            }

            fun runs(bit: Int, shortLengths: Boolean) {
                var value = r.readBits(1)
                var position = 0
                while (position < count) {
                    val length = if (shortLengths) {
                        shortRunLength(count - position)
                    } else {
                        r.readRangeCompactUint(count - position - 1) + 1
                    }
                    val next = position + length
                    if (length <= 0 || next > count) invalid("Adaptive bitplane RLE exceeds pixel count")
                    if (value != 0) for (index in position until next) local[index] = local[index] or (1 shl bit)
                    position = next
                    value = value xor 1
                }
            }

            // Reads a minority count of 1..count, then strictly increasing positions coded as
            // gaps. Each limit leaves room for the positions still to come; the lambda parameter
            // is the repeat index. For example, with count 10 and minority 3, the first position
            // is 0..7, leaving room for two more.
            fun sparse(bit: Int, minorityBit: Int) {
                val minority = r.readRangeCompactUint(count - 1) + 1
                if (minority > count) invalid("Sparse bitplane count exceeds pixel count")
                var previous = -1
                repeat(minority) { remaining ->
                    val position = previous + 1 +
                        r.readRangeCompactUint(count - previous - (minority - remaining - 1) - 2)
                    if (position <= previous || position >= count) invalid("Sparse bitplane position out of range")
                    local[position] = if (minorityBit == 0) {
                        local[position] and (1 shl bit).inv()
                    } else {
                        local[position] or (1 shl bit)
                    }
                    previous = position
                }
            }

            repeat(planes) { bit ->
                when (r.readBits(1)) {
                    0 -> repeat(count) { local[it] = local[it] or (r.readBits(1) shl bit) }
                    else -> when (r.readBits(1)) {
                        0 -> runs(bit, shortLengths = false)
                        else -> when (r.readBits(1)) {
                            0 -> runs(bit, shortLengths = true)
                            else -> when (r.readBits(2)) {
                                0 -> Unit
                                1 -> repeat(count) { local[it] = local[it] or (1 shl bit) }
                                2 -> sparse(bit, minorityBit = 1)
                                else -> {
                                    repeat(count) { local[it] = local[it] or (1 shl bit) }
                                    sparse(bit, minorityBit = 0)
                                }
                            }
                        }
                    }
                }
            }
            return mapLocal(palette, local)
        }

        /**
         * The first row is literal. Each later row spends 1 bit to either copy the row above or
         * read a new literal row. The result holds local indices.
         */
        private fun rowRepeat(count: Int, rowLength: Int, bits: Int): IntArray {
            if (rowLength <= 0 || count % rowLength != 0) invalid("Invalid row-repeat geometry")
            val palette = IntArray(count)
            repeat(rowLength) { palette[it] = r.readBits(bits) }
            repeat(count / rowLength - 1) { row ->
                val next = (row + 1) * rowLength
                val previous = row * rowLength
                if (r.readBits(1) != 0) {
                    palette.copyInto(palette, next, previous, previous + rowLength)
                } else {
                    repeat(rowLength) { palette[next + it] = r.readBits(bits) }
                }
            }
            return palette
        }

        /**
         * Picks the value above at column x, x-1 or x+1, wrapping around. For example, with
         * rowLength 4, x = 0 and PREDICT_LEFT, it reads column 3 of the row above.
         */
        private fun predicted(
            values: IntArray,
            rowLength: Int,
            row: Int,
            x: Int,
            predictor: Int,
            virtualBase: Boolean,
        ): Int {
            // The virtual row above the first row is all zeros.
            if (row == 0 && virtualBase) return 0
            val previousStart = (row - 1) * rowLength
            return when (predictor) {
                PREDICT_LEFT -> values[previousStart + (if (x == 0) rowLength - 1 else x - 1)]
                PREDICT_RIGHT -> values[previousStart + (if (x + 1 == rowLength) 0 else x + 1)]
                else -> values[previousStart + x]
            }
        }

        /**
         * Reads only the row above while writing the current one, so filling in place is
         * consistent.
         */
        private fun copyPredicted(values: IntArray, rowLength: Int, row: Int, predictor: Int, virtualBase: Boolean) {
            val rowStart = row * rowLength
            repeat(rowLength) {
                values[rowStart + it] = predicted(values, rowLength, row, it, predictor, virtualBase)
            }
        }

        /**
         * 0 gives SAME, 10 gives LEFT and 11 gives RIGHT.
         */
        private fun compactPredictor(): Int =
            when {
                r.readBits(1) == 0 -> PREDICT_SAME
                r.readBits(1) == 0 -> PREDICT_LEFT
                else -> PREDICT_RIGHT
            }

        /**
         * Reads a bits-wide value and rejects anything over maxValue.
         */
        private fun rowValue(bits: Int, maxValue: Int): Int {
            val value = r.readBits(bits)
            if (value > maxValue) invalid("Row-delta value out of range")
            return value
        }

        /**
         * Two flags come first: virtualBase (no literal first row; it is predicted from zeros) and
         * shifted (predicted rows also read a predictor). Each row then has a 2-bit op: 0 is
         * literal, 1 copies the row above, 2 is a predicted copy plus a sorted change list, and 3
         * selects a 2-bit mode: per-pixel mask, segments, single-value mask or a repeat run.
         */
        private fun rowDelta(count: Int, rowLength: Int, bits: Int, maxValue: Int): IntArray {
            if (rowLength <= 0 || count % rowLength != 0) invalid("Invalid row-delta geometry")
            val virtualBase = r.readBits(1) != 0
            val shifted = r.readBits(1) != 0
            val values = IntArray(count)
            if (!virtualBase) repeat(rowLength) { values[it] = rowValue(bits, maxValue) }
            val rows = count / rowLength
            var row = if (virtualBase) 0 else 1

            // Reads a predictor only when shifted is set, and uses the current row from the
            // enclosing loop.
            fun predictor(): Int {
                if (!shifted) return PREDICT_SAME
                val chosen = compactPredictor()
                if (row == 0 && virtualBase && chosen != PREDICT_SAME) {
                    invalid("Shifted row-delta predictor cannot use virtual row")
                }
                return chosen
            }

            while (row < rows) {
                val rowStart = row * rowLength
                when (r.readBits(2)) {
                    0 -> repeat(rowLength) { values[rowStart + it] = rowValue(bits, maxValue) }
                    1 -> copyPredicted(values, rowLength, row, PREDICT_SAME, virtualBase)
                    2 -> {
                        copyPredicted(values, rowLength, row, predictor(), virtualBase)
                        // The count is bitLength(rowLength) bits wide so it can reach rowLength,
                        // and positions are bitLength(rowLength - 1) bits wide and strictly
                        // increasing. For example, rowLength 8 gives a 4-bit count and 3-bit
                        // positions.
                        val changes = r.readBits(bitLength(rowLength))
                        if (changes > rowLength) invalid("Row-delta change count exceeds row length")
                        val positionBits = bitLength(rowLength - 1)
                        var previousPosition = -1
                        repeat(changes) {
                            val position = r.readBits(positionBits)
                            if (position >= rowLength || position <= previousPosition) {
                                invalid("Invalid row-delta change position")
                            }
                            values[rowStart + position] = rowValue(bits, maxValue)
                            previousPosition = position
                        }
                    }
                    else -> {
                        val mode = r.readBits(2)
                        if (mode == 3) {
                            if (row + 2 > rows) invalid("Invalid row-delta repeat run")
                            // Copies 2..remaining rows, advancing row itself, so continue skips
                            // the row++ below.
                            val repeats = 2 + r.readRangeCompactUint(rows - row - 2)
                            repeat(repeats) { copyPredicted(values, rowLength, row + it, PREDICT_SAME, virtualBase) }
                            row += repeats
                            continue
                        }
                        copyPredicted(values, rowLength, row, predictor(), virtualBase)
                        if (mode == 1) {
                            val positionBits = bitLength(rowLength - 1)
                            // Reads 1..2^positionBits segments. Each must start after the previous
                            // one's end and fit in the row, and every covered pixel reads its own
                            // value.
                            val segments = r.readBits(positionBits) + 1
                            var previousEnd = -1
                            repeat(segments) {
                                val start = r.readBits(positionBits)
                                val end = start + r.readBits(positionBits) + 1
                                if (start <= previousEnd || end > rowLength) invalid("Invalid row-delta segment")
                                for (x in start until end) values[rowStart + x] = rowValue(bits, maxValue)
                                previousEnd = end - 1
                            }
                        } else {
                            // filter reads one mask bit per column, left to right, in stream
                            // order.
                            val positions = (0 until rowLength).filter { r.readBits(1) != 0 }
                            if (positions.isEmpty()) invalid("Empty row-delta mask")
                            if (mode == 2) {
                                val value = rowValue(bits, maxValue)
                                positions.forEach { values[rowStart + it] = value }
                            } else {
                                positions.forEach { values[rowStart + it] = rowValue(bits, maxValue) }
                            }
                        }
                    }
                }
                row++
            }
            return values
        }

        /**
         * Reads a 3-bit opcode per row: 0 copies the row above, 6 copies it for a run of 2+ rows,
         * 1 is literal, 7 is a predicted copy alone, 2 and 3 are change lists (3 with one shared
         * value), 4 is segments and 5 is a windowed mask. Every opcode from 2 up reads a predictor
         * first.
         */
        private fun compactRowDelta(
            count: Int,
            rowLength: Int,
            bits: Int,
            directGrayscale: Boolean,
            maxValue: Int,
        ): IntArray {
            if (rowLength <= 0 || count % rowLength != 0) invalid("Invalid compact row-delta geometry")
            val virtualBase = r.readBits(1) != 0
            val output = IntArray(count)
            if (!virtualBase) repeat(rowLength) { output[it] = rowValue(bits, maxValue) }
            val rows = count / rowLength
            var row = if (virtualBase) 0 else 1
            while (row < rows) {
                val rowStart = row * rowLength
                val opcode = r.readBits(3)
                if (opcode == 0 || opcode == 6) {
                    // With fewer than two rows left, the limit is negative and the read throws.
                    val repeats = if (opcode == 0) 1 else r.readRangeCompactUint(rows - row - 2) + 2
                    if (row + repeats > rows) invalid("Compact row-delta repeat exceeds row count")
                    repeat(repeats) { copyPredicted(output, rowLength, row + it, PREDICT_SAME, virtualBase) }
                    row += repeats
                    continue
                }
                if (opcode == 1) {
                    repeat(rowLength) { output[rowStart + it] = rowValue(bits, maxValue) }
                    row++
                    continue
                }

                val predictor = compactPredictor()
                // The virtual zero row only allows PREDICT_SAME.
                if (row == 0 && virtualBase && predictor != PREDICT_SAME) {
                    invalid("Shifted compact predictor cannot use virtual row")
                }
                copyPredicted(output, rowLength, row, predictor, virtualBase)
                if (opcode == 7) {
                    row++
                    continue
                }
                // The delta flag exists only for direct grayscale and is read once per row, after
                // the predictor.
                val delta = directGrayscale && r.readBits(1) != 0

                // Delta-coded values are relative to the predicted pixel; others are read directly.
                fun value(x: Int): Int {
                    val decoded = if (delta) {
                        // code = uint + 1 maps 0 to +1, 1 to -1, 2 to +2 and 3 to -2, so a zero
                        // delta cannot be coded. For example, prediction 100 with uint 2 gives 98.
                        predicted(output, rowLength, row, x, predictor, virtualBase) +
                            grayscaleDelta(r.readCompactUint() + 1)
                    } else {
                        r.readBits(bits)
                    }
                    if (decoded < 0 || decoded > maxValue) invalid("Compact row-delta value out of range")
                    return decoded
                }

                val positions: List<Int> = when (opcode) {
                    2, 3 -> {
                        // Reads 1..rowLength changes. Each position is the previous one + 1 + a
                        // gap, whose limit leaves one column for every later change. For example,
                        // with rowLength 8 and 2 changes, the first gap limit is 6.
                        val changes = r.readRangeCompactUint(rowLength - 1) + 1
                        if (changes > rowLength) invalid("Compact row-delta change count exceeds row length")
                        var previous = -1
                        val changed = ArrayList<Int>(changes)
                        repeat(changes) {
                            previous += 1 + r.readRangeCompactUint(rowLength - previous - (changes - it - 1) - 2)
                            if (previous >= rowLength) invalid("Compact row-delta position out of range")
                            changed += previous
                        }
                        if (opcode == 3) {
                            // One value is read, at the first changed position (predicted from
                            // that column when delta is set), and copied to every changed
                            // position.
                            val decoded = value(changed[0])
                            changed.forEach { output[rowStart + it] = decoded }
                            row++
                            continue
                        }
                        changed
                    }
                    4 -> {
                        // Each segment starts at or after the previous end, so segments may touch,
                        // and is at least 1 long. afterCurrent keeps one pixel free for each later
                        // segment. For example, with rowLength 10 and 2 segments, the first start
                        // limit is 8.
                        val segments = r.readRangeCompactUint(rowLength - 1) + 1
                        if (segments > rowLength) invalid("Compact row-delta segment count exceeds row length")
                        val covered = ArrayList<Int>()
                        var next = 0
                        repeat(segments) {
                            val afterCurrent = segments - it - 1
                            val start = next + r.readRangeCompactUint(rowLength - next - afterCurrent - 1)
                            val length = 1 + r.readRangeCompactUint(rowLength - start - afterCurrent - 1)
                            if (start < next || start + length > rowLength) {
                                invalid("Invalid compact row-delta segment")
                            }
                            next = start + length
                            for (x in start until next) covered += x
                        }
                        covered
                    }
                    else -> {
                        // A window of base..base+length-1 follows, with one mask bit per window
                        // pixel.
                        val base = r.readRangeCompactUint(rowLength - 1)
                        val maskLength = 1 + r.readRangeCompactUint(rowLength - base - 1)
                        if (base + maskLength > rowLength) invalid("Invalid compact row-delta mask bounds")
                        val masked = (0 until maskLength).filter { r.readBits(1) != 0 }.map { it + base }
                        if (masked.isEmpty()) invalid("Empty compact row-delta mask")
                        masked
                    }
                }
                // Values are read in increasing column order.
                positions.forEach { output[rowStart + it] = value(it) }
                row++
            }
            return output
        }

        private fun grayscaleDelta(code: Int): Int {
            if (code <= 0) invalid("Invalid grayscale delta")
            return if (code % 2 == 1) (code + 1) / 2 else -(code / 2)
        }

        fun localPalette(): IntArray {
            // For profiles of 64 colors or fewer, a flag bit picks a 2-bit descriptor; otherwise a
            // count of profile.bits bits plus one follows. Larger profiles use prefixes: 0 gives
            // 1..64, 10 gives 65..128, 110 gives 129..384, and 111 gives either a descriptor or
            // 385..512. Explicit palettes list profile refs, which must be distinct.
            val size = profile.size
            val count = when {
                size <= 64 -> {
                    if (r.readBits(1) != 0) return descriptorPalette(r.readBits(2))
                    r.readBits(profile.bits) + 1
                }
                r.readBits(1) == 0 -> r.readBits(6) + 1
                r.readBits(1) == 0 -> r.readBits(6) + 65
                r.readBits(1) == 0 -> (r.readBits(8) + 129).also {
                    if (it > size) invalid("Invalid local palette size")
                }
                else -> {
                    if (r.readBits(1) != 0) return descriptorPalette(r.readBits(2))
                    (r.readBits(7) + 385).also { if (it > size) invalid("Invalid local palette size") }
                }
            }
            val seen = HashSet<Int>()
            return IntArray(count) {
                val value = profile.readColorRef(r)
                if (!seen.add(value)) invalid("Duplicate local color")
                value
            }
        }

        /**
         * Descriptor 0 is a bitmap over every ref, 1 a sorted list (first ref then gaps), 2 a set
         * of ranges and 3 a banked form. The refs are then checked for range and uniqueness, and
         * resolved through colorFromRef.
         */
        private fun descriptorPalette(descriptor: Int): IntArray {
            val size = profile.size
            val local: List<Int> = when (descriptor) {
                0 -> (0 until size).filter { r.readBits(1) != 0 }
                1 -> {
                    val length = descriptorLength()
                    if (length <= 0 || length > size) invalid("Invalid sorted local palette size")
                    val sorted = ArrayList<Int>(length)
                    sorted += r.readBits(profile.bits)
                    // Each gap adds at least 1, so the list strictly increases. The range is
                    // checked below.
                    while (sorted.size < length) sorted += sorted.last() + r.readCompactUint() + 1
                    sorted
                }
                2 -> {
                    // Reads 1..size ranges. Each must start after the previous end and fit both
                    // the profile and the space left.
                    val ranges = r.readRangeCompactUint(size - 1) + 1
                    val expanded = ArrayList<Int>()
                    var previousEnd = -1
                    repeat(ranges) {
                        val start = r.readBits(profile.bits)
                        val rangeLength = r.readCompactUint() + 1
                        if (rangeLength <= 0 || rangeLength > size - start || rangeLength > size - expanded.size) {
                            invalid("Invalid local palette range")
                        }
                        val end = start + rangeLength - 1
                        if (start <= previousEnd) invalid("Invalid local palette range")
                        repeat(rangeLength) { offset -> expanded += start + offset }
                        previousEnd = end
                    }
                    expanded
                }
                else -> bankedPalette()
            }
            if (local.isEmpty() || local.size > size) invalid("Invalid compact local palette size")
            val seen = HashSet<Int>()
            return IntArray(local.size) {
                val index = local[it]
                if (index !in 0 until size || !seen.add(index)) {
                    invalid("Invalid compact local palette")
                }
                profile.colorFromRef(index)
            }
        }

        /**
         * Refs are bank × 64 + offset; for example, bank 3, offset 5 gives 197. Mode 0 gives a
         * bank bitmap and then a 64-bit bitmap per bank. Mode 10 gives one bank with 6-bit
         * offsets. Mode 11 gives a bank mask and a bank index per color, and every listed bank
         * must be used.
         */
        private fun bankedPalette(): List<Int> {
            if (profile != McoPaletteProfile.DYNAMIC_GLOBAL_512) {
                invalid("Bank palette descriptor requires dynamicGlobal512")
            }
            if (r.readBits(1) == 0) {
                val mask = r.readBits(8)
                if (mask == 0) invalid("Empty bank bitmap palette")
                val colors = ArrayList<Int>()
                repeat(8) { bank ->
                    if (mask and (1 shl bank) != 0) {
                        val before = colors.size
                        repeat(64) { offset -> if (r.readBits(1) != 0) colors += (bank shl 6) or offset }
                        if (colors.size == before) invalid("Bank bitmap palette contains an empty bank")
                    }
                }
                return colors
            }
            val length = descriptorLength()
            if (r.readBits(1) == 0) {
                if (length > 64) invalid("Single-bank palette contains too many colors")
                val bank = r.readBits(3)
                // Repeated offsets pass here, and descriptorPalette rejects them.
                return List(length) { (bank shl 6) or r.readBits(6) }
            }
            val bankMask = r.readBits(8)
            val banks = (0 until 8).filter { bankMask and (1 shl it) != 0 }
            if (banks.size <= 1) invalid("Invalid ordered banked palette mask")
            if (length > banks.size * 64) invalid("Ordered banked palette contains too many colors")
            val bankBits = bitLength(banks.size - 1)
            val used = HashSet<Int>()
            val colors = List(length) {
                val bankIndex = r.readBits(bankBits)
                if (bankIndex >= banks.size) invalid("Invalid ordered banked palette bank index")
                used += bankIndex
                (banks[bankIndex] shl 6) or r.readBits(6)
            }
            if (used.size != banks.size) invalid("Ordered banked palette contains an unused bank")
            return colors
        }

        /**
         * Profiles of 64 colors or fewer use profile.bits bits plus one. Larger ones use 0 for
         * 1..64, 10 for 65..128, otherwise 129 + bitLength(size - 129) bits, capped at size. For
         * example, size 512 uses 9 bits.
         */
        private fun descriptorLength(): Int {
            val size = profile.size
            if (size <= 64) return r.readBits(profile.bits) + 1
            if (r.readBits(1) == 0) return r.readBits(6) + 1
            if (r.readBits(1) == 0) return r.readBits(6) + 65
            if (size <= 128) invalid("Invalid local palette length prefix")
            val length = r.readBits(bitLength(size - 129)) + 129
            if (length > size) invalid("Invalid local palette size")
            return length
        }
    }
}
