package com.nordalio.api;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * List cell that shows a tag's title, detail and read history.
 */
public class UgiTagCell extends LinearLayout {
    /** returns displayTag field of the {@link UgiTagReadHistoryView} **/
    public UgiTag getDisplayTag() {
        // The accessors look the history view up by id in the inflated layout, so they work only
        // after the constructor has inflated it.
        return ((UgiTagReadHistoryView)findViewById(R.id.ugi_tag_list_item_history)).getDisplayTag();
    }
    /** sets displayTag property of the {@link UgiTagReadHistoryView} and shows it only if the tag has a read history **/
    public void setDisplayTag(UgiTag displayTag) {
        UgiTagReadHistoryView v = (UgiTagReadHistoryView)findViewById(R.id.ugi_tag_list_item_history);
        v.setDisplayTag(displayTag);
        // Hidden when there is no tag or no read history, since the history view draws from that
        // array. A non-null tag must already have a read state.
        v.setVisibility(displayTag != null && displayTag.getTagReadState().getReadHistory() != null ? VISIBLE : GONE);
    }

    /** returns themeColor field of the {@link UgiTagReadHistoryView} **/
    public int getThemeColor() {
        return ((UgiTagReadHistoryView)findViewById(R.id.ugi_tag_list_item_history)).getThemeColor();
    }
    /** sets themeColor property of the {@link UgiTagReadHistoryView} **/
    public void setThemeColor(int themeColor) {
        ((UgiTagReadHistoryView)findViewById(R.id.ugi_tag_list_item_history)).setThemeColor(themeColor);
    }

    /** @ugi.suppress **/
    public UgiTagCell(Context c, AttributeSet attrs) {
        super(c, attrs);
        // attachToRoot is true, so the layout's views become children of this cell and
        // findViewById on the cell finds them.
        LayoutInflater.from(c).inflate(R.layout.ugi_tag_list_item, this, true);

        // Starts hidden until a tag with history is set. In the layout editor it stays visible.
        if (!isInEditMode())
            ((UgiTagReadHistoryView)findViewById(R.id.ugi_tag_list_item_history)).setVisibility(GONE);
    }

    /** returns the text of the title text view **/
    public String getTitle() {
        return ((TextView)findViewById(R.id.ugi_tag_list_item_title)).getText().toString();
    }
    /** sets the text of the title text view **/
    public void setTitle(String title) {
        ((TextView)findViewById(R.id.ugi_tag_list_item_title)).setText(title);
    }

    /** returns the text of the detail text view **/
    public String getDetail() {
        return ((TextView)findViewById(R.id.ugi_tag_list_item_detail)).getText().toString();
    }
    /** sets the text of the detail text view, or makes it gone if null **/
    public void setDetail(String detail) {
        TextView v = (TextView)findViewById(R.id.ugi_tag_list_item_detail);
        v.setText(detail);
        // A null detail makes the line gone, so it takes no space.
        v.setVisibility(detail != null ? VISIBLE : GONE);
    }

    /** invalidates the {@link android.view.View#invalidate View} so that it updates to reflect any changes made to the {@link UgiTagReadHistoryView UgiTagReadHistory}. **/
    public void updateHistoryView() {
        // The history view is invalidated as well, since it redraws the tag's current read state
        // only when invalidated itself.
        invalidate();
        ((UgiTagReadHistoryView)findViewById(R.id.ugi_tag_list_item_history)).invalidate();
    }
}
