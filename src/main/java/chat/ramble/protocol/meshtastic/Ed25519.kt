/*
 * Verifies Ed25519 signatures over field elements mod 2^255−19, each held as 16 signed 16-bit
 * limbs in a LongArray, and offers scalar helpers modulo the group order L. The field routines
 * feed the extended-coordinate point code, and scalarMult runs a swap-based ladder over all 256
 * scalar bits. verify decodes and negates the key, hashes R, key and message with Sha512, reduces
 * the hash mod L, and checks that h·(−A) + s·B encodes back to R. scalarMult and pointAdd
 * overwrite their point arguments, so callers pass fresh arrays.
 */
package chat.ramble.protocol.meshtastic

import chat.ramble.protocol.meshcore.Sha512

object Ed25519 {

    private fun gf(vararg v: Long): LongArray {
        val r = LongArray(16); v.copyInto(r); return r
    }

    private val GF0 = gf()
    private val GF1 = gf(1).let { it[0] = 1; it }
    private val D = gf(
        0x78a3L, 0x1359L, 0x4dcaL, 0x75ebL,
        0xd8abL, 0x4141L, 0x0a4dL, 0x0070L,
        0xe898L, 0x7779L, 0x4079L, 0x8cc7L,
        0xfe73L, 0x2b6fL, 0x6ceeL, 0x5203L
    )
    private val D2 = gf(
        0xf159L, 0x26b2L, 0x9b94L, 0xebd6L,
        0xb156L, 0x8283L, 0x149aL, 0x00e0L,
        0xd130L, 0xeef3L, 0x80f2L, 0x198eL,
        0xfce7L, 0x56dfL, 0xd9dcL, 0x2406L
    )
    private val X = gf(
        0xd51aL, 0x8f25L, 0x2d60L, 0xc956L,
        0xa7b2L, 0x9525L, 0xc760L, 0x692cL,
        0xdc5cL, 0xfdd6L, 0xe231L, 0xc0a4L,
        0x53feL, 0xcd6eL, 0x36d3L, 0x2169L
    )
    private val Y = gf(
        0x6658L, 0x6666L, 0x6666L, 0x6666L,
        0x6666L, 0x6666L, 0x6666L, 0x6666L,
        0x6666L, 0x6666L, 0x6666L, 0x6666L,
        0x6666L, 0x6666L, 0x6666L, 0x6666L
    )
    private val I = gf(
        0xa0b0L, 0x4a0eL, 0x1b27L, 0xc4eeL,
        0xe478L, 0xad2fL, 0x1806L, 0x2f43L,
        0xd7a7L, 0x3dfbL, 0x0099L, 0x2b4dL,
        0xdf0bL, 0x4fc1L, 0x2480L, 0x2b83L
    )
    private val L = longArrayOf(
        0xedL, 0xd3L, 0xf5L, 0x5cL, 0x1aL, 0x63L, 0x12L, 0x58L,
        0xd6L, 0x9cL, 0xf7L, 0xa2L, 0xdeL, 0xf9L, 0xdeL, 0x14L,
        0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
        0L, 0L, 0L, 0L, 0L, 0L, 0L, 0x10L
    )

    // carry propagation over the 16 limbs
    private fun car(o: LongArray) {
        // Adding 2^16 and taking one back from the carry leaves limb i at its value mod 2^16 and
        // moves the floor quotient up. The carry out of limb 15 re-enters limb 0 times 38, since
        // 2^256 ≡ 38 mod 2^255−19. Example: a limb of 70000 gives c = 2, so the next limb gets +1
        // and this one becomes 4464.
        for (i in 0 until 16) {
            o[i] += 65536
            val c = o[i] shr 16
            if (i < 15) o[i + 1] += c - 1
            else o[0] += 38 * (c - 1)
            o[i] -= c shl 16
        }
    }

    // constant-time conditional swap: swap p,q when b=1
    private fun sel(p: LongArray, q: LongArray, b: Int) {
        // b must be 0 or 1: b = 1 makes the mask all ones and swaps, while b = 0 makes it zero and
        // changes nothing.
        val mask = (b - 1).toLong().inv()
        for (i in 0 until 16) {
            val t = mask and (p[i] xor q[i])
            p[i] = p[i] xor t
            q[i] = q[i] xor t
        }
    }

    // field element to 32 little-endian bytes
    private fun pack25519(n: LongArray): ByteArray {
        val t = n.copyOf()
        val m = LongArray(16)
        car(t); car(t); car(t)
        // two passes of conditional subtraction of p
        repeat(2) {
            // m is t − p, with each borrow flagged in bit 16. If no borrow leaves limb 15, then t
            // ≥ p and sel moves m into t. The second round catches a value that is still ≥ p after
            // the first.
            m[0] = t[0] - 0xFFED
            for (i in 1 until 15) {
                m[i] = t[i] - 0xFFFF - ((m[i - 1] shr 16) and 1)
                m[i - 1] = m[i - 1] and 0xFFFF
            }
            m[15] = t[15] - 0x7FFF - ((m[14] shr 16) and 1)
            val bit = ((m[15] shr 16) and 1).toInt()
            m[14] = m[14] and 0xFFFF
            sel(t, m, 1 - bit)
        }
        val out = ByteArray(32)
        for (i in 0 until 16) {
            out[2 * i] = (t[i] and 0xFF).toByte()
            out[2 * i + 1] = (t[i] shr 8).toByte()
        }
        return out
    }

