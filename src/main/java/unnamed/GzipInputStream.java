/*
 * Inflates gzip data one output byte per call, driven by a small state machine in read(): parse
 * the header, then loop over deflate blocks, copying stored bytes or decoding Huffman symbols and
 * back-references, and finally check the trailer. Every output byte goes through put(), which
 * writes it into the 32 KiB window and updates the running CRC and byte count that trailer()
 * compares. bits() and decode() share one bit buffer, read least significant bit first. Stored
 * blocks and the trailer are byte-aligned, so they drop the buffered bits first. The static
 * initializer builds the shared length, distance, CRC and fixed-code tables once.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a gzip stream (RFC 1952) and inflates its deflate data (RFC 1951) on the fly.
 * Only the first gzip member is read; its CRC-32 and length are checked at the end.
 */
public final class GzipInputStream extends InputStream {

    /**
     * Base value and extra-bit count for each length code 257..285 (index 0..28) and each distance
     * code 0..29.
     */
    private static final int[] LBASE = new int[29], LEXT = new int[29];
    private static final int[] DBASE = new int[30], DEXT = new int[30];
    private static final int[] CRC = new int[256];
    /** Code lengths' code lengths are sent in this order. */
    private static final byte[] ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
    /** The fixed Huffman codes: counts and symbols of the literal/length and distance codes. */
    private static final short[] FLC = new short[16], FLS = new short[288], FDC = new short[16], FDS = new short[30];

