/*
 * Turns a string into a non-negative long hash. The string is encoded as UTF-8, two separate
 * 64-bit hashes are run over the bytes with one fixed seed, the two results are combined by
 * multiplying and adding, and the combined value is scaled into 0 to 1E18. Both public methods go
 * through Inner.generate, and getHashString returns the decimal text of that same number. No state
 * is kept between calls, so equal strings always give equal results, and null hashes the same as
 * the empty string.
 */
package kd.epm.eb.ai.utils;

import java.nio.charset.StandardCharsets;

public class HashUtils {

    /**
     * 根据长字符串获取hash后的结果
     */
    public static long getHashLong(String originalString) {
        return Inner.generate(originalString);
    }

    /**
     * 根据长字符串获取hash后的结果,转化一下为字符串
     */
    public static String getHashString(String originalString) {
        // The value is never negative, so the text is plain digits with no sign: at most 18, or 19
        // when the scaled value rounds up to 1E18.
        return String.valueOf(Inner.generate(originalString));
    }

    /**
     * Holds the hashing steps as static methods with no mutable state, so calls from several
     * threads at once do not affect each other.
     */
    private static class Inner{


        // 算法常数
        private static final long  MURMUR_C1    = -8663945395140668459L;
        private static final long  MURMUR_C2    = 5545529020109919103L;
        private static final long  PRIME64_1 = -7046029288634865625L;
        private static final long  PRIME64_2 = -8796714831421723037L;
        private static final long  PRIME64_3 = -4417276706812531889L;
        private static final long  PRIME64_4 = 2870177450012600261L;
        private static final long  PRIME64_5 = 1609587944896324921L;

        // 安全限制
        private static final long  UNSAFE_MASK  = 0x7FFFFFFFFFFFFFFFL; // 确保结果为正数
        private static final long  MIX_P1 = 3141592653589777L;
        private static final long  MIX_P2 = 2718281828459041L;
        private static final long  MAX_18_DIGIT = 999999999999999999L;

        private static final int  MAX_RETRY = 3;


        // ===== 核心算法 =====
        private static long generate(String originalString) {
            // Null is swapped for the empty string before getBytes so it cannot throw; as a result
            // null and "" give the same hash.
            if(null == originalString){
                originalString = "";
            }
            // A fixed UTF-8 encoding makes the byte sequence, and so the hash, the same on every
            // JVM whatever its default charset.
            byte[] data = originalString.getBytes(StandardCharsets.UTF_8);

            // 固定种子
            int seed = 12345;
            // 计算两个哈希分量
            long murmurHash = murmur3_64(data, seed);
            // Both hashes take the same seed; changing the seed changes every result this class
            // produces.
            long xxHash = xxhash64(data, seed);

            // 混合高熵的64位值
            long mixed = mixFull64(murmurHash, xxHash);

            // mixed is in 0..Long.MAX_VALUE, so the result is mixed scaled into 0..1E18. For
            // example, Long.MAX_VALUE / 2 gives 5E17. The double division keeps only 53 bits, so
            // neighbouring mixed values can round to one result.
            // 映射到18位
            return Math.round((mixed / (double)Long.MAX_VALUE) * 1E18);
        }

        // ===== 核心哈希算法 =====
        private static long murmur3_64(byte[] data, int seed) {
            // Both halves start from the int seed widened to long.
            long h1 = seed;
            long h2 = seed;
            int length = data.length;

            // 处理16字节块
            int blocks = length / 16;
            // Each pass reads 16 bytes as two little-endian longs; for a 40-byte input blocks is
            // 2, covering bytes 0 to 31 and leaving an 8-byte tail.
            for (int i = 0; i < blocks; i++) {
                int i16 = i * 16;
                long k1 = getLongLittleEndian(data, i16);
                long k2 = getLongLittleEndian(data, i16 + 8);

                // h1 takes in h2 before h2 is updated, and h2 then takes in the new h1, so the two
                // halves must be updated in this order.
                k1 *= MURMUR_C1;
                k1 = Long.rotateLeft(k1, 31);
                k1 *= MURMUR_C2;
                h1 ^= k1;
                h1 = Long.rotateLeft(h1, 27);
                h1 += h2;
                h1 = h1 * 5 + 0x52dce729;

                k2 *= MURMUR_C2;
                k2 = Long.rotateLeft(k2, 33);
                k2 *= MURMUR_C1;
                h2 ^= k2;
                h2 = Long.rotateLeft(h2, 31);
                h2 += h1;
                h2 = h2 * 5 + 0x38495ab5;
            }

            // 处理剩余字节
            int tailStart = blocks * 16;
            long k1 = 0;
            long k2 = 0;
            // The tail length is always between 0 and 15.
            int tailLen = length - tailStart;

            if (tailLen > 0) {
                // Tail bytes 8 and up go into k2 and bytes 0 to 7 into k1, each shifted to its
                // little-endian place; a 3-byte tail b0,b1,b2 gives k1 = b0 | b1<<8 | b2<<16 and
                // k2 = 0.
                for (int i = tailLen - 1; i >= 0; i--) {
                    if (i >= 8) {
                        k2 ^= (data[tailStart + i] & 0xFFL) << ((i - 8) * 8);
                    } else {
                        k1 ^= (data[tailStart + i] & 0xFFL) << (i * 8);
                    }
                }

                k1 *= MURMUR_C1;
                k1 = Long.rotateLeft(k1, 31);
                k1 *= MURMUR_C2;
                h1 ^= k1;

                // When the tail is 8 bytes or shorter, k2 is 0 and stays 0 through the multiplies
                // and the rotation, so h2 is left unchanged.
                k2 *= MURMUR_C2;
                k2 = Long.rotateLeft(k2, 33);
                k2 *= MURMUR_C1;
                h2 ^= k2;
            }

            // 最终混合
            h1 ^= length;
            h2 ^= length;
            // The earlier XOR with length is what separates inputs such as {1} and {1,0}, which
            // both give tail k1 = 1.
            h1 += h2;
            h2 += h1;
            // Each half goes through xor-shift and multiply steps that spread its high bits into
            // its low bits.
            h1 ^= h1 >>> 33;
            h1 *= 0xff51afd7ed558ccdL;
            h1 ^= h1 >>> 33;
            h1 *= 0xc4ceb9fe1a85ec53L;
            h1 ^= h1 >>> 33;
            h2 ^= h2 >>> 33;
            h2 *= 0xff51afd7ed558ccdL;
            h2 ^= h2 >>> 33;
            h2 *= 0xc4ceb9fe1a85ec53L;
            h2 ^= h2 >>> 33;
            // The sum wraps on overflow and may be negative; mixFull64 clears the sign later.
            return h1 + h2;
        }

