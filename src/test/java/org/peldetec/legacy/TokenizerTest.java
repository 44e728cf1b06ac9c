/*
 * Round-trips mixed text, including multi-byte UTF-8 characters, through the shipped tokenizer.
 */
package org.peldetec.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TokenizerTest {
    @Test public void textComesBackWholeWithMergedPieces() throws IOException {
        Tokenizer tokenizer = new Model(new ByteArrayInputStream(ModelTest.shipped()), 128).tokenizer;
        String text = "naïve café – 日本語, hello world";
        int[] tokens = tokenizer.encode(text);
        // Fewer tokens than UTF-8 bytes proves at least one merge happened.
        assertTrue(tokens.length < text.getBytes(StandardCharsets.UTF_8).length);
        // Ids below 9 are specials with no text, so encode must never produce them.
        for (int token : tokens) assertTrue(token >= 9);
        assertEquals(text, tokenizer.decode(tokens, tokens.length));
    }
}
