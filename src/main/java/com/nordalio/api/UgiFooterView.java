package com.nordalio.api;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * View for rendering a footer, a small area intended to display buttons at
 * the bottom of the view.
 * <br>
 * All three buttons can be specified, or any button can be set to null, if
 * that space is not needed. If all the buttons are null, the footer is hidden.
 * The footer can also be forced hidden.
 * <br>
 * The center button uses a larger text size than the side buttons.
 */
public class UgiFooterView extends LinearLayout {
    /**
     * Creates a footer with no buttons, so it is hidden until buttons are set.
     * If no color is specified, the button color will match the global color.
     *
     * @param context  Context for the footer.
     * @param attrs    Resource set for the view's configuration.
     */
    public UgiFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the layout's views become children of this footer and the
        // findViewById lookups below find them.
        inflater.inflate(R.layout.ugi_footer, this, true);

        // Self configure with button handlers.
        if (!isInEditMode()) {
            // Each listener reads its completion field at click time, so later
            // setLeft/setCenter/setRight calls take effect without re-registering. A null
            // completion ignores the click.
            getLeftButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (leftCompletion != null) {
                        leftCompletion.run();
                    }
                }
            });
            getCenterButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (centerCompletion != null) {
                        centerCompletion.run();
                    }
                }
            });
            getRightButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (rightCompletion != null) {
                        rightCompletion.run();
                    }
                }
            });

            // Hide the footer if no buttons are displayed.
            setVisibilityBasedOnButtons();
        }
    }

    /**
     * NULL_COLOR means the UI delegate's theme color is used when colors are applied.
     */
    private int themeColor = UgiUiUtil.NULL_COLOR;

    /**
     * Color for the footer. If set to NULL_COLOR, then the system theme color
     * is used. If set to a specific color, buttons use that color.
     */
    public int getThemeColor() {
        return themeColor;
    }
    public void setThemeColor(int themeColor) {
        this.themeColor = themeColor;
        updateForColor();
    }
    private boolean forcedHidden = false;

    /**
     * Explicitly hides the footer, even if it has non-null buttons. Doesn't
     * change which buttons are displayed, just the overall footer visibility.
     * If false, visibility is determined by the visibility of the buttons.
     */
    public boolean isForcedHidden() { return forcedHidden; }
    public void setForcedHidden(boolean forcedHidden) {
        this.forcedHidden = forcedHidden;
        setVisibilityBasedOnButtons();
    }

    /**
     * Multiplies 18sp for the side buttons and 26sp for the center one. Example: 1.5 gives 27sp
     * and 39sp.
     */
    private float buttonSize = 1.0f;

    /**
     * Scale factor for the button text size. Defaults to 1.
     */
    public float getButtonSize() { return buttonSize; }
    public void setButtonSize(float buttonSize) {
        this.buttonSize = buttonSize;
        // Text sizes are only applied in updateForColor, so size changes must go through it.
        updateForColor();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            // Colors are also applied on attach, so the delegate's theme color is read then. This
            // is skipped in the layout editor.
            updateForColor();
        }
    }

    private void updateButton(Button button, int color, boolean center) {
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonSize * (center ? 26.0f : 18.0f));
    }

    private void updateForColor() {
        // Buttons are drawn on white, so improve contrast if needed.
        int color = themeColor != UgiUiUtil.NULL_COLOR ? themeColor : UgiUiUtil.getUiDelegate().getUiThemeColor();
        // The divider and all three buttons use the same adjusted color.
        color = UgiUiUtil.modifyColorToBeSufficientlyDarkForText(color, Color.WHITE);

        updateButton(getLeftButton(),   color, false);
        updateButton(getCenterButton(), color, true);
        updateButton(getRightButton(),  color, false);

        findViewById(R.id.ugi_footer_divider).setBackgroundColor(color);
    }

    private Runnable leftCompletion;
    private Runnable centerCompletion;
    private Runnable rightCompletion;

    /**
     * Returns "true" if any button is displayed.
     */
    public boolean anyButtonsDisplayed() {
        // INVISIBLE side buttons count as not displayed. The footer therefore hides when all three
        // texts are null, even though invisible buttons keep their space.
        return getLeftButton().getVisibility() == VISIBLE ||
               getCenterButton().getVisibility() == VISIBLE ||
               getRightButton().getVisibility() == VISIBLE;
    }

    private void setVisibilityBasedOnButtons() {
        // forcedHidden always wins. GONE removes the footer from layout entirely.
        setVisibility(!forcedHidden && anyButtonsDisplayed() ? VISIBLE : GONE);
    }

    /**
     * Looked up on every call; no reference is cached.
     */
    private Button getLeftButton() {
        return (Button)findViewById(R.id.ugi_footer_left_button);
    }
    private Button getCenterButton() {
        return (Button)findViewById(R.id.ugi_footer_center_button);
    }
    private Button getRightButton() {
        return (Button)findViewById(R.id.ugi_footer_right_button);
    }

    /**
     * Sets the left button. If the text is null, the button is invisible but
     * still takes up space on the footer.
     */
    public void setLeft(String text, Runnable completion) {
        Button button = getLeftButton();

        // The completion is stored even for null text, but an invisible button receives no clicks.
        leftCompletion = completion;

        if (text != null) {
            button.setText(text);
            button.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the button's space in the layout, unlike the center button's GONE.
            button.setVisibility(INVISIBLE);
        }

        // Every setter recomputes footer visibility, so the last button cleared hides the footer.
        setVisibilityBasedOnButtons();
    }

    /**
     * Sets the center button. If the text is null, the button is hidden and
     * takes up no space.
     */
    public void setCenter(String text, Runnable completion) {
        Button button = getCenterButton();

        centerCompletion = completion;

        if (text != null) {
            button.setText(text);
            button.setVisibility(VISIBLE);
        } else {
            button.setVisibility(GONE);
        }

        setVisibilityBasedOnButtons();
    }

    /**
     * Sets the right button. If the text is null, the button is invisible but
     * still takes up space on the footer.
     */
    public void setRight(String text, Runnable completion) {
        Button button = getRightButton();

        rightCompletion = completion;

        if (text != null) {
            button.setText(text);
            button.setVisibility(VISIBLE);
        } else {
            button.setVisibility(INVISIBLE);
        }

        setVisibilityBasedOnButtons();
    }
}