        /**
         * The position p is shared by three phases that run in order: 32-byte stripes, then 8-byte
         * words, then single bytes.
         */
        private static long xxhash64(byte[] data, int seed) {
            int len = data.length;
            int p = 0;
            long h64;

            // 大块处理
            if (len >= 32) {
                // These four lanes are used only for inputs of 32 bytes or more; each lane takes
                // every fourth 8-byte word.
                long v1 = seed + PRIME64_1 + PRIME64_2;
                long v2 = seed + PRIME64_2;
                long v3 = seed;
                long v4 = seed - PRIME64_1;

                // Stripes are read while at least 32 bytes remain; for length 70, two stripes
                // leave p at 64, and the last 6 bytes go to the single-byte loop.
                while (p <= len - 32) {
                    v1 = round(v1, getLongLittleEndian(data, p), PRIME64_1, PRIME64_2);
                    v2 = round(v2, getLongLittleEndian(data, p + 8), PRIME64_1, PRIME64_2);
                    v3 = round(v3, getLongLittleEndian(data, p + 16), PRIME64_1, PRIME64_2);
                    v4 = round(v4, getLongLittleEndian(data, p + 24), PRIME64_1, PRIME64_2);
                    p += 32;
                }

                h64 = Long.rotateLeft(v1, 1) + Long.rotateLeft(v2, 7) +
                        Long.rotateLeft(v3, 12) + Long.rotateLeft(v4, 18);
                h64 ^= h64 >>> 23;
                h64 *= PRIME64_2;
                h64 ^= h64 >>> 47;
            } else {
                // Short inputs skip the lanes and leave p at 0, so all of their bytes go through
                // the loops below.
                h64 = seed + PRIME64_5;
            }

            // 添加长度
            h64 += len;

            // 处理剩余字节
            while (p <= len - 8) {
                long k = getLongLittleEndian(data, p);
                k *= PRIME64_2;
                k = Long.rotateLeft(k, 31);
                k *= PRIME64_1;
                h64 ^= k;
                h64 = Long.rotateLeft(h64, 27) * PRIME64_1 + PRIME64_4;
                p += 8;
            }

            // At most 7 bytes are left here; masking with 0xFFL reads each byte as 0 to 255, so
            // bytes above 127, such as multi-byte UTF-8, do not sign-extend.
            while (p < len) {
                h64 ^= (data[p] & 0xFFL) * PRIME64_5;
                h64 = Long.rotateLeft(h64, 11) * PRIME64_1;
                p++;
            }

            // The final xor-shift and multiply step may leave the value negative.
            h64 ^= h64 >>> 33;
            h64 *= PRIME64_2;
            h64 ^= h64 >>> 47;
            return h64;
        }

        /**
         * One lane step: the input word is scrambled and XORed into the lane, and the lane is then
         * rotated and multiplied; every caller passes PRIME64_1 and PRIME64_2.
         */
        private static long round(long v, long input, long p1, long p2) {
            input *= p2;
            input = Long.rotateLeft(input, 31);
            input *= p1;
            v ^= input;
            return Long.rotateLeft(v, 27) * p1 + p2;
        }

        // ===== 小端字节转换 =====
        private static long getLongLittleEndian(byte[] buf, int offset) {
            // Builds a long from 8 bytes starting at offset, with the first byte lowest; bytes 01
            // 02 followed by six zeros give 513. The caller must leave at least 8 bytes after
            // offset, which every loop here checks before calling.
            return (buf[offset] & 0xFFL) |
                    ((buf[offset + 1] & 0xFFL) << 8) |
                    ((buf[offset + 2] & 0xFFL) << 16) |
                    ((buf[offset + 3] & 0xFFL) << 24) |
                    ((buf[offset + 4] & 0xFFL) << 32) |
                    ((buf[offset + 5] & 0xFFL) << 40) |
                    ((buf[offset + 6] & 0xFFL) << 48) |
                    ((buf[offset + 7] & 0xFFL) << 56);
        }

        // ===== 安全数值处理 =====
        private static long toPositive(long hash) {
            // 清除最高位，确保结果为正数
            return hash & UNSAFE_MASK;
        }

        /**
         * Clears the sign bit of each input, weights them by MIX_P1 and MIX_P2, and clears the
         * sign again after the sum wraps; a murmur value of -1, for example, enters as
         * Long.MAX_VALUE.
         */
        public static long mixFull64(long murmurHash, long xxHash) {
            // 确保输入为正数
            long m = toPositive(murmurHash);
            long x = toPositive(xxHash);

            // 混合公式：分别乘以大数后相加
            long mixed = (m * MIX_P1) + (x * MIX_P2);

            // 最终正数化
            return toPositive(mixed);
        }
    }


}