    private fun neq(a: LongArray, b: LongArray): Boolean =
        !pack25519(a).contentEquals(pack25519(b))

    private fun par(a: LongArray): Int = pack25519(a)[0].toInt() and 1

    private fun unpack25519(n: ByteArray): LongArray {
        val o = LongArray(16)
        for (i in 0 until 16) o[i] = (n[2 * i].toLong() and 0xFF) + ((n[2 * i + 1].toLong() and 0xFF) shl 8)
        o[15] = o[15] and 0x7fff
        return o
    }

    private fun add(a: LongArray, b: LongArray): LongArray {
        val o = LongArray(16); for (i in 0 until 16) o[i] = a[i] + b[i]; return o
    }

    private fun sub(a: LongArray, b: LongArray): LongArray {
        val o = LongArray(16); for (i in 0 until 16) o[i] = a[i] - b[i]; return o
    }

    /**
     * Schoolbook product into 31 columns; columns 16..30 fold back times 38 for the same reason as
     * in car.
     */
    private fun mul(a: LongArray, b: LongArray): LongArray {
        val t = LongArray(31)
        for (i in 0 until 16) for (j in 0 until 16) t[i + j] += a[i] * b[j]
        for (i in 0 until 15) t[i] += 38 * t[i + 16]
        val o = t.copyOf(16)
        car(o); car(o)
        return o
    }

    private fun sq(a: LongArray): LongArray = mul(a, a)

    /**
     * Fermat inverse: the exponent bits, all ones from 254 down with bits 2 and 4 skipped, spell
     * p−2 = 2^255−21. Zero maps to zero.
     */
    private fun inv(input: LongArray): LongArray {
        var a = input.copyOf()
        for (i in 253 downTo 0) { a = sq(a); if (i != 2 && i != 4) a = mul(a, input) }
        return a
    }

    private fun pow2523(input: LongArray): LongArray {
        var a = input.copyOf()
        for (i in 250 downTo 0) { a = sq(a); if (i != 1) a = mul(a, input) }
        return a
    }

    // extended twisted Edwards coordinates [X, Y, Z, T]; point add in-place update of p
    private fun pointAdd(p: Array<LongArray>, q: Array<LongArray>) {
        // Every product is computed before p is written, so pointAdd(p, p) doubles correctly.
        val a = mul(sub(p[1], p[0]), sub(q[1], q[0]))
        val b = mul(add(p[0], p[1]), add(q[0], q[1]))
        val c = mul(mul(p[3], q[3]), D2)
        val d = mul(p[2], q[2]); val dd = add(d, d)
        val e = sub(b, a); val f = sub(dd, c); val g = add(dd, c); val h = add(b, a)
        p[0] = mul(e, f)
        p[1] = mul(h, g)
        p[2] = mul(g, f)
        p[3] = mul(e, h)
    }

    private fun cswap(p: Array<LongArray>, q: Array<LongArray>, b: Int) {
        for (i in 0 until 4) sel(p[i], q[i], b)
    }

    /**
     * Encodes affine y = Y/Z and puts the parity of x = X/Z into bit 255, which pack25519 always
     * leaves clear.
     */
    private fun pack(p: Array<LongArray>): ByteArray {
        val zi = inv(p[2])
        val tx = mul(p[0], zi); val ty = mul(p[1], zi)
        val r = pack25519(ty)
        r[31] = (r[31].toInt() xor (par(tx) shl 7)).toByte()
        return r
    }

    /**
     * Keeps q − p equal to the input point Q. Example with s = 2: the bits above 1 leave p at the
     * identity, bit 1 gives p = Q, and bit 0 gives p = 2Q. s needs 32 bytes and is not reduced
     * first.
     */
    private fun scalarMult(q: Array<LongArray>, s: ByteArray): Array<LongArray> {
        // identity: [0, 1, 1, 0]
        val p = arrayOf(GF0.copyOf(), GF1.copyOf(), GF1.copyOf(), GF0.copyOf())
        for (i in 255 downTo 0) {
            val b = (s[i / 8].toInt() shr (i and 7)) and 1
            cswap(p, q, b)
            pointAdd(q, p)
            pointAdd(p, p)
            cswap(p, q, b)
        }
        return p
    }

    private fun basePoint(): Array<LongArray> {
        // T = X·Y keeps the extended-coordinate rule with Z = 1. Fresh arrays are made on each
        // call because scalarMult overwrites its point.
        val p = arrayOf(X.copyOf(), Y.copyOf(), GF1.copyOf(), LongArray(0))
        p[3] = mul(X, Y)
        return p
    }

