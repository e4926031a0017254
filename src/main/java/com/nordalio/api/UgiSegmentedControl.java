/*
 * Shows a row of mutually exclusive labelled segments as radio buttons, reporting the chosen
 * segment by its position rather than by view id. setSegments rebuilds every button from a list of
 * labels, keeping the previous selection index, and then calls updateColors. updateColors resolves
 * each unset color from the UI delegate and pushes the result to each button, which builds its own
 * checked and unchecked backgrounds and text colors. setSegments and setSelectedIndex can suppress
 * the listener by clearing the shared listener field for the duration of the call and restoring it
 * afterwards.
 */
package com.nordalio.api;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

public class UgiSegmentedControl extends RadioGroup {
	/**
	 * The single receiver of index changes; it is temporarily null while setSegments or
	 * setSelectedIndex run without notification.
	 */
	private SelectedIndexChangedListener listener;
	/**
	 * Each of the three colors holds UgiUiUtil.NULL_COLOR when unset, which makes updateColors
	 * fall back to a delegate-derived value.
	 */
	private int themeColor;
	private int textColorOnThemeColor;
	private int textColorOnBackground;

	public int getThemeColor() {
		return themeColor;
	}
	/**
	 * Each color setter repaints the existing buttons at once, so colors can be changed after the
	 * segments are built.
	 */
	public void setThemeColor(int themeColor) {
		this.themeColor = themeColor;
		updateColors();
	}

	public int getTextColorOnThemeColor() {
		return textColorOnThemeColor;
	}
	public void setTextColorOnThemeColor(int textColorOnThemeColor) {
		this.textColorOnThemeColor = textColorOnThemeColor;
		updateColors();
	}

	public int getTextColorOnBackground() {
		return textColorOnBackground;
	}
	public void setTextColorOnBackground(int textColorOnBackground) {
		this.textColorOnBackground = textColorOnBackground;
		updateColors();
	}

