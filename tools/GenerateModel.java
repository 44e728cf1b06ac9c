/*
 * Writes the placeholder src/main/assets/model.bin: a file of exactly the shape that Model accepts,
 * with seeded random weights, since no trained weights of that shape can be had. Its vocabulary is
 * the 9 specials, the 256 bytes and distinct pieces of up to 4 bytes, each joined from two earlier
 * tokens of lowercase letters and spaces, so that encode can merge them. Byte and special rows of
 * the embedding get a smaller scale, so replies are mostly drawn from the letter pieces.
 * Run from the project root: java tools/GenerateModel.java
 */
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class GenerateModel {
    static final int DIM = 256, HIDDEN = 704, LAYERS = 12, KV_DIM = 128, VOCAB = 4096, FIRST_PIECE = 265;
    static final String LETTERS = "abcdefghijklmnopqrstuvwxyz ";
    static final Random random = new Random(1);

    public static void main(String[] args) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream("src/main/assets/model.bin")))) {
            for (int value : new int[]{0x42524A31, DIM, HIDDEN, LAYERS, 4, 2, 64, VOCAB, 1024, 9})
                out.writeInt(value);
            out.writeFloat(1e-5f); out.writeFloat(10000f);
            List<String> tokens = new ArrayList<>(); Set<String> seen = new HashSet<>();
            for (char letter : LETTERS.toCharArray()) tokens.add(String.valueOf(letter));
            for (int id = FIRST_PIECE; id < VOCAB; ) {
                // All two-letter pieces come first, then random joins of earlier tokens.
                int pair = id - FIRST_PIECE, count = LETTERS.length();
                String piece = pair < count * count ? tokens.get(pair / count) + tokens.get(pair % count)
                    : tokens.get(random.nextInt(tokens.size())) + tokens.get(random.nextInt(tokens.size()));
                if (piece.length() > 4 || !seen.add(piece)) continue;
                tokens.add(piece);
                out.writeFloat(-id); out.writeByte(piece.length()); out.write(piece.getBytes(StandardCharsets.US_ASCII));
                id++;
            }
            float[] embeddingScales = new float[VOCAB];
            for (int row = 0; row < VOCAB; row++) embeddingScales[row] = row < FIRST_PIECE ? 0.03f / 127 : 0.15f / 127;
            matrix(out, embeddingScales, DIM);
            for (int layer = 0; layer < LAYERS; layer++) {
                ones(out); matrix(out, DIM, DIM); matrix(out, KV_DIM, DIM); matrix(out, KV_DIM, DIM);
                matrix(out, DIM, DIM); ones(out); matrix(out, HIDDEN, DIM); matrix(out, HIDDEN, DIM);
                matrix(out, DIM, HIDDEN);
            }
            ones(out);
        }
    }

    /** A norm's weights, all 1. */
    static void ones(DataOutputStream out) throws IOException {
        for (int i = 0; i < DIM; i++) out.writeFloat(1f);
    }

    /** Rows scaled so that each output keeps about the spread of its input. */
    static void matrix(DataOutputStream out, int rows, int columns) throws IOException {
        float[] scales = new float[rows];
        Arrays.fill(scales, (float) (1.7 / (127 * Math.sqrt(columns))));
        matrix(out, scales, columns);
    }

    static void matrix(DataOutputStream out, float[] scales, int columns) throws IOException {
        for (float scale : scales) out.writeFloat(scale);
        byte[] weights = new byte[scales.length * columns];
        for (int i = 0; i < weights.length; i++) weights[i] = (byte) (random.nextInt(255) - 127);
        out.write(weights);
    }
}
