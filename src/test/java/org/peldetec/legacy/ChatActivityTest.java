/*
 * Drives ChatActivity under Robolectric through what a user sees: loading the model, sending by
 * button and by keyboard action, refusing an overlong message, stopping a reply, surviving
 * recreation, and the layout for short and narrow screens. Before each test the activity is set up
 * and ChatScreen waits until loading ends, so every test starts with a loaded model. Tests read
 * views only through ChatScreen and call its idle wait after each action that starts work.
 */
package org.peldetec.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private ActivityController<ChatActivity> controller;
    private ChatScreen screen;

    @Before public void start() throws InterruptedException {
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        screen = new ChatScreen(controller.get());
        screen.waitIdle();
    }

    @Test public void startLoadsTheShippedModel() {
        assertEquals("Ready", screen.status.getText().toString());
        assertTrue(screen.input.isEnabled() && screen.send.isEnabled());
    }

    @Test public void sendAddsTheReplyAndClearsTheInput() throws InterruptedException {
        String before = screen.transcript.getText().toString();
        screen.send("  ");
        // A message of only spaces must leave the transcript exactly as it was.
        assertEquals(before, screen.transcript.getText().toString());
        screen.send("Hello");
        String prefix = before + "\nYou: Hello\nBot: ", after = screen.transcript.getText().toString();
        // The last check asks for at least one reply character besides the closing newline.
        assertTrue(after, after.startsWith(prefix) && after.endsWith("\n") && after.length() > prefix.length() + 1);
        assertEquals("Ready", screen.status.getText().toString());
        assertEquals("", screen.input.getText().toString());

        screen.input.setText("What can you do?");
        // As a keyboard does: it offers the Send action only without IME_FLAG_NO_ENTER_ACTION.
        EditorInfo editor = new EditorInfo();
        InputConnection connection = screen.input.onCreateInputConnection(editor);
        assertEquals(0, editor.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        // Only the action bits of imeOptions are passed on, as a keyboard sends them.
        connection.performEditorAction(editor.imeOptions & EditorInfo.IME_MASK_ACTION);
        screen.waitIdle();
        assertTrue(screen.transcript.getText().toString().startsWith(after + "\nYou: What can you do?\nBot: "));
        assertEquals("", screen.input.getText().toString());
    }

    @Test public void tooLongMessageKeepsTheDraft() throws InterruptedException {
        StringBuilder message = new StringBuilder();
        // 500 letters cycling a to z; the refusal must leave the whole draft in the input.
        for (int i = 0; i < 500; i++) message.append((char) ('a' + i % 26));
        screen.send(message.toString());
        assertTrue(screen.status.getText().toString().startsWith("java.io.IOException: Message too long: "));
        assertEquals(message.toString(), screen.input.getText().toString());
    }

    @Test public void stopEndsTheReplyAndKeepsTheDraft() throws InterruptedException {
        screen.input.setText("Hello");
        screen.send.performClick();
        // Read before any idle wait, so the reply is still running and the same button now stops
        // it.
        assertEquals("Stop", screen.send.getText().toString());
        screen.send.performClick();
        screen.waitIdle();
        assertEquals("Stopped", screen.status.getText().toString());
        assertEquals("Hello", screen.input.getText().toString());
    }

    @Test public void recreationKeepsTranscriptAndDraft() throws InterruptedException {
        screen.send("Hello");
        String transcript = screen.transcript.getText().toString();
        String draft = "a draft that stays in the input while the screen turns";
        screen.input.setText(draft);
        // Recreation gives new view objects, so a fresh ChatScreen must be built before reading
        // anything.
        screen = new ChatScreen(controller.recreate().get());
        screen.waitIdle();
        assertEquals(transcript, screen.transcript.getText().toString());
        assertEquals(draft, screen.input.getText().toString());

        // Recreated while the reply is running.
        screen.send.performClick();
        screen = new ChatScreen(controller.recreate().get());
        screen.waitIdle();
        String after = screen.transcript.getText().toString();
        assertTrue(after, after.startsWith(transcript + "\nYou: " + draft + "\nBot: ")
            && after.endsWith("\n[The previous reply stopped when the screen was recreated.]\n"));
        assertEquals("Ready", screen.status.getText().toString());
    }

    /**
     * 360 dp is under the 400 dp line in UiLayout, so the short-window policy applies.
     */
    @Config(qualifiers = "w640dp-h360dp-land")
    @Test public void shortLandscapeScreenHidesTheStatus() {
        assertEquals(View.GONE, screen.status.getVisibility());
    }

    /**
     * 240 dp at font scale 1 is under the 280 dp line in UiLayout, so the composer is stacked.
     */
    @Config(qualifiers = "w240dp-h640dp-port")
    @Test public void narrowScreenStacksSendUnderTheFullWidthInput() {
        assertEquals(((View) screen.input.getParent()).getWidth(), screen.input.getWidth());
        // Stacked means Send starts at or below the input's bottom edge.
        assertTrue(screen.send.getTop() >= screen.input.getBottom());
    }
}