	public UgiSegmentedControl(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(HORIZONTAL);
		setBackgroundColor(Color.TRANSPARENT);
		setPadding(0, 0, 0, 0);
		// The group reports a checked view id; it is translated to a position before being handed
		// to the listener.
		setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (listener != null) {
					listener.onSelectedIndexChanged(getSelectedIndex());
				}
			}
		});

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.UgiSegmentedControl, 0, 0);

		try {
			// Colors left unset in XML stay NULL_COLOR and are resolved later in updateColors. They are read
			// first, so the segments built below are drawn in them.
			themeColor = a.getColor(R.styleable.UgiSegmentedControl_themeColor, UgiUiUtil.NULL_COLOR);
			textColorOnThemeColor = a.getColor(R.styleable.UgiSegmentedControl_textColorOnThemeColor, UgiUiUtil.NULL_COLOR);
			textColorOnBackground = a.getColor(R.styleable.UgiSegmentedControl_textColorOnBackground, UgiUiUtil.NULL_COLOR);
			CharSequence[] segments = a.getTextArray(R.styleable.UgiSegmentedControl_segments);
			if (segments != null) {
				String[] stringSegments = new String[segments.length];
				for (int i = 0; i < segments.length; i++) {
					stringSegments[i] = segments[i].toString();
				}
				setSegments(stringSegments, false);
			}
			// Applied after the segments are built, because setSelectedIndex looks the button up
			// by child position and finds nothing in an empty group.
			int initialSelection = a.getInt(R.styleable.UgiSegmentedControl_initialSelection, -1);
			if (initialSelection != -1) {
				setSelectedIndex(initialSelection, false);
			}
		} finally {
			a.recycle();
		}
	}

	public void setSegments(List<String> segments, boolean notifyOnSelectedIndexChanged) {
		String[] stringSegments = new String[segments.size()];
		segments.toArray(stringSegments);
		setSegments(stringSegments, notifyOnSelectedIndexChanged);
	}

	public void setSegments(String[] segments, boolean notifyOnSelectedIndexChanged) {
		// The listener is detached so check changes made while rebuilding do not notify, then
		// restored before updateColors.
		SelectedIndexChangedListener oldListener = listener;
		if (!notifyOnSelectedIndexChanged) {
			listener = null;
		}

		// Read before removeAllViews so the same position is checked among the new buttons; if the
		// new list is shorter, e.g. index 4 with three labels, no button is checked.
		int selectedIndex = getSelectedIndex();
		removeAllViews();
		for (int i = 0; i < segments.length; i++) {
			// The first and last flags decide which corners are rounded; a single label is both,
			// so all four corners are rounded.
			SegmentedControlButton button = new SegmentedControlButton(getContext(), i == 0, i == segments.length - 1);
			button.setText(segments[i]);
			button.setChecked(i == selectedIndex);
			addView(button);
		}

		listener = oldListener;
		updateColors();
	}

	void updateColors() {
		int themeColorToUse = this.themeColor != UgiUiUtil.NULL_COLOR ? this.themeColor : UgiUiUtil.getUiDelegate().getUiThemeColor();
		int textColorOnThemeColorToUse = this.textColorOnThemeColor != UgiUiUtil.NULL_COLOR ? this.textColorOnThemeColor : UgiUiUtil.modifyColorToBeSufficientlyDarkForText(UgiUiUtil.getUiDelegate().getUiTextColorOnThemeColor(), themeColorToUse);
		// Without an explicit value, unselected text takes the theme color, adjusted via
		// modifyColorToBeSufficientlyDarkForText against white, the assumed background.
		int textColorOnBackgroundToUse = this.textColorOnBackground != UgiUiUtil.NULL_COLOR ? this.textColorOnBackground : UgiUiUtil.modifyColorToBeSufficientlyDarkForText(themeColorToUse, Color.WHITE);
		for (int i = 0; i < getChildCount(); i++) {
			SegmentedControlButton button = (SegmentedControlButton)getChildAt(i);
			button.updateColors(themeColorToUse, textColorOnThemeColorToUse, textColorOnBackgroundToUse);
		}
	}

	class SegmentedControlButton extends RadioButton {
		private final RoundRectShape backgroundShape;

		public SegmentedControlButton( Context context, boolean isFirst, boolean isLast ) {
			super( context );
			// RadioGroup tracks the checked button by id, so each button needs its own id for the
			// check to be exclusive and for getSelectedIndex to find it.
			setId(UgiUiUtil.generateViewId());
			// An empty state list replaces the radio circle, leaving only the text and the
			// background.
			setButtonDrawable(new StateListDrawable());

			float dpRadius = UgiUiUtil.dpToPx(6);
			// Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so
			// first buttons round the left side and last buttons the right side.
			backgroundShape = new RoundRectShape(new float[] {
				isFirst ? dpRadius : 0, isFirst ? dpRadius : 0,
				isLast ? dpRadius : 0, isLast ? dpRadius : 0,
				isLast ? dpRadius : 0, isLast ? dpRadius : 0,
				isFirst ? dpRadius : 0, isFirst ? dpRadius : 0
			}, null, null);
			setPadding((int)UgiUiUtil.dpToPx(14), (int)UgiUiUtil.dpToPx(7), (int)UgiUiUtil.dpToPx(14), (int)UgiUiUtil.dpToPx(7));
			setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		}

		void updateColors(final int themeColorToUse, int textColorOnThemeColorToUse, int textColorOnBackgroundToUse) {
			// Newer platforms get a state-list background that follows the checked state by
			// itself; the branch below updates the background from a listener instead.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
				ShapeDrawable unfilled = new ShapeDrawable(backgroundShape);
				unfilled.getPaint().setColor(Color.TRANSPARENT);
				unfilled.getPaint().setStyle(Paint.Style.FILL);

				ShapeDrawable filledAndOutlined = new ShapeDrawable(backgroundShape);
				filledAndOutlined.getPaint().setColor(themeColorToUse);
				filledAndOutlined.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);

				ShapeDrawable outlined = new ShapeDrawable(backgroundShape);
				outlined.getPaint().setColor(themeColorToUse);
				outlined.getPaint().setStyle(Paint.Style.STROKE);
				outlined.getPaint().setStrokeWidth(UgiUiUtil.dpToPx(2));

				StateListDrawable background = new StateListDrawable();
				// Unchecked shows only the 2dp outline; checked layers the filled shape under the
				// same outline so the border width stays the same.
				background.addState(new int[] { -android.R.attr.state_checked }, new LayerDrawable(new Drawable[] { outlined }));
				background.addState(new int[] { android.R.attr.state_checked }, new LayerDrawable(new Drawable[] { filledAndOutlined, outlined }));

				setBackground(background);
			} else {
				// Each call replaces the button's listener, which changes the background on each check
				// change; the current state's background is set now.
				setBackgroundColor(isChecked() ? themeColorToUse : Color.TRANSPARENT);
				setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton button, boolean checked) {
						if (isChecked()) {
							setBackgroundColor(themeColorToUse);
						} else {
							setBackgroundColor(Color.TRANSPARENT);
						}
					}
				});
			}

			// Text switches with the checked state: the background-text color when unchecked, the
			// on-theme color on the filled segment.
			setTextColor(new ColorStateList(new int[][] {
				new int[] { -android.R.attr.state_checked },
				new int[] { android.R.attr.state_checked },
			}, new int[] { textColorOnBackgroundToUse, textColorOnThemeColorToUse }));
		}
	}

	public int getSelectedIndex() {
		int selectedRadioButtonResId = getCheckedRadioButtonId();
		// -1 means the group has no checked button.
		if (selectedRadioButtonResId != -1) {
			RadioButton selectedRadioButton = (RadioButton)findViewById(selectedRadioButtonResId);
			if (selectedRadioButton != null) {
				// Child order matches label order because setSegments adds buttons in sequence, so
				// the child index is the segment index.
				return indexOfChild(selectedRadioButton);
			}
		}
		return -1;
	}

	public void setSelectedIndex(int index, boolean notifyOnSelectedIndexChanged) {
		SelectedIndexChangedListener oldListener = listener;
		if (!notifyOnSelectedIndexChanged) {
			listener = null;
		}

		// An index of -1 clears the group's selection, so getSelectedIndex reports -1;
		// getChildAt(-1) then returns null, so nothing gets checked.
		if (index == -1) {
			clearCheck();
		}
		// An index beyond the last child also yields null and is ignored; checking a button makes
		// the group uncheck the previous one.
		RadioButton checkedRadioButton = (RadioButton)getChildAt(index);
		if (checkedRadioButton != null) {
			checkedRadioButton.setChecked(true);
		}

		listener = oldListener;
	}

	/**
	 * Replaces any earlier listener; only one is kept.
	 */
	public void setSelectedIndexChangedListener(SelectedIndexChangedListener listener) {
		this.listener = listener;
	}

	public interface SelectedIndexChangedListener {
		void onSelectedIndexChanged(int newSelectedIndex);
	}
}
