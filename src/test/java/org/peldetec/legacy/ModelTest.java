/*
 * Checks that Model refuses malformed files and out-of-range contexts with specific IOException
 * messages, each case built by altering one copy of the shipped model file.
 */
package org.peldetec.legacy;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class ModelTest {
    static byte[] shipped() throws IOException {
        // The path is relative, so tests must run from the project root.
        return Files.readAllBytes(Paths.get("src/main/assets/model.bin"));
    }

    private static String refusal(byte[] file, int context) {
        try { new Model(new ByteArrayInputStream(file), context); return "loaded"; }
        catch (IOException error) { return error.getMessage(); }
    }

    @Test public void badFilesAndContextsAreRefused() throws IOException {
        byte[] file = shipped();
        assertEquals("loaded", refusal(file, 128));
        byte[] magic = file.clone(); magic[0] = 'X';
        assertEquals("Not a BRJ1 model", refusal(magic, 128));
        // The header ints are big-endian; dim 256 is 00 00 01 00 in bytes 4 to 7, so setting byte
        // 6 to 2 makes 512.
        byte[] shape = file.clone(); shape[6] = 2; // dim 512
        assertEquals("Unsupported model configuration", refusal(shape, 128));
        assertEquals("Context must be between 1 and 1024", refusal(file, 0));
        assertEquals("Context must be between 1 and 1024", refusal(file, 1025));
        // One extra byte past the end must be refused rather than ignored.
        assertEquals("Unexpected trailing model data", refusal(Arrays.copyOf(file, file.length + 1), 128));
    }
}
