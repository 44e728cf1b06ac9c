/*
 * The app's start here: Robolectric is its host and starts ChatActivity as it starts an app. Each
 * message of the property "messages" (split at "|") is typed into the chat's input and sent; then
 * the status line and the transcript are printed.
 */
package org.peldetec.legacy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatLauncher {
    @Test public void run() throws InterruptedException {
        ChatScreen screen = new ChatScreen(Robolectric.buildActivity(ChatActivity.class).setup().get());
        screen.waitIdle();
        for (String message : System.getProperty("messages", "").split("\\|"))
            if (message.length() > 0) screen.send(message);
        System.out.println("Status: " + screen.status.getText());
        System.out.println(screen.transcript.getText());
    }
}
