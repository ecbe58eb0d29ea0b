/*
 * Decodes a zlib stream by skipping its two header bytes and reading deflate blocks until the one
 * flagged last, growing the output as it goes. Stored blocks are copied, fixed blocks use the
 * standard code lengths, and dynamic blocks read their lengths through a code-length code. table
 * turns lengths into a canonical Huffman table of per-length counts and ordered symbols, and
 * symbol walks that table one bit at a time. All decoding state lives in fields, so an instance
 * decodes one stream at a time.
 */
package unnamed;

// Unpacks a payload that the server sent packed: a zlib stream (2-byte header, deflate blocks).
public final class Inflater {
    /**
     * Indexed by symbol minus 257: symbol 266 gives base 13 plus one extra bit, so a length of 13
     * or 14.
     */
    private static final short[] LENGTH_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
            35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
    private static final byte[] LENGTH_BITS = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
            3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0 };
    /**
     * Indexed by distance code: code 4 gives base 5 plus one extra bit, so a distance of 5 or 6.
     */
    private static final short[] DISTANCE_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
            257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
    private static final byte[] DISTANCE_BITS = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
            7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };
    /**
     * The order in which the code-length code's lengths arrive; codes not sent stay 0.
     */
    private static final byte[] CODE_ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

    private byte[] in;
    private int pos;
    private int bitBuffer;
    private int bitCount;
    private byte[] out;
    private int outLength;

    public final byte[] decode(byte[] data) {
        this.in = data;
        this.pos = 2;
        this.bitBuffer = 0;
        this.bitCount = 0;
        // A first guess at the output size; put doubles the buffer whenever it is full.
        this.out = new byte[data.length * 4 + 64];
        this.outLength = 0;
        int last;
        do {
            last = bits(1);
            int kind = bits(2);
            if (kind == 0) {
                // Stored block: leftover bits are dropped to reach a byte boundary, then the
                // little-endian length is read and the 4 length bytes skipped before the raw bytes
                // are copied.
                this.bitBuffer = 0;
                this.bitCount = 0;
                int length = (this.in[this.pos] & 0xFF) | (this.in[this.pos + 1] & 0xFF) << 8;
                this.pos += 4;
                for (int i = 0; i < length; i++) {
                    put(this.in[this.pos++]);
                }
            } else {
                byte[] lengths = new byte[320];
                int literals = 288;
                int distances = 32;
                if (kind == 1) {
                    for (int i = 0; i < 288; i++) {
                        // Fixed lengths: literals 0-143 take 8 bits, 144-255 take 9, 256-279 take
                        // 7 and 280-287 take 8; all 32 distance codes take 5.
                        lengths[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
                    }
                    for (int i = 0; i < 32; i++) {
                        lengths[288 + i] = 5;
                    }
                } else {
                    literals = bits(5) + 257;
                    distances = bits(5) + 1;
                    int codes = bits(4) + 4;
                    byte[] codeLengths = new byte[19];
                    for (int i = 0; i < codes; i++) {
                        codeLengths[CODE_ORDER[i]] = (byte) bits(3);
                    }
                    short[][] codeTable = table(codeLengths, 0, 19);
                    lengths = new byte[literals + distances];
                    int n = 0;
                    while (n < literals + distances) {
                        int symbol = symbol(codeTable);
                        if (symbol < 16) {
                            lengths[n++] = (byte) symbol;
                        } else {
                            byte value = 0;
                            int repeat;
                            // 16 repeats the previous length 3 to 6 times, 17 writes 3 to 10 zeros
                            // and 18 writes 11 to 138 zeros, since value stays 0 for those two.
                            if (symbol == 16) {
                                value = lengths[n - 1];
                                repeat = 3 + bits(2);
                            } else if (symbol == 17) {
                                repeat = 3 + bits(3);
                            } else {
                                repeat = 11 + bits(7);
                            }
                            while (repeat-- > 0) {
                                lengths[n++] = value;
                            }
                        }
                    }
                }
                inflate(table(lengths, 0, literals), table(lengths, literals, distances));
            }
        } while (last == 0);
        byte[] result = new byte[this.outLength];
        System.arraycopy(this.out, 0, result, 0, this.outLength);
        this.in = null;
        this.out = null;
        return result;
    }

    private void inflate(short[][] literalTable, short[][] distanceTable) {
        int symbol;
        while ((symbol = symbol(literalTable)) != 256) {
            if (symbol < 256) {
                put((byte) symbol);
            } else {
                symbol -= 257;
                int length = LENGTH_BASE[symbol] + bits(LENGTH_BITS[symbol]);
                int code = symbol(distanceTable);
                // Distances count back from the end of the output; copying byte by byte lets a
                // copy overlap itself, so distance 1 with length 5 repeats the last byte five
                // times.
                int from = this.outLength - (DISTANCE_BASE[code] + bits(DISTANCE_BITS[code]));
                for (int i = 0; i < length; i++) {
                    put(this.out[from + i]);
                }
            }
        }
    }

    // canonical Huffman table: [0] how many codes of each length, [1] the symbols in code order
    private static short[][] table(byte[] lengths, int offset, int count) {
        short[] counts = new short[16];
        short[] symbols = new short[count];
        short[] next = new short[16];
        for (int i = 0; i < count; i++) {
            counts[lengths[offset + i]]++;
        }
        // Zero-length entries are cleared from the counts so they take no codes.
        counts[0] = 0;
        for (int i = 1; i < 15; i++) {
            // next[len] becomes the first slot for codes of that length, so symbols ends up sorted
            // by code length and then by symbol value.
            next[i + 1] = (short) (next[i] + counts[i]);
        }
        for (int i = 0; i < count; i++) {
            if (lengths[offset + i] != 0) {
                symbols[next[lengths[offset + i]]++] = (short) i;
            }
        }
        return new short[][] { counts, symbols };
    }

    /**
     * Reads code bits most significant first; at each length, the codes of that length are first
     * to first + count - 1, and a hit indexes into the sorted symbols. Returns -1 if no code of up
     * to 15 bits matches.
     */
    private int symbol(short[][] table) {
        int code = 0;
        int first = 0;
        int index = 0;
        for (int length = 1; length < 16; length++) {
            code |= bits(1);
            int count = table[0][length];
            if (code - first < count) {
                return table[1][index + code - first];
            }
            index += count;
            first = (first + count) << 1;
            code <<= 1;
        }
        return -1;
    }

    private int bits(int count) {
        while (this.bitCount < count) {
            // New bytes go above the bits already held, so bits come out least significant first.
            this.bitBuffer |= (this.in[this.pos++] & 0xFF) << this.bitCount;
            this.bitCount += 8;
        }
        int value = this.bitBuffer & ((1 << count) - 1);
        this.bitBuffer >>>= count;
        this.bitCount -= count;
        return value;
    }

    private void put(byte b) {
        if (this.outLength == this.out.length) {
            byte[] grown = new byte[this.out.length << 1];
            System.arraycopy(this.out, 0, grown, 0, this.outLength);
            this.out = grown;
        }
        this.out[this.outLength++] = b;
    }
}