    fun scalarMultBase(s: ByteArray): ByteArray = pack(scalarMult(basePoint(), s))

    // reduce x modulo the group order L
    private fun modL(x: LongArray): ByteArray {
        var carry: Long
        // x holds 64 byte-sized limbs, and 16·L is 2^256 plus 16 times L's low 16 bytes. So
        // zeroing x[i] and subtracting 16·x[i] times those bytes at offset i−32 keeps the value
        // mod L; rounded carries end at limb i−12.
        for (i in 63 downTo 32) {
            carry = 0
            for (j in (i - 32) until (i - 12)) {
                var v = x[j] + carry - 16 * x[i] * L[j - (i - 32)]
                carry = (v + 128) shr 8
                v -= carry shl 8
                x[j] = v
            }
            x[i - 12] += carry
            x[i] = 0
        }
        carry = 0
        // Removes x[31]>>4 copies of L, which is the part at 2^252 and above. The leftover carry
        // is folded back as a multiple of L, which leaves the value unchanged mod L.
        for (j in 0 until 32) {
            var v = x[j] + carry - (x[31] shr 4) * L[j]
            carry = v shr 8; x[j] = v and 0xFF
        }
        for (j in 0 until 32) x[j] -= carry * L[j]
        val r = ByteArray(32)
        for (i in 0 until 32) { x[i + 1] += x[i] shr 8; r[i] = (x[i] and 0xFF).toByte() }
        return r
    }

    fun reduce(h: ByteArray): ByteArray {
        val x = LongArray(64) { if (it < h.size) h[it].toLong() and 0xFF else 0L }
        return modL(x)
    }

    // (k * a + r) mod L
    fun mulAdd(k: ByteArray, a: ByteArray, r: ByteArray): ByteArray {
        val x = LongArray(64)
        for (i in 0 until 32) x[i] = r[i].toLong() and 0xFF
        for (i in 0 until 32) {
            for (j in 0 until 32) {
                x[i + j] += (k[i].toLong() and 0xFF) * (a[j].toLong() and 0xFF)
            }
        }
        return modL(x)
    }

    fun negateModL(a: ByteArray): ByteArray {
        val aa = reduce(a)
        var r = ByteArray(32); var borrow = 0L
        // Computes L − a with byte borrows; for example, a = 1 gives a first byte of 0xec. A zero
        // a would otherwise yield L itself.
        for (i in 0 until 32) {
            var v = L[i] - (aa[i].toLong() and 0xFF) - borrow
            borrow = if (v < 0) 1 else 0
            if (v < 0) v += 256
            r[i] = v.toByte()
        }
        // if the reduced input is zero, return zero
        if (aa.all { it.toInt() == 0 }) r = ByteArray(32)
        return r
    }

    // decompress a point and negate it: returns [-x, y, 1, -x*y], or null when p is not on the curve
    private fun unpackNeg(p: ByteArray): Array<LongArray>? {
        val r = arrayOf(GF0.copyOf(), GF1.copyOf(), GF1.copyOf(), LongArray(0))
        val t = GF1.copyOf()
        val num = unpack25519(p)
        // num is y, den = y², u = y² − 1 and ddv = D·y² + 1, so a valid x satisfies x²·ddv = u.
        val den = sq(num)
        val xv = mul(den, D)
        val u = sub(den, t)
        val ddv = add(t, xv)
        val t3 = sq(ddv)
        val chain = pow2523(mul(mul(mul(sq(t3), t3), u), ddv))
        val x0 = mul(mul(mul(mul(chain, u), ddv), ddv), ddv)

        var vx = x0
        var chk = mul(sq(vx), ddv)
        if (neq(chk, u)) vx = mul(x0, I)
        chk = mul(sq(vx), ddv)
        if (neq(chk, u)) return null

        // pick the x whose sign is opposite to the encoded sign bit
        if (par(vx) == ((p[31].toInt() and 0xFF) shr 7)) vx = sub(GF0, vx)

        r[0] = vx
        r[1] = num
        r[2] = GF1.copyOf()     // Z = 1
        r[3] = mul(r[0], r[1])  // T = X * Y
        return r
    }

    // Ed25519 verify: returns false on any failure
    fun verify(publicKey: ByteArray, msg: ByteArray, sig: ByteArray): Boolean {
        if (sig.size != 64 || publicKey.size != 32) return false
        // reject s with any of the top three bits set
        if ((sig[63].toInt() and 0xe0) != 0) return false

        val r = sig.copyOfRange(0, 32)
        val s = sig.copyOfRange(32, 64)

        // a is −A, so the sum below is s·B − h·A, which is compared as bytes with the raw R. Both
        // ladders get fresh point arrays.
        val a = unpackNeg(publicKey) ?: return false

        var h = reduce(Sha512.digest(r + publicKey + msg))

        val p = scalarMult(a, h)
        val sb = scalarMult(basePoint(), s)
        pointAdd(p, sb)
        val checkR = pack(p)
        return checkR.contentEquals(r)
    }
}
