package quavilor.bloomfilter;

import java.nio.charset.StandardCharsets;

import com.google.common.hash.Hashing;

/**
 * Maps elements to filter positions. Elements are hashed by the UTF-8 bytes of their string form.
 */
public class HashProvider {

    public static byte[] bytes(Object element) {
        return element.toString().getBytes(StandardCharsets.UTF_8);
    }

    public enum HashMethod {
        /**
         * Double hashing after Kirsch and Mitzenmacher over 32-bit Murmur3 (x86): h1 = murmur3_32(bytes, seed 0),
         * h2 = murmur3_32(bytes, seed h1), position i (0 &lt;= i &lt; k) = floorMod(h1 + i * h2, m) in 32-bit
         * two's complement arithmetic (in JavaScript: {@code (((h1 + Math.imul(i, h2)) | 0) % m + m) % m}).
         */
        Murmur3KirschMitzenmacher;

        public int[] hash(byte[] value, int m, int k) {
            int h1 = Hashing.murmur3_32_fixed(0).hashBytes(value).asInt();
            int h2 = Hashing.murmur3_32_fixed(h1).hashBytes(value).asInt();
            int[] positions = new int[k];
            for (int i = 0; i < k; i++) {
                positions[i] = Math.floorMod(h1 + i * h2, m);
            }
            return positions;
        }
    }
}