    static {
        // The first eight length codes have no extra bits, then every four codes gain one more;
        // each base is the previous base plus the previous code's range, for example LBASE[8] =
        // 11, covering 11..12 with one extra bit.
        for (int i = 0, base = 3; i < 28; i++) {
            LEXT[i] = (i < 8) ? 0 : (i - 4) >> 2;
            LBASE[i] = base;
            base += 1 << LEXT[i];
        }
        // Following the pattern, index 28 would get 259 (LBASE[27] = 227 plus 32), but this code
        // stands for exactly 258; LEXT[28] keeps its default 0.
        LBASE[28] = 258;
        // The first four distance codes have no extra bits, then every two codes gain one more,
        // for example DBASE[4] = 5 with one extra bit (5..6).
        for (int i = 0, base = 1; i < 30; i++) {
            DEXT[i] = (i < 4) ? 0 : (i - 2) >> 1;
            DBASE[i] = base;
            base += 1 << DEXT[i];
        }
        // Byte-wise table for the CRC-32 that put() updates and trailer() checks: each entry is
        // the byte run through eight shift-and-xor rounds.
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int k = 0; k < 8; k++) {
                c = ((c & 1) != 0) ? (c >>> 1) ^ 0xEDB88320 : c >>> 1;
            }
            CRC[i] = c;
        }
        // Fixed code lengths: symbols 0..143 get 8 bits, 144..255 get 9, 256..279 get 7 and
        // 280..287 get 8.
        int[] len = new int[288];
        for (int i = 0; i < 288; i++) {
            len[i] = (i < 144) ? 8 : (i < 256) ? 9 : (i < 280) ? 7 : 8;
        }
        build(FLC, FLS, len, 0, 288);
        // All 30 fixed distance codes are 5 bits; build reads only the first 30 entries of the
        // reused array.
        for (int i = 0; i < 30; i++) {
            len[i] = 5;
        }
        build(FDC, FDS, len, 0, 30);
    }

    private final InputStream in;
    /**
     * Unread input bits, oldest in bit 0, and how many of them are valid.
     */
    private int bitBuf, bitCnt;
    /** 0: before the header, 1: at a block header, 2: in a stored block, 3: in a Huffman block, 4: done. */
    private int mode;
    /**
     * Set from the block header; read() checks it only when the block has ended and mode is back
     * to 1.
     */
    private boolean last;
    /** Bytes left in a stored block, or of a back-reference being copied. */
    private int left, copyLen, dist;
    /**
     * Ring of the last 32768 output bytes, indexed by total & 32767; back-references read from it.
     */
    private final byte[] window = new byte[32768];
    /**
     * total counts every byte output. crc starts all ones, so the trailer compares its complement.
     */
    private int total, crc = -1;
    /**
     * The tables of the current Huffman block: either the static fixed ones or the dynamic ones
     * below.
     */
    private short[] lc, ls, dc, ds;
    /**
     * Dynamic-block tables, allocated on the first dynamic block and rebuilt in place for each
     * later one.
     */
    private short[] dlc, dls, ddc, dds;

    public GzipInputStream(InputStream in) {
        this.in = in;
    }

    /** @return the next inflated byte, or -1 at the end of the data */
    public int read() throws IOException {
        // Loops until a byte is ready or the end is reached; steps that only change mode go round
        // again.
        for (;;) {
            // A pending back-reference is drained before any new input is read.
            if (copyLen > 0) {
                copyLen--;
                // The read is relative to the current end because put advances total, so a copy
                // longer than its distance repeats itself: with dist 1, each copy repeats the byte
                // just written.
                return put(window[(total - dist) & 32767]);
            }
            switch (mode) {
                case 0:
                    header();
                    mode = 1;
                    break;
                case 1:
                    // The final block has ended, so only the trailer is left.
                    if (last) {
                        trailer();
                        mode = 4;
                    } else {
                        block();
                    }
                    break;
                case 2:
                    if (left > 0) {
                        left--;
                        return put(next());
                    }
                    mode = 1;
                    break;
                case 3:
                    int sym = decode(lc, ls);
                    // Symbols 0..255 are literals, 256 ends the block, 257..285 start a
                    // length/distance pair.
                    if (sym < 256) {
                        return put(sym);
                    }
                    if (sym == 256) {
                        mode = 1;
                        break;
                    }
                    // For example, symbol 265 gives index 8: length 11 plus one extra bit, so 11
                    // or 12.
                    sym -= 257;
                    if (sym >= 29) {
                        throw new IOException("Bad length code");
                    }
                    int len = LBASE[sym] + bits(LEXT[sym]);
                    sym = decode(dc, ds);
                    if (sym >= 30) {
                        throw new IOException("Bad distance code");
                    }
                    dist = DBASE[sym] + bits(DEXT[sym]);
                    // A distance beyond the bytes produced so far would read window slots that
                    // were never written.
                    if (dist > total) {
                        throw new IOException("Distance too far back");
                    }
                    // The copy itself is done one byte per call by the check at the top of the
                    // loop.
                    copyLen = len;
                    break;
                // Mode 4 returns -1 on this and every later call.
                default:
                    return -1;
            }
        }
    }

    /** @return the number of bytes read into b, or -1 at the end of the data */
    public int read(byte[] b) throws IOException {
        // Fills b until it is full or the data ends; returns -1 only when b is non-empty and no
        // byte was read.
        int n = 0, c;
        while (n < b.length && (c = read()) >= 0) {
            b[n++] = (byte) c;
        }
        return (n > 0 || b.length == 0) ? n : -1;
    }

    public void close() throws IOException {
        in.close();
    }

    private int put(int b) {
        // Stores the low 8 bits. total & 32767 wraps at the window size.
        window[total++ & 32767] = (byte) b;
        crc = CRC[(crc ^ b) & 0xFF] ^ (crc >>> 8);
        return b & 0xFF;
    }

    /**
     * End of input anywhere inside the stream is an error; the normal end is reported only through
     * mode 4.
     */
    private int next() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("Unexpected end of gzip data");
        }
        return b;
    }

    /**
     * Gathers whole bytes above the buffered bits until n are available, returns the low n bits
     * and keeps the rest. For example, with 3 bits buffered and n = 5, one byte is added (11
     * bits), 5 are returned and 6 are kept.
     */
    private int bits(int n) throws IOException {
        int v = bitBuf;
        while (bitCnt < n) {
            v |= next() << bitCnt;
            bitCnt += 8;
        }
        bitBuf = v >>> n;
        bitCnt -= n;
        return v & ((1 << n) - 1);
    }

    private int int32() throws IOException {
        // Little-endian; Java evaluates the operands left to right, so the bytes are consumed in
        // stream order.
        return next() | (next() << 8) | (next() << 16) | (next() << 24);
    }

    private void header() throws IOException {
        // Two magic bytes, then compression method 8 (deflate).
        if (next() != 0x1F || next() != 0x8B || next() != 8) {
            throw new IOException("Not gzip data");
        }
        int flags = next();
        for (int i = 0; i < 6; i++) {
            next(); // time, extra flags, OS
        }
        // Optional fields follow in the order the flags define: extra field (flag 4, length in two
        // little-endian bytes), name (flag 8), comment (flag 16), then the 2-byte header CRC (flag
        // 2), which is skipped.
        if ((flags & 4) != 0) {
            for (int n = next() | (next() << 8); n > 0; n--) {
                next();
            }
        }
        // f takes the values 8 and 16.
        for (int f = 8; f <= 16; f <<= 1) { // file name, comment: zero-terminated
            if ((flags & f) != 0) {
                while (next() != 0) {
                }
            }
        }
        if ((flags & 2) != 0) {
            next();
            next();
        }
    }

    private void trailer() throws IOException {
        // Drops the unused bits of the last deflate byte so the trailer is read from a byte
        // boundary.
        bitCnt = 0;
        // The stored CRC is the final complement of the running value, followed by the data
        // length.
        if (int32() != ~crc || int32() != total) {
            throw new IOException("Gzip check failed");
        }
    }

    private void block() throws IOException {
        // The block header is 3 bits: the final-block flag, then a 2-bit type.
        last = bits(1) == 1;
        int type = bits(2);
        if (type == 0) {
            // Stored blocks start on a byte boundary. LEN must equal the ones' complement of NLEN,
            // for example LEN 0x0005 with NLEN 0xFFFA.
            bitCnt = 0;
            left = next() | (next() << 8);
            if (left != (~(next() | (next() << 8)) & 0xFFFF)) {
                throw new IOException("Bad stored block length");
            }
            mode = 2;
        } else if (type == 1) {
            lc = FLC;
            ls = FLS;
            dc = FDC;
            ds = FDS;
            mode = 3;
        } else if (type == 2) {
            dynamic();
            mode = 3;
        } else {
            throw new IOException("Bad block type");
        }
    }

    /**
     * Reads a dynamic block's code definitions: counts, the code-length code, then
     * run-length-coded lengths for the literal/length and distance codes together.
     */
    private void dynamic() throws IOException {
        // Arrays are allocated once; build clears the counts on every use.
        if (dlc == null) {
            dlc = new short[16];
            dls = new short[288];
            ddc = new short[16];
            dds = new short[30];
        }
        int nlen = bits(5) + 257, ndist = bits(5) + 1, ncode = bits(4) + 4;
        if (nlen > 286 || ndist > 30) {
            throw new IOException("Bad code counts");
        }
        int[] len = new int[320];
        for (int i = 0; i < ncode; i++) {
            // Code-length lengths come in ORDER; codes not sent stay 0 because len is newly
            // zeroed.
            len[ORDER[i]] = bits(3);
        }
        // The code-length code is built into dlc/dls for now. These are overwritten only after
        // every length has been decoded, so the rebuild must stay after the loop.
        if (!build(dlc, dls, len, 0, 19)) {
            throw new IOException("Bad code lengths");
        }
        // Both codes' lengths form one sequence, so a repeat may run from the literal part into
        // the distance part.
        for (int i = 0; i < nlen + ndist;) {
            int sym = decode(dlc, dls);
            if (sym < 16) {
                len[i++] = sym;
                continue;
            }
            int v = 0, n;
            // 16 repeats the previous length 3..6 times; 17 writes 3..10 zeros and 18 writes
            // 11..138 zeros (v stays 0).
            if (sym == 16) {
                if (i == 0) {
                    throw new IOException("Repeat with no length");
                }
                v = len[i - 1];
                n = 3 + bits(2);
            } else {
                n = (sym == 17) ? 3 + bits(3) : 11 + bits(7);
            }
            if (i + n > nlen + ndist) {
                throw new IOException("Too many lengths");
            }
            while (n-- > 0) {
                len[i++] = v;
            }
        }
        // Without a length for symbol 256 the block could never end.
        if (len[256] == 0) {
            throw new IOException("No end-of-block code");
        }
        // The distance lengths start at offset nlen in the same array.
        if (!build(dlc, dls, len, 0, nlen) || !build(ddc, dds, len, nlen, ndist)) {
            throw new IOException("Bad code lengths");
        }
        lc = dlc;
        ls = dls;
        dc = ddc;
        ds = dds;
    }

    /**
     * Makes a canonical Huffman code from n code lengths: counts per length, symbols in code order.
     * @return false if the lengths are over-subscribed
     */
    private static boolean build(short[] count, short[] symbol, int[] len, int off, int n) {
        // count[0] also collects unused symbols but is never used for decoding.
        for (int i = 0; i < 16; i++) {
            count[i] = 0;
        }
        for (int i = 0; i < n; i++) {
            count[len[off + i]]++;
        }
        int[] offs = new int[16];
        // codes is how many codes of length i are still free: it doubles per length and loses
        // those used. For lengths {2,1,3,3} it goes 1, 1, 0, which is complete. A negative value
        // means over-subscribed; incomplete codes are accepted.
        int codes = 1;
        for (int i = 1; i < 16; i++) {
            codes = (codes << 1) - count[i];
            if (i < 15) {
                // offs[i] is where symbols of length i start in symbol. For the example above,
                // offs[2]=1 and offs[3]=2, which gives symbol = {1, 0, 2, 3}.
                offs[i + 1] = offs[i] + count[i];
            }
        }
        if (codes < 0) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            if (len[off + i] != 0) {
                symbol[offs[len[off + i]]++] = (short) i;
            }
        }
        return true;
    }

    /**
     * Reads one bit at a time, first code bit first, and checks each length in turn: first is the
     * first code of length i and index is the number of symbols of shorter lengths. With the
     * example, the bits 1,0 give code 2 at length 2; first is 2, so it returns symbol[1] = 0.
     */
    private int decode(short[] count, short[] symbol) throws IOException {
        int code = 0, first = 0, index = 0;
        for (int i = 1; i < 16; i++) {
            // Shares bitBuf with bits(), refilling one whole byte when empty.
            if (bitCnt == 0) {
                bitBuf = next();
                bitCnt = 8;
            }
            code |= bitBuf & 1;
            bitBuf >>>= 1;
            bitCnt--;
            int c = count[i];
            if (code - first < c) {
                return symbol[index + code - first];
            }
            index += c;
            first = (first + c) << 1;
            code <<= 1;
        }
        // No match within 15 bits, which only an incomplete code allows.
        throw new IOException("Bad Huffman code");
    }
}
