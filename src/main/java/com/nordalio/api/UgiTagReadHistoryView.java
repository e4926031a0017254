package com.nordalio.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the read history strip of a tag.
 * <p>
 *     Each history entry is drawn as a column of stacked boxes, one box per two reads, at most five boxes high.
 * </p>
 * <p>
 *     This class is part of the {@link UgiTagCell} class.
 * </p>
 */
public class UgiTagReadHistoryView extends View {
    private int themeColor;
    private UgiTag displayTag;

    /** returns the <b>displayTag</b> field of the {@link UgiTagReadHistoryView} **/
    public UgiTag getDisplayTag() { return displayTag; }
    /** sets the <b>displayTag</b> field of the {@link UgiTagReadHistoryView} **/
    public void setDisplayTag(UgiTag newDisplayTag) { displayTag = newDisplayTag; }

    /** returns the <b>themeColor</b> field of the {@link UgiTagReadHistoryView} **/
    public int getThemeColor() { return themeColor; }
    /** sets the <b>themeColor</b> field of the {@link UgiTagReadHistoryView} **/
    public void setThemeColor(int newThemeColor) { themeColor = newThemeColor; paint.setColor(newThemeColor); }

    private final Rect r;
    private final Paint paint;
    private static final int Y_SPACE = 1;
    private static final int X_SPACE = Y_SPACE;
    private static final int HISTORY_MAX_BOXES = 5;
    /**
     * Reads per box: 1-2 reads give one box, 3-4 give two, and 9 or more give the full five.
     */
    private static final int HISTORY_READS_PER_BOX = 2;

    /** @ugi.suppress **/
    public UgiTagReadHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        r = new Rect();
        paint = new Paint();
        paint.setColor(Color.RED);
    }

    /** @ugi.suppress **/
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn for a missing tag or one that is no longer visible.
        if (displayTag == null || !displayTag.isVisible())
            return;

        int historyDepth = displayTag.getInventory().getRfidConfiguration().historyDepth;

        UgiTagReadState tagReadState = displayTag.getTagReadState();
        // Width is shared among historyDepth columns with X_SPACE after each. Width 100 and depth
        // 10 gives (100-10)/10 = 9 pixels per column.
        int readSegmentWidth = (getWidth() - historyDepth * X_SPACE) / historyDepth;
        // Five boxes with four 1-pixel gaps: height 54 gives (54-4)/5 = 10 pixels per box.
        int boxHeight = (getHeight() - (HISTORY_MAX_BOXES - 1) * Y_SPACE) / HISTORY_MAX_BOXES;
        int[] readHistoryArray = tagReadState.getReadHistory();
        // A read state without history draws an empty strip.
        int arrayLength = readHistoryArray != null ? readHistoryArray.length : 0;
        // At most historyDepth entries are drawn, even if the array is longer.
        int segmentCount = arrayLength <= historyDepth ? arrayLength : historyDepth;
        r.left = 0;
            for (int i = 0; i < segmentCount; i++) {
                // Rounds up, so any nonzero read count shows at least one box. 0 reads leaves an
                // empty column.
                int boxCount = (readHistoryArray[i] + (HISTORY_READS_PER_BOX  - 1)) / HISTORY_READS_PER_BOX;
                if (boxCount > HISTORY_MAX_BOXES)
                    boxCount = HISTORY_MAX_BOXES;
                // Boxes stack upward from the bottom row. The bottom edge is reset for each
                // column.
                r.bottom = getHeight() - 1;
                for (int j = 0; j < boxCount; j++) {
                    r.right = r.left + readSegmentWidth;
                    r.top = r.bottom - boxHeight;
                    canvas.drawRect(r, paint);
                    r.bottom -= boxHeight + Y_SPACE;
                }
                r.left += readSegmentWidth + X_SPACE;
        }
    }
}
