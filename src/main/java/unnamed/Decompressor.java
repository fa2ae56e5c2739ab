package unnamed;

import java.io.ByteArrayOutputStream;

/** Unpacks the run-length coded map ("/map...") and minimap ("/stage/*.sm") files. */
public final class Decompressor {

    /**
     * Run-length code (the PackBits scheme), read as a series of blocks, each starting with a
     * signed control byte n:
     * 0..127: the next n+1 bytes are copied as they are;
     * -1..-127: the next byte is repeated 1-n times (2..128);
     * -128: nothing (skipped).
     */
    public static final byte[] decompress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
        int i = 0;
        while (i < data.length) {
            int n = data[i++];
            if (n >= 0) {
                out.write(data, i, n + 1);
                i += n + 1;
            } else if (n != -128) {
                byte b = data[i++];
                for (int k = 1 - n; k > 0; k--) {
                    out.write(b);
                }
            }
        }
        return out.toByteArray();
    }
}
