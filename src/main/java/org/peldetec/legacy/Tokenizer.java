/*
 * A byte-level tokenizer read from the model file, right after its header. Ids 0 to 8 are special
 * and stand for no text; ids 9 to 264 are the 256 byte values in order; every later id is a longer
 * piece of bytes with a score. The kind-9 section holds, for each id from 265 up, the piece's
 * score as a float, its length as one unsigned byte and its bytes. encode starts from the text's
 * UTF-8 bytes and keeps merging the adjacent pair whose joined bytes form the best-scoring piece;
 * decode joins the tokens' bytes and decodes them as UTF-8 once, so a character split across
 * tokens comes back whole.
 */
package org.peldetec.legacy;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class Tokenizer {
    private static final int SPECIALS = 9, FIRST_PIECE = SPECIALS + 256;

    /**
     * Each piece's bytes held as ISO-8859-1 chars, one char per byte, so pieces join and compare
     * as strings.
     */
    private final String[] pieces;
    private final float[] scores;
    private final Map<String, Integer> ids = new HashMap<String, Integer>();

    public Tokenizer(DataInputStream in, int vocab, int kind) throws IOException {
        pieces = new String[vocab]; scores = new float[vocab];
        for (int id = 0; id < vocab; id++) {
            if (id < SPECIALS) pieces[id] = "";
            else if (id < FIRST_PIECE) pieces[id] = String.valueOf((char) (id - SPECIALS));
            else {
                scores[id] = in.readFloat();
                byte[] bytes = new byte[in.readUnsignedByte()];
                in.readFully(bytes);
                pieces[id] = new String(bytes, StandardCharsets.ISO_8859_1);
                ids.put(pieces[id], id);
            }
        }
    }

    public int[] encode(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int[] tokens = new int[bytes.length]; int count = bytes.length;
        for (int i = 0; i < count; i++) tokens[i] = SPECIALS + (bytes[i] & 0xFF);
        while (true) {
            int best = -1, bestId = 0;
            for (int i = 0; i + 1 < count; i++) {
                Integer id = ids.get(pieces[tokens[i]] + pieces[tokens[i + 1]]);
                if (id != null && (best < 0 || scores[id] > scores[bestId])) { best = i; bestId = id; }
            }
            if (best < 0) return Arrays.copyOf(tokens, count);
            tokens[best] = bestId;
            System.arraycopy(tokens, best + 2, tokens, best + 1, count - best - 2);
            count--;
        }
    }

    public String decode(int[] tokens, int count) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < count; i++) joined.append(pieces[tokens[i]]);
        return new String(joined.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }
}
