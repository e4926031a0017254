package com.nordalio.api;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * ArrayAdapter for a Spinner that applies the text color and size from a given style.
 *
 * note: doesn't currently do anything for drop down colors. 
 *
 * @param <T>
 */
public class UgiSpinnerArrayAdapter<T> extends ArrayAdapter<T> {

    /**
     * NULL_COLOR marks no style color, leaving the layout's color untouched.
     */
    private int textColor = UgiUiUtil.NULL_COLOR;
    /**
     * -1 means the style gave no size, leaving the layout's size untouched.
     */
    private float textSize = -1;

    public UgiSpinnerArrayAdapter(Context context, List<T> data, int textStyle) {
        super(context, R.layout.ugi_spinner_item, R.id.ugi_spinner_item_text, data);
        if (textStyle != 0) {
            // Color and size are read in separate calls so each attribute sits at index 0.
            TypedArray ta = context.obtainStyledAttributes(textStyle, new int[]{android.R.attr.textColor});
            textColor = ta.getColor(0, UgiUiUtil.NULL_COLOR);
            ta.recycle();
            ta = context.obtainStyledAttributes(textStyle, new int[]{android.R.attr.textSize});
            textSize = ta.getDimensionPixelSize(0, -1); // don't use getDimension, as it will vary with dpi on different screens
            ta.recycle();
        }
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View v = super.getView(pos, convertView, parent);
        TextView tv = (TextView)v.findViewById(R.id.ugi_spinner_item_text);
        if (textColor != UgiUiUtil.NULL_COLOR) {
            tv.setTextColor(textColor);
        }
        if (textSize != -1) {
            // The value is already in pixels, so it is applied as COMPLEX_UNIT_PX to avoid scaling
            // it a second time.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        return v;
    }
}
