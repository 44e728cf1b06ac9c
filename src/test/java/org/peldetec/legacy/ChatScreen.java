/*
 * The started ChatActivity's views, found the way the activity builds them, and a wait that runs
 * the main looper until no model load or reply is running.
 */
package org.peldetec.legacy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

final class ChatScreen {
    final TextView status, transcript;
    final EditText input;
    final Button send;

    ChatScreen(Activity activity) {
        // Takes views by child position, so the order in which ChatActivity adds its views must
        // match: status, then a container holding the transcript, then the composer with input and
        // Send.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        status = (TextView) root.getChildAt(0);
        transcript = (TextView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        ViewGroup composer = (ViewGroup) root.getChildAt(2);
        input = (EditText) composer.getChildAt(0);
        send = (Button) composer.getChildAt(1);
    }

    void waitIdle() throws InterruptedException {
        // Polls every 10 ms for up to 120 seconds of wall time, since loading and replies finish
        // off the main thread.
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Runs the tasks queued on the paused main looper, so results posted back reach the
            // views.
            shadowOf(Looper.getMainLooper()).idle();
            // Idle means loading has ended and the button reads Send again rather than Stop.
            if (!"Loading offline model...".contentEquals(status.getText()) && "Send".contentEquals(send.getText()))
                return;
        }
        throw new AssertionError("Still busy: " + status.getText());
    }

    void send(String message) throws InterruptedException {
        input.setText(message);
        send.performClick();
        waitIdle();
    }
}
