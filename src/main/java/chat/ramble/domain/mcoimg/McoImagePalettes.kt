/*
 * The fixed colour tables of the image palette profiles, as 0xRRGGBB values. global512 is the
 * 8×8×8 RGB cube (index = r·64 + g·8 + b over eight even levels per channel); each dynamic table
 * lists the global512 indices of an evenly spread sub-cube, so every one holds pure black and pure
 * white.
 */
package chat.ramble.domain.mcoimg

internal object McoImagePalettes {
    val mono: IntArray = intArrayOf(0x000000, 0xffffff)

    /** Black, cyan, magenta and white. */
    val master4: IntArray = intArrayOf(0x000000, 0x55ffff, 0xff55ff, 0xffffff)

    val master8: IntArray = cube(2, 2, 2)

    /** The classic sixteen-colour text-mode palette. */
    val master16: IntArray = intArrayOf(
        0x000000, 0x800000, 0x008000, 0x808000, 0x000080, 0x800080, 0x008080, 0xc0c0c0,
        0x808080, 0xff0000, 0x00ff00, 0xffff00, 0x0000ff, 0xff00ff, 0x00ffff, 0xffffff,
    )

    val master32: IntArray = cube(4, 4, 2)

    val master64: IntArray = cube(4, 4, 4)

    val grayscale8: IntArray = grays(8)

    val grayscale16: IntArray = grays(16)

    val grayscale32: IntArray = grays(32)

    val global512: IntArray = cube(8, 8, 8)

    val dynamicGlobal8Indices: IntArray = subCube(2, 2, 2)
    val dynamicGlobal16Indices: IntArray = subCube(2, 4, 2)
    val dynamicGlobal32Indices: IntArray = subCube(4, 4, 2)
    val dynamicGlobal64Indices: IntArray = subCube(4, 4, 4)
    val dynamicGlobal128Indices: IntArray = subCube(4, 8, 4)
    val dynamicGlobal256Indices: IntArray = subCube(8, 8, 4)
    val dynamicGlobal512Indices: IntArray = subCube(8, 8, 8)

    /** [count] levels spread evenly over 0..255. */
    private fun levels(count: Int): IntArray = IntArray(count) { (it * 255 + (count - 1) / 2) / (count - 1) }

    /** An RGB cube with the given number of levels per channel, red slowest. */
    private fun cube(r: Int, g: Int, b: Int): IntArray {
        val lr = levels(r)
        val lg = levels(g)
        val lb = levels(b)
        return IntArray(r * g * b) { i -> (lr[i / (g * b)] shl 16) or (lg[i / b % g] shl 8) or lb[i % b] }
    }

    private fun grays(count: Int): IntArray = levels(count).map { (it shl 16) or (it shl 8) or it }.toIntArray()

    /** Which of the eight global levels a channel with [count] levels uses. */
    private fun globalLevels(count: Int): IntArray = IntArray(count) { (it * 7 + (count - 1) / 2) / (count - 1) }

    /** global512 indices of the sub-cube with the given levels per channel, red slowest. */
    private fun subCube(r: Int, g: Int, b: Int): IntArray {
        val lr = globalLevels(r)
        val lg = globalLevels(g)
        val lb = globalLevels(b)
        return IntArray(r * g * b) { i -> lr[i / (g * b)] * 64 + lg[i / b % g] * 8 + lb[i % b] }
    }
}
