/*
 * Describes each image palette option by color count, bits per index, and whether it is dynamic or
 * grayscale, and maps it to tables in McoImagePalettes. Fixed profiles read their own palette
 * through colors. Dynamic profiles all share global512 and pick their entries through
 * globalIndices, and white caches the global512 index of pure white for them.
 */
package chat.ramble.domain.mcoimg

/**
 * bits is the index width for size colors, so size is 2 to the power of bits; for example, 64
 * colors use 6 bits.
 */
enum class McoPaletteProfile(val size: Int, val bits: Int, val isDynamic: Boolean, val isGrayscale: Boolean) {
    MONO(2, 1, false, false), MASTER4(4, 2, false, false), MASTER8(8, 3, false, false), MASTER16(16, 4, false, false),
    MASTER32(32, 5, false, false), MASTER64(64, 6, false, false), GRAYSCALE16(16, 4, false, true), GRAYSCALE32(32, 5, false, true),
    GRAYSCALE8(8, 3, false, true), DYNAMIC_GLOBAL_8(8, 3, true, false), DYNAMIC_GLOBAL_16(16, 4, true, false),
    DYNAMIC_GLOBAL_32(32, 5, true, false), DYNAMIC_GLOBAL_64(64, 6, true, false), DYNAMIC_GLOBAL_128(128, 7, true, false),
    DYNAMIC_GLOBAL_256(256, 8, true, false), DYNAMIC_GLOBAL_512(512, 9, true, false);

    internal val colors: IntArray get() = when (this) {
        MONO -> McoImagePalettes.mono
        MASTER4 -> McoImagePalettes.master4
        MASTER8 -> McoImagePalettes.master8
        MASTER16 -> McoImagePalettes.master16
        MASTER32 -> McoImagePalettes.master32
        MASTER64 -> McoImagePalettes.master64
        GRAYSCALE16 -> McoImagePalettes.grayscale16
        GRAYSCALE32 -> McoImagePalettes.grayscale32
        GRAYSCALE8 -> McoImagePalettes.grayscale8
        else -> McoImagePalettes.global512
    }

    internal val globalIndices: IntArray? get() = when (this) {
        DYNAMIC_GLOBAL_8 -> McoImagePalettes.dynamicGlobal8Indices
        DYNAMIC_GLOBAL_16 -> McoImagePalettes.dynamicGlobal16Indices
        DYNAMIC_GLOBAL_32 -> McoImagePalettes.dynamicGlobal32Indices
        DYNAMIC_GLOBAL_64 -> McoImagePalettes.dynamicGlobal64Indices
        DYNAMIC_GLOBAL_128 -> McoImagePalettes.dynamicGlobal128Indices
        DYNAMIC_GLOBAL_256 -> McoImagePalettes.dynamicGlobal256Indices
        DYNAMIC_GLOBAL_512 -> McoImagePalettes.dynamicGlobal512Indices
        else -> null
    }

    /**
     * The result is a global512 index, not a position in globalIndices. Non-dynamic profiles get
     * 0, and a dynamic table that lacks 0xffffff makes first throw.
     */
    internal val white: Int by lazy {
        globalIndices?.first { McoImagePalettes.global512[it] == 0xffffff } ?: 0
    }
}
