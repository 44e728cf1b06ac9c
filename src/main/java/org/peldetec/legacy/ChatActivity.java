/*
 * Builds a one-screen chat UI in code, loads an offline model from the app assets on a background
 * thread, then runs one generation per message on another background thread. The worker field is
 * the single busy flag: while it is non-null (loading or generating), new sends are refused and
 * the button acts as a stop control. Background threads never touch views directly; they go
 * through post, which drops work once onDestroy has run. The transcript, the draft and a
 * generating flag survive recreation through the saved Bundle. A size listener on the root view
 * reapplies a layout policy computed from the window size.
 */
package org.peldetec.legacy;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;

public final class ChatActivity extends Activity {
    private static final String READY_STATUS = "Ready";
    /**
     * Passed to Model as its context, so prompt tokens plus NEW_TOKENS must fit in 128 positions;
     * with 32 new tokens a prompt may use at most 96.
     */
    private static final int CONTEXT = 128;
    private static final int NEW_TOKENS = 32;
    private static final String WELCOME_TEXT =
        "Send a short message to start. Replies are generated offline.\n" +
        "Each message starts a fresh context.\n";

    /**
     * Created during construction on the main thread, so every runnable posted through it runs on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Volatile because onDestroy writes it on the UI thread while post reads it from worker
     * threads.
     */
    private volatile boolean destroyed;
    private TextView status;
    private TextView transcript;
    private ScrollView scroll;
    private EditText input;
    private Button send;
    private Model model;
    private Thread worker;
    private LinearLayout composer;
    private LinearLayout.LayoutParams chatSize;
    private UiLayout layoutPolicy;
    /**
     * Set when the status shows an error, so applyUiLayout keeps the status visible even when the
     * policy would hide it.
     */
    private boolean statusIsError;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this) {
            @Override protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                // The size callback can arrive before onCreate has assigned the child views; those
                // early calls are skipped, and a later size change applies the policy.
                if (status == null || input == null || send == null || composer == null) return;
                // Posted because this callback runs inside a layout pass, which would place the
                // children with the sizes measured before the policy changed them.
                final LinearLayout self = this;
                post(new Runnable() { @Override public void run() {
                    applyUiLayout(self, UiLayout.forWindow(w, h, getResources().getDisplayMetrics().density,
                        getResources().getDisplayMetrics().scaledDensity));
                }});
            }
        };
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(4), dp(4), dp(4), dp(4));
        root.setFocusableInTouchMode(true);

        status = new TextView(this);
        status.setTextAppearance(this, android.R.style.TextAppearance_Small);
        status.setText("Loading offline model...");
        root.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setSmoothScrollingEnabled(false);
        transcript = new TextView(this);
        transcript.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        transcript.setPadding(dp(4), dp(4), dp(4), dp(4));
        transcript.setGravity(Gravity.TOP | Gravity.LEFT);
        // A saved transcript replaces the welcome text. A note is appended if a reply was running,
        // because the worker thread does not survive recreation.
        String restored = saved == null ? null : saved.getString("transcript");
        if (restored == null) restored = WELCOME_TEXT;
        if (saved != null && saved.getBoolean("generating"))
            restored += "\n[The previous reply stopped when the screen was recreated.]\n";
        transcript.setText(restored);
        scroll.addView(transcript, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Height 0 with weight 1 gives the scroll area all vertical space left over after the
        // status line and the composer.
        chatSize = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
        chatSize.topMargin = dp(2); chatSize.bottomMargin = dp(2);
        root.addView(scroll, chatSize);

        composer = new LinearLayout(this);
        composer.setGravity(Gravity.BOTTOM);
        input = new EditText(this);
        input.setHint("Message (short prompts work best)");
        // Not multi-line, as a multi-line input turns the keyboard's Send key into Enter; text
        // still wraps, up to the policy's line count, because horizontal scrolling is off.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setHorizontallyScrolling(false);
        input.setMinLines(1); input.setMaxLines(2); input.setGravity(Gravity.TOP | Gravity.LEFT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(512) });
        if (saved != null && saved.getString("draft") != null) input.setText(saved.getString("draft"));
        // Input and Send stay disabled until the loader thread posts a successful load.
        input.setEnabled(false);
        composer.addView(input, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        send = new Button(this);
        send.setText("Send");
        send.setEnabled(false);
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        sendParams.leftMargin = dp(2);
        composer.addView(send, sendParams);
        root.addView(composer, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(root);

        send.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // A non-null worker means work is running, so the button acts as Stop. The
                // interrupt is noticed at the model's own checks, and the worker's catch then
                // posts the final state.
                if (worker != null) {
                    worker.interrupt();
                    status.setText("Stopping...");
                    send.setText("Stopping..."); send.setEnabled(false);
                } else beginGeneration();
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the send action is consumed; returning false leaves every other action to
                // the default handling.
                if (actionId != EditorInfo.IME_ACTION_SEND) return false;
                beginGeneration(); return true;
            }
        });

        // Loading also occupies worker, so beginGeneration refuses to start while it runs. Load
        // failures pass lostModel true, which keeps model null and the controls disabled.
        worker = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final Model loaded;
                    InputStream in = getAssets().open("model.bin");
                    try { loaded = new Model(in, CONTEXT); } finally { in.close(); }
                    post(new Runnable() { @Override public void run() {
                        // The model and worker fields change only on the UI thread, so
                        // beginGeneration and finishWork never see them mid-update.
                        model = loaded; worker = null;
                        input.setEnabled(true); send.setEnabled(true);
                        status.setText(READY_STATUS);
                    }});
                } catch (Exception error) {
                    failure("Could not load model: " + error.toString(), true);
                } catch (OutOfMemoryError error) {
                    failure("Not enough memory to load the model. Try a device with a larger app heap.", true);
                }
            }
        }, "model-loader");
        worker.start();
    }

    /**
     * Converts dp to pixels, rounding to nearest: 3 dp at density 1.5 gives 4.5 + 0.5, which
     * truncates to 5 px.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Returns early when the new policy matches the last one, so repeated size callbacks with an
     * equivalent policy issue no new layout requests. A stacked composer places Send below the
     * full-width input, aligned right; otherwise the input and Send sit side by side and the input
     * takes the spare width.
     */
    private void applyUiLayout(LinearLayout root, UiLayout policy) {
        if (policy.sameAs(layoutPolicy)) return;
        layoutPolicy = policy;
        int padding = dp(policy.paddingDp);
        root.setPadding(padding, padding, padding, padding);
        int chatPadding = dp(policy.chatPaddingDp);
        transcript.setPadding(chatPadding, chatPadding, chatPadding, chatPadding);
        status.setVisibility(policy.showStatus || statusIsError ? View.VISIBLE : View.GONE);
        input.setMaxLines(policy.inputLines);
        chatSize.topMargin = dp(policy.gapDp);
        chatSize.bottomMargin = dp(policy.gapDp);
        // The same chatSize object is set again so the ScrollView requests a layout that picks up
        // the changed margins.
        scroll.setLayoutParams(chatSize);
        composer.setOrientation(policy.stackedComposer ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        composer.setGravity(policy.stackedComposer ? Gravity.RIGHT : Gravity.BOTTOM);
        input.setLayoutParams(new LinearLayout.LayoutParams(
            policy.stackedComposer ? MATCH_PARENT : 0, WRAP_CONTENT, policy.stackedComposer ? 0f : 1f));
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        sendParams.gravity = policy.stackedComposer ? Gravity.RIGHT : Gravity.BOTTOM;
        sendParams.leftMargin = policy.stackedComposer ? 0 : dp(policy.gapDp);
        sendParams.topMargin = policy.stackedComposer ? dp(policy.gapDp) : 0;
        send.setLayoutParams(sendParams);
    }

    private void updateTranscript(String text, boolean forceBottom) {
        // Measured before setText, while the heights still match the old text. Example: transcript
        // 1000, scroll 400 and scrollY 580 give a distance of 20, which is within dp(32), so the
        // view keeps following the bottom.
        int distance = transcript.getHeight() - (scroll.getHeight() + scroll.getScrollY());
        boolean nearBottom = distance <= dp(32);
        transcript.setText(text);
        // Posted so the scroll runs after the new text has been laid out and getHeight reflects
        // it.
        if (forceBottom || nearBottom) scroll.post(new Runnable() { @Override public void run() {
            if (!destroyed) scroll.scrollTo(0, transcript.getHeight());
        }});
    }

    /**
     * Checks destroyed both before queueing and again when the runnable runs, because onDestroy
     * can happen in between.
     */
    private void post(final Runnable action) {
        if (!destroyed) handler.post(new Runnable() { @Override public void run() {
            if (!destroyed) action.run();
        }});
    }

    private void beginGeneration() {
        // Ignored while loading or generating, and after a memory failure has dropped the model.
        if (worker != null || model == null) return;
        final String message = input.getText().toString().trim();
        if (message.length() == 0) return;
        String current = transcript.getText().toString();
        // Only the displayed transcript is cut, to its last 4000 characters; the model receives
        // just the new message.
        if (current.length() > 4000) current = current.substring(current.length() - 4000);
        // The progress callbacks get the whole reply decoded so far, so each update rebuilds the
        // display from this fixed prefix rather than appending.
        final String prefix = current + "\nYou: " + message + "\nBot: ";
        updateTranscript(prefix, true);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        send.setText("Stop"); send.setEnabled(true);
        input.setEnabled(false); statusIsError = false;
        // Resets visibility from the layout policy, because an earlier error may have forced the
        // status line to show.
        status.setVisibility(layoutPolicy == null || layoutPolicy.showStatus
            ? View.VISIBLE : View.GONE);
        status.setText("Thinking... Old CPUs may take a long time. Stop cancels.");
        worker = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final String reply = model.generate(message, NEW_TOKENS, new Model.Listener() {
                        @Override public void progress(final String text, final int count) {
                            post(new Runnable() { @Override public void run() {
                                updateTranscript(prefix + text, false);
                                status.setText("Generated " + count + "/" + NEW_TOKENS + " tokens");
                            }});
                        }
                    });
                    post(new Runnable() { @Override public void run() {
                        // An empty reply shows a placeholder, and the trailing newline closes the
                        // bot turn.
                        updateTranscript(prefix + (reply.length() == 0 ? "(no text)" : reply) + "\n", false);
                        // The draft is cleared only on success; after a stop or an error the
                        // message stays in the input so it can be sent again.
                        input.setText(""); finishWork(READY_STATUS);
                    }});
                } catch (InterruptedException stopped) {
                    // Raised when Stop or onDestroy interrupts the thread during generation.
                    failure("Stopped", false);
                } catch (Exception error) { failure(error.toString(), false);
                } catch (OutOfMemoryError error) { failure("Not enough memory. Restart the app or use a larger-heap device.", true); }
            }
        }, "model-generation");
        worker.start();
    }

    /**
     * Safe to call from any thread because it defers through post. "Stopped" is the only message
     * not flagged as an error, so after a user stop the status line follows the layout policy
     * again.
     */
    private void failure(final String message, final boolean lostModel) {
        post(new Runnable() { @Override public void run() {
            if (lostModel) model = null;
            finishWork(message); statusIsError = !"Stopped".equals(message);
            if (statusIsError) status.setVisibility(View.VISIBLE);
        }});
    }

    private void finishWork(String message) {
        // The controls come back only if a model is still loaded.
        worker = null; send.setText("Send"); send.setEnabled(model != null);
        input.setEnabled(model != null); status.setText(message);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("transcript", transcript.getText().toString());
        outState.putString("draft", input.getText().toString());
        // worker together with model identifies generation rather than loading, because model is
        // assigned only when loading succeeds.
        outState.putBoolean("generating", worker != null && model != null);
    }

    @Override protected void onDestroy() {
        // destroyed is set first so that new and already queued posts are dropped. The interrupt
        // makes the model stop at its next check, and any results the thread still posts are
        // discarded.
        destroyed = true;
        if (worker != null) worker.interrupt();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
