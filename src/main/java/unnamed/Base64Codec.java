/*
 * Encodes bytes as Base64 text over a caller-given 64-entry alphabet, with ready-made standard and
 * URL-safe tables. encode turns each group of three bytes into four alphabet characters, then
 * handles a one- or two-byte tail with '=' padding. encodeOrDefault only picks which table goes to
 * encode.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import kotlin.jvm.internal.Intrinsics;
import okio.ByteString;

public abstract class Base64Codec {
    public static final byte[] STANDARD_ALPHABET = ByteString.encodeUtf8("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/").toByteArray();
    public static final byte[] URL_SAFE_ALPHABET = ByteString.encodeUtf8("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_").toByteArray();

    public static final String encode(byte[] data, byte[] alphabet) {
        Intrinsics.checkNotNullParameter(data, "$this$encodeBase64");
        Intrinsics.checkNotNullParameter(alphabet, "map");
        // Size rounds up to whole four-character groups: 5 bytes give ((5+2)/3)*4 = 8 characters,
        // and 0 bytes give an empty string.
        byte[] out = new byte[((data.length + 2) / 3) * 4];
        // Bytes covered by full three-byte groups: for 5 bytes this is 3, leaving a tail of 2.
        int length = data.length - (data.length % 3);
        int pos = 0;
        int outPos = 0;
        while (pos < length) {
            int pos1 = pos + 1;
            byte b0 = data[pos];
            int pos2 = pos1 + 1;
            byte b1 = data[pos1];
            pos = pos2 + 1;
            byte b2 = data[pos2];
            int out1 = outPos + 1;
            // Six-bit pieces are the top 6 bits of b0, the low 2 of b0 with the top 4 of b1, the
            // low 4 of b1 with the top 2 of b2, and the low 6 of b2; masking with 255 stops
            // negative bytes from sign-extending.
            out[outPos] = alphabet[(b0 & 255) >> 2];
            int out2 = out1 + 1;
            out[out1] = alphabet[((b0 & 3) << 4) | ((b1 & 255) >> 4)];
            int out3 = out2 + 1;
            out[out2] = alphabet[((b1 & 15) << 2) | ((b2 & 255) >> 6)];
            outPos = out3 + 1;
            out[out3] = alphabet[b2 & 63];
        }
        // Encode the trailing one or two bytes and pad with '='
        int remainder = data.length - length;
        if (remainder != 1) {
            if (remainder == 2) {
                byte b0 = data[pos];
                byte b1 = data[pos+1];
                int out1 = outPos + 1;
                out[outPos] = alphabet[(b0 & 255) >> 2];
                int out2 = out1 + 1;
                out[out1] = alphabet[((b0 & 3) << 4) | ((b1 & 255) >> 4)];
                out[out2] = alphabet[(b1 & 15) << 2];
                // 61 is '=': two tail bytes give three characters plus one pad.
                out[out2 + 1] = 61;
            }
        } else {
            byte b0 = data[pos];
            int out1 = outPos + 1;
            out[outPos] = alphabet[(b0 & 255) >> 2];
            int out2 = out1 + 1;
            // One tail byte gives two characters and two pads, so a single byte encodes to four
            // characters ending in ==.
            out[out1] = alphabet[(b0 & 3) << 4];
            out[out2 + 1] = 61;
            out[out2] = 61;
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    // Bit 1 of flags selects the standard alphabet instead of the given one
    public static String encodeOrDefault(byte[] bytes, byte[] alphabet, int flags, Object unused) {
        // flags of 1 or 3 select STANDARD_ALPHABET; 0 or 2 use the given table.
        byte[] useAlphabet = (flags & 1) != 0 ? STANDARD_ALPHABET : alphabet;
        return encode(bytes, useAlphabet);
    }
}
