package com.nordalio.api;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/// Extension to {@link android.widget.ListView} that enforces a maximum height equal to half the display height.
public class UgiListViewMaxHeight extends ListView {
    public UgiListViewMaxHeight(Context context) {
        this(context, null);
    }

    public UgiListViewMaxHeight(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UgiListViewMaxHeight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Reused across measure passes instead of being allocated on each one.
     */
    private final Point size = new Point();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Cap the height at half the display height (or 250dp on older systems).
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        int maxHeight;
        // getDisplay() needs API 17; older systems use a fixed 250dp cap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getDisplay().getSize(size);
            maxHeight = size.y / 2;
        } else {
            maxHeight = UgiDialog.dpToPx(250);
        }

        // Only lowers the size and keeps the original mode. Example: a 1920px-tall display caps an
        // AT_MOST 1500 spec to AT_MOST 960.
        if (maxHeight < heightSize) {
            heightSize = maxHeight;
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    heightSize, View.MeasureSpec.getMode(heightMeasureSpec));
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
