/*
 * A title bar layout that inflates its own children (title text, title image, back and right
 * buttons, battery status view, searching animation and bottom line) and restyles them from the
 * settings held in its fields. Setters store a value and then re-run one of three refresh
 * routines: updateRightButton, updateBackground or updateTitleLayout. Colour styling is applied
 * only while the view is attached, because attaching registers an inventory-state listener whose
 * handle also gates updateBackground; detaching removes it. That listener re-evaluates the
 * scanning animation whenever inventory state changes.
 */
package com.nordalio.api;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Title bar view
 */
public class UgiTitleView extends LinearLayout
		{
		// Button/actions
		private int rightButtonResourceId = 0;
		/**
		 * Used only when rightButtonResourceId is 0, since a non-zero resource id takes precedence
		 * in updateRightButton.
		 */
		private Drawable rightButtonDrawable = null;
		/**
		 * NULL_COLOR means no tint: updateRightButton then clears the colour filter.
		 */
		private int rightButtonColor = UgiUiUtil.NULL_COLOR;

		/**
		 * A highlighted image of 0 or null falls back to the normal image, but the highlighted
		 * colour is used as is, so NULL_COLOR here removes the tint while pressed.
		 */
		private int rightButtonHighlightedResourceId = 0;
		private Drawable rightButtonHighlightedDrawable = null;
		private int rightButtonHighlightedColor = UgiUiUtil.NULL_COLOR;

		/**
		 * Read at click time, so replacing it needs no new listener; null also hides the back
		 * button.
		 */
		private Runnable backButtonCompletion;

		private Runnable rightCompletion;

		/**
		 * Constructor
		 */
		public UgiTitleView(final Context context, AttributeSet attrs)
			{
			super(context, attrs);

			// Attaching to this layout makes the inflated children its own, which every
			// findViewById call in this class relies on.
			LayoutInflater.from(context).inflate(R.layout.ugi_tltle_view, this, true);

			// In the layout editor the listeners, the default title and the button states are
			// skipped.
			if (!isInEditMode())
				{
				// Default values
				appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
				// Shows the application name while leaving theTitle null, so getTheTitle returns
				// null.
				setTheTitleLow(null);

				getBackButton().setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v)
						{
						if (backButtonCompletion != null) backButtonCompletion.run();
						}
					});
				// With no completion and centerTitle false, the back button starts GONE.
				setBackButtonCompletion(null);

				getRightButton().setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v)
						{
						if (rightCompletion != null) rightCompletion.run();
						}
					});
				// Swaps the right button to its highlighted image on press and back on release or
				// cancel.
				getRightButton().setOnTouchListener(new OnTouchListener() { @Override public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction())
							{
							case MotionEvent.ACTION_DOWN:
								updateRightButton(true);
								break;
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_CANCEL:
								updateRightButton(false);
								break;
							}
						// Returning false leaves the event unconsumed, so the click listener still
						// runs.
						return false;
						}});
				// Resource ids of 0 and no completion leave the right button GONE until
				// configured.
				setRightButton(0, 0, 0, 0, null);
				}
			}

		/**
		 * Installs right button based on highlight state
		 */
		private void updateRightButton(boolean highlighted)
			{
			// Example: pressed with highlighted id 0 and normal id R, resource is R.
			final int resourceId = highlighted && rightButtonHighlightedResourceId != 0 ? rightButtonHighlightedResourceId : rightButtonResourceId;
			final Drawable drawable = highlighted && rightButtonHighlightedDrawable != null ? rightButtonHighlightedDrawable : rightButtonDrawable;
			final int color = highlighted ? rightButtonHighlightedColor : rightButtonColor;

			ImageButton rightButton = getRightButton();
			// A resource id wins over a drawable when both are set.
			if (resourceId != 0)
				{
				rightButton.setImageResource(resourceId);
				}
			else
				{
				rightButton.setImageDrawable(drawable);
				}
			if (color != UgiUiUtil.NULL_COLOR) rightButton.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			else rightButton.setColorFilter(null);

			// Hidden only when neither an id nor a drawable is available for the current state.
			if (resourceId == 0 && drawable == null)
				{
				rightButton.setVisibility(GONE);
				}
			else
				{
				rightButton.setVisibility(VISIBLE);
				rightButton.invalidate();
				}
			}

		/**
		 * Utilty for acquiring back button
		 */
		private ImageButton getBackButton() { return (ImageButton)findViewById(R.id.ugi_title_bar_back_button); }

		/**
		 * Utilty for acquiring right button
		 */
		private ImageButton getRightButton() { return (ImageButton)findViewById(R.id.ugi_title_bar_right_button); }

		/**
		 * `YES` to center title horizontally
		 */
		public boolean getCenterTitle() { return centerTitle; }
		public void setCenterTitle(boolean centerTitle)
			{
			this.centerTitle = centerTitle;
			((TextView)findViewById(R.id.ugi_title_bar_title)).setGravity(centerTitle ? Gravity.CENTER_HORIZONTAL : Gravity.START);
			// Re-applies back button visibility, since a hidden back button is INVISIBLE when
			// centred but GONE otherwise.
			setBackButtonCompletion(backButtonCompletion);
			}
		private boolean centerTitle = false;

		/**
		 * Completion routine for the back button (null hides the button)
		 */
		public void setBackButtonCompletion(Runnable completion)
			{
			backButtonCompletion = completion;
			// INVISIBLE still takes up its space in the row, GONE does not.
			getBackButton().setVisibility(completion != null ? VISIBLE : centerTitle ? INVISIBLE : GONE);
			}

		/**
		 * Configure right button...
		 */
		public void setRightButton(int resourceId, int color, int resourceIdHighlighted, int colorHighlighted, Runnable completion)
			{
			// The resource form clears both drawables so stale ones cannot be picked up as
			// fallbacks.
			rightButtonResourceId = resourceId;
			rightButtonColor = color;
			rightButtonDrawable = null;
			rightButtonHighlightedResourceId = resourceIdHighlighted;
			rightButtonHighlightedColor = colorHighlighted;
			rightButtonHighlightedDrawable = null;
			rightCompletion = completion;

			// Enforce
			updateRightButton(false);
			}

		/**
		 * Configure right button...
		 */
		public void setRightButton(Drawable drawable, int color, Drawable drawableHighlighted, int colorHighlighted, Runnable completion)
			{
			// Ids are zeroed because a non-zero id would override these drawables.
			rightButtonResourceId = 0;
			rightButtonColor = color;
			rightButtonDrawable = drawable;
			rightButtonHighlightedResourceId = 0;
			rightButtonHighlightedColor = colorHighlighted;
			rightButtonHighlightedDrawable = drawableHighlighted;
			rightCompletion = completion;

			// Enforce
			updateRightButton(false);
			}

		/**
		 * Theme color
		 */
		public int getThemeColor() { return themeColor; }
		/**
		 * Has no visible effect while detached; onAttachedToWindow applies the stored value.
		 */
		public void setThemeColor(int v)
			{
			themeColor = v;
			updateBackground();
			}
		private int themeColor = UgiUiUtil.NULL_COLOR;

		// Effective theme color
		private int getThemeColorToUse()
			{
			// Falls back to the UI delegate's colour when none was set here.
			return themeColor != UgiUiUtil.NULL_COLOR ? themeColor : UgiUiUtil.getUiDelegate().getUiThemeColor();
			}

		/**
		 * Text color to be displayed atop theme color
		 */
		public int getTextColorOnThemeColor() { return textColorOnThemeColor; }
		public void setTextColorOnThemeColor(int v)
			{
			textColorOnThemeColor = v;
			updateBackground();
			}
		private int textColorOnThemeColor = UgiUiUtil.NULL_COLOR;

		// Effective text color on theme color to use
		private int getTextColorOnThemeColorToUse()
			{
			return textColorOnThemeColor != UgiUiUtil.NULL_COLOR ? textColorOnThemeColor : UgiUiUtil.getUiDelegate().getUiTextColorOnThemeColor();
			}

		/**
		 * Use theme on background
		 */
		public boolean getUseBackgroundBasedOnUiColor() { return useBackgroundBasedOnUiColor; }
		public void setUseBackgroundBasedOnUiColor(boolean v)
			{
			useBackgroundBasedOnUiColor = v;
			updateBackground();
			}
		private boolean useBackgroundBasedOnUiColor = false;

		/**
		 * `YES` to display waving animation while scanning.
		 */
		public boolean getDisplayWaveAnimationWhileScanning() { return displayWaveAnimationWhileScanning; }
		public void setDisplayWaveAnimationWhileScanning(boolean v)
			{
			displayWaveAnimationWhileScanning = v;
			updateSearchingAnimation();
			}
		private boolean displayWaveAnimationWhileScanning = false;

		/**
		 * `YES` to hide battery status indicator
		 */
		public boolean getHideBatteryStatusIndicator() { return hideBatteryStatusIndicator; }
		public void setHideBatteryStatusIndicator(boolean v)
			{
			hideBatteryStatusIndicator = v;
			updateBackground();
			}
		private boolean hideBatteryStatusIndicator = false;

		/**
		 * Display version info on touch for battery indicator
		 */
		public boolean getBatteryStatusIndicatorDisplayVersionInfoOnTouch() { return batteryStatusIndicatorDisplayVersionInfoOnTouch; }
		public void setBatteryStatusIndicatorDisplayVersionInfoOnTouch(boolean v)
			{
			batteryStatusIndicatorDisplayVersionInfoOnTouch = v;
			updateBackground();
			}
		private boolean batteryStatusIndicatorDisplayVersionInfoOnTouch = false;

		/**
		 * Installs the inventory state listener
		 */
		@Override protected void onAttachedToWindow()
			{
			super.onAttachedToWindow();
			if (!isInEditMode())
				{
				// The returned handle is kept both for removal and as the attached flag checked by
				// updateBackground.
				objFromAddInventoryStateListener = Ugi.getSingleton().addInventoryStateListener(new Runnable() { @Override public void run()
						{
						updateSearchingAnimation();
						}});
				// Applies colours now that the attached flag is set.
				updateBackground();
				}
			}
		private Object objFromAddInventoryStateListener;

		/**
		 * Remove the inventory state listener
		 */
		@Override protected void onDetachedFromWindow()
			{
			super.onDetachedFromWindow();
			if (!isInEditMode())
				{
				// Clearing the handle stops later setter calls from restyling a detached view.
				Ugi.getSingleton().removeInventoryStateListener(objFromAddInventoryStateListener);
				objFromAddInventoryStateListener = null;
				}
			}

		/**
		 * Updates background
		 */
		private void updateBackground()
			{
			// Skips all styling until attached.
			if (objFromAddInventoryStateListener != null)
				{
				final int themeColor = getThemeColorToUse();
				// A darker theme colour suitable for text on white, used for the title and bottom
				// line in plain mode.
				final int themeColorDarkened = UgiUiUtil.modifyColorToBeSufficientlyDarkForText(themeColor, Color.WHITE);
				final int textColorOnThemeColor = getTextColorOnThemeColorToUse();

				// Gradient background based on theme color, or a plain color
				Drawable background;
				if (useBackgroundBasedOnUiColor)
					{
					// Top colour is the theme colour lightened by 0.4, fading to the plain theme
					// colour at the bottom.
					final int themeColorLightened = UgiUiUtil.lightenColor(themeColor, .4);
					GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { themeColorLightened, themeColor });
					gradient.setCornerRadius(0);
					background = gradient;
					}
				else
					{
					// Plain mode fills the bar with the text-on-theme colour and draws content in
					// theme colours instead.
					background = new ColorDrawable(textColorOnThemeColor);
					}
				// setBackground exists from Jelly Bean on; older levels use setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) setBackground(background);
				else setBackgroundDrawable(background);

				// Battery state indicate
				UgiStatusImageView statusView = ((UgiStatusImageView)findViewById(R.id.ugi_title_bar_status_view));
				statusView.setDisplayVersionInfoOnTouch(batteryStatusIndicatorDisplayVersionInfoOnTouch);
				if (hideBatteryStatusIndicator)
					{
					statusView.setVisibility(GONE);
					}
				else
					{
					statusView.setVisibility(VISIBLE);
					// In plain mode NULL_COLOR is passed, leaving the status view's own colouring.
					statusView.setColor(useBackgroundBasedOnUiColor ? textColorOnThemeColor : UgiUiUtil.NULL_COLOR);
					}

				// Title color
				((TextView)findViewById(R.id.ugi_title_bar_title)).setTextColor(
					useBackgroundBasedOnUiColor ? textColorOnThemeColor : themeColorDarkened
					);

				// Back indicator color
				ImageButton backButton = getBackButton();
				// The back image is set again on each refresh before its tint is applied.
				backButton.setImageResource(R.drawable.ugi_btn_back);
				if (useBackgroundBasedOnUiColor) backButton.setColorFilter(textColorOnThemeColor, PorterDuff.Mode.SRC_ATOP);
				else backButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);

				// Animation in center
				AnimationDrawable searchingAnimation = (AnimationDrawable)((ImageView)findViewById(R.id.ugi_title_bar_searching_animation)).getBackground();

				// Line at bottom of title bar
				View bottomLine = findViewById(R.id.ugi_title_bar_bottom_line);

				// The themed background needs no separator line, so it is hidden there.
				if (useBackgroundBasedOnUiColor)
					{
					// Animation/line color for text color on theme color 
					searchingAnimation.setColorFilter(textColorOnThemeColor, PorterDuff.Mode.SRC_ATOP);
					bottomLine.setVisibility(GONE);
					}
				else
					{
					// Animation/line color for darkened theme color
					searchingAnimation.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
					// In plain mode the bottom line separates the bar using the darkened theme
					// colour.
					bottomLine.setBackgroundColor(themeColorDarkened);
					bottomLine.setVisibility(VISIBLE);
					}

				// Enforce
				updateSearchingAnimation();
				}
			}

		/**
		 * Updates the searching animation...
		 */
		private void updateSearchingAnimation()
			{
			ImageView view = (ImageView)findViewById(R.id.ugi_title_bar_searching_animation);
			final AnimationDrawable searchingAnimation = (AnimationDrawable)view.getBackground();

			// May be null when no inventory is active, which counts as not scanning.
			UgiInventory inventory = Ugi.getSingleton().getActiveInventory();
			boolean show = displayWaveAnimationWhileScanning && inventory != null && inventory.isScanning();
			view.setVisibility(show ? VISIBLE : INVISIBLE);

			if (show)
				{
				// Start and stop are posted to the view's queue rather than called directly, so
				// they run in the order they were requested.
				view.post(new Runnable() { @Override public void run() { searchingAnimation.start(); }});
				}
			else
				{
				view.post(new Runnable() { @Override public void run() { searchingAnimation.stop(); }});
				}
			}

		/**
		 * Title, default=application name
		 */
		public String getTheTitle() { return theTitle; }
		/**
		 * null shows the app name; an empty string hides the text entirely (see
		 * updateTitleLayout).
		 */
		private void setTheTitleLow(String s)
			{
			theTitle = s;
			((TextView)findViewById(R.id.ugi_title_bar_title)).setText(s == null ? appName : s);
			updateTitleLayout();
			}
		/**
		 * Title, default=application name
		 */
		public void setTheTitle(String s)
			{
			// Also invalidates and requests layout, since a new title can change the bar's width
			// needs.
			setTheTitleLow(s);
			invalidate();
			requestLayout();
			}
		private String theTitle = null;
		private String appName;

		/**
		 * `YES` if a title image exists
		 */
		public boolean doesTitleImageExist() { return titleImageExists; }
		private boolean titleImageExists = false;

		/**
		 * Set title image using a resource id, or 0 to remove
		 */
		public void setTitleImage(int resourceId)
			{
			// 0 only clears the flag; the old image stays in the view but updateTitleLayout hides
			// it.
			if (resourceId != 0)
				{
				((ImageView)findViewById(R.id.ugi_title_bar_title_image)).setImageResource(resourceId);
				titleImageExists = true;
				}
			else
				{
				titleImageExists = false;
				}
			updateTitleLayout();
			}

		/**
		 * Set title image
		 */
		public void setTitleImage(Drawable drawable)
			{
			if (drawable != null)
				{
				((ImageView)findViewById(R.id.ugi_title_bar_title_image)).setImageDrawable(drawable);
				titleImageExists = true;
				}
			else
				{
				titleImageExists = false;
				}
			updateTitleLayout();
			}

		/**
		 * Updates layout of title/title image
		 */
		private void updateTitleLayout()
			{
			TextView titleTxt = (TextView)findViewById(R.id.ugi_title_bar_title);
			ImageView titleImg = (ImageView)findViewById(R.id.ugi_title_bar_title_image);
			// Text shows unless the title is exactly the empty string, e.g. null shows the app
			// name.
			if (theTitle == null || theTitle.length() > 0)
				{
				titleTxt.setVisibility(VISIBLE);
				if (titleImageExists)
					{
					titleImg.setVisibility(VISIBLE);
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)titleImg.getLayoutParams();
					// Weight 0 keeps the image at its natural size beside the text.
					layoutParams.weight = 0;
					titleImg.setLayoutParams(layoutParams);
					}
				else
					{
					titleImg.setVisibility(GONE);
					}
				}
			else	// Title image only
				{
				titleTxt.setVisibility(GONE);
				if (titleImageExists)
					{
					titleImg.setVisibility(VISIBLE);
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)titleImg.getLayoutParams();
					// Weight 1 lets the image take the space the hidden text would have used.
					layoutParams.weight = 1;
					titleImg.setLayoutParams(layoutParams);
					}
				else
					{
					titleImg.setVisibility(GONE);
					}
				}
			}
		}
