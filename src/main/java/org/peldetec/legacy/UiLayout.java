/*
 * The layout policy for one window size. Sizes arrive in pixels and the rules work in dp, with the
 * user's text size read as scaledDensity / density. An ordinary window gets what ChatActivity sets
 * up before its first size change. A short window (under 400 dp high, as a phone in landscape or
 * with the keyboard up) saves height: no status line, one input line, smaller padding and gaps. A
 * window narrow for the text size (under 280 dp wide once divided by the font scale) stacks Send
 * below the full-width input.
 */
package org.peldetec.legacy;

final class UiLayout {
    final int paddingDp, chatPaddingDp, gapDp, inputLines;
    final boolean showStatus, stackedComposer;

    private UiLayout(int paddingDp, int chatPaddingDp, int gapDp, int inputLines, boolean showStatus,
            boolean stackedComposer) {
        this.paddingDp = paddingDp; this.chatPaddingDp = chatPaddingDp; this.gapDp = gapDp;
        this.inputLines = inputLines; this.showStatus = showStatus; this.stackedComposer = stackedComposer;
    }

    static UiLayout forWindow(int width, int height, float density, float scaledDensity) {
        float fontScale = scaledDensity / density;
        boolean stacked = width / density / fontScale < 280f;
        if (height / density < 400f) return new UiLayout(2, 2, 1, 1, false, stacked);
        return new UiLayout(4, 4, 2, 2, true, stacked);
    }

    /** False for null, so the first policy is always applied. */
    boolean sameAs(UiLayout other) {
        return other != null && paddingDp == other.paddingDp && chatPaddingDp == other.chatPaddingDp
            && gapDp == other.gapDp && inputLines == other.inputLines
            && showStatus == other.showStatus && stackedComposer == other.stackedComposer;
    }
}
