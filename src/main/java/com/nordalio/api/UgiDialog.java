/*
 * Builds a themed modal dialog from one layout. The options are collected by a fluent Builder, and
 * the private constructor applies them section by section: title row, message, button bar, edit
 * text and check box, menu buttons, choice list, custom view and window styling. Sections whose
 * option was left null are hidden. Click listeners read the builder when they fire rather than at
 * build time. The list's click listener and the OK handler share the one-element listChoice array,
 * and the OK button is resolved before the edit-text section so that section can enable or disable
 * it.
 */
package com.nordalio.api;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

/**
 * All setup happens in the private constructor, so the builder is the only way to create an
 * instance.
 */
class UgiDialog extends Dialog
{
    /**
     * Each with-method stores one option and returns the builder for chaining, and nothing is
     * checked until build(). Listeners keep the builder and read completions from it at click
     * time, so changing a completion on the builder after build() changes what a later click runs.
     */
    public static class Builder
    {
        /**
         * Serves as the dialog's context and as the context of the choice list's adapter.
         */
        private final Context mContext;
        public Context getContext() { return mContext; }

        public Builder(final Context context) { mContext = context; }

        // Theme color
        // ------------------------------------------------------------------------------------------------------------
        private int mThemeColor = UgiUiUtil.NULL_COLOR;
        /**
         * Left at UgiUiUtil.NULL_COLOR, it makes the constructor fall back to the UI delegate's
         * theme color.
         */
        public int getThemeColor() { return mThemeColor; }

        // Behaviors
        // ------------------------------------------------------------------------------------------------------------
        private boolean mCancelable = true;

        /**
         * Defaults to true and is passed straight to Dialog.setCancelable, which governs whether
         * the back key cancels the dialog.
         */
        public boolean getCancelable() { return mCancelable; }

        public Builder withCancelable(final boolean cancelable) { mCancelable = cancelable; return this; }

        /**
         * Defaults to false, so a touch outside the window is ignored unless enabled.
         */
        private boolean mCanceledOnTouchOutside = false;

        public boolean getCanceledOnTouchOutside() { return mCanceledOnTouchOutside; }

        public Builder withCanceledOnTouchOutside(final boolean canceledOnTouchOutside) { mCanceledOnTouchOutside = canceledOnTouchOutside; return this; }

        // General UI
        // ------------------------------------------------------------------------------------------------------------
        private String mTitle;

        public String getTitle() { return mTitle; }

        /**
         * A null title hides the title text and, when no close button is requested, the whole
         * title row.
         */
        public Builder withTitle(final String title) { mTitle = title; return this; }

        private String mMessage;

        public String getMessage() { return mMessage; }

        /**
         * A null message hides the message view. A message that starts with
         * UgiUiUtil.DIALOG_MESSAGE_LEFT_JUSTIFY is shown left-aligned.
         */
        public Builder withMessage(final String message) { mMessage = message; return this; }

        private String mOkString;

        public String getOkString() { return mOkString; }

        /**
         * A non-null string shows the OK button. Which slot it takes depends on whether cancel and
         * neutral strings are also set.
         */
        public Builder withOkString(final String okString) { mOkString = okString; return this; }

        private String mCancelString;

        public String getCancelString() { return mCancelString; }

        /**
         * The cancel button calls cancel(), so its completion runs through the cancel listener,
         * the same path the back key and an outside touch take.
         */
        public Builder withCancelString(final String cancelString) { mCancelString = cancelString; return this; }

        private String mNeutralString;

        public String getNeutralString() { return mNeutralString; }

        public Builder withNeutralString(final String neutralString) { mNeutralString = neutralString; return this; }

        private Runnable mOkCompletion;

        public Runnable getOkCompletion() { return mOkCompletion; }

        /**
         * Run only when neither initial edit text nor choices are set, since those cases route OK
         * to their own completions.
         */
        public Builder withOkCompletion(final Runnable okCompletion) { mOkCompletion = okCompletion; return this; }

        private Runnable mCancelCompletion;

        public Runnable getCancelCompletion() { return mCancelCompletion; }

        /**
         * Runs on every cancel. It does not run when the dialog is merely dismissed, as the close,
         * neutral, OK and menu buttons do.
         */
        public Builder withCancelCompletion(final Runnable cancelCompletion) { mCancelCompletion = cancelCompletion; return this; }

        private Runnable mNeutralCompletion;

        public Runnable getNeutralCompletion() { return mNeutralCompletion; }

        public Builder withNeutralCompletion(final Runnable neutralCompletion) { mNeutralCompletion = neutralCompletion; return this; }

        private boolean mActivityIndicator = false;

        public boolean getActivityIndicator() { return mActivityIndicator; }

        /**
         * Only toggles the progress bar's visibility and has no effect on the buttons.
         */
        public Builder withActivityIndicator(final boolean activityIndicator) { mActivityIndicator = activityIndicator; return this; }

        // Edit text
        // ------------------------------------------------------------------------------------------------------------
        private String mInitialEditText;

        public String getInitialEditText() { return mInitialEditText; }

        /**
         * Any non-null value, the empty string included, shows the edit text and sends OK to the
         * text input completion.
         */
        public Builder withInitialEditText(final String initialEditText) { mInitialEditText = initialEditText; return this; }

        private EnableForEditTextCompletion mEnableForEditTextCompletion;

        public EnableForEditTextCompletion getEnableForEditTextCompletion() { return mEnableForEditTextCompletion; }

        /**
         * Called with the current text on every change. A false result disables OK and greys it,
         * and null keeps OK enabled.
         */
        public Builder withEnableForEditTextCompletion(final EnableForEditTextCompletion enableForEditTextCompletion) { mEnableForEditTextCompletion = enableForEditTextCompletion; return this; }

        private TextInputCompletion mTextInputCompletion = null;

        public TextInputCompletion getTextInputCompletion() { return mTextInputCompletion; }

        /**
         * Receives the edited text and the check box state once OK has dismissed the dialog.
         */
        public Builder withTextInputCompletion(final TextInputCompletion textInputCompletion) { mTextInputCompletion = textInputCompletion; return this; }

        private int mInputType = InputType.TYPE_CLASS_TEXT;

        public int getInputType() { return mInputType; }

        /**
         * Defaults to TYPE_CLASS_TEXT and is applied only when the edit text is shown.
         */
        public Builder withInputType(final int inputType) { mInputType = inputType; return this; }

        // Switch
        // ------------------------------------------------------------------------------------------------------------
        private String mSwitchText;

        public String getSwitchText() { return mSwitchText; }

        /**
         * A null text hides the check box. Its state reaches callers only through the text input
         * completion.
         */
        public Builder withSwitchText(final String switchText) { mSwitchText = switchText; return this; }

        private boolean mInitialSwitchValue;

        public boolean getInitialSwitchValue() { return mInitialSwitchValue; }

        public Builder withInitialSwitchValue(final boolean initialSwitchValue) { mInitialSwitchValue = initialSwitchValue; return this; }

        // Menu
        // ------------------------------------------------------------------------------------------------------------
        private List<String> mMenuItems;

        public List<String> getMenuItems() { return mMenuItems; }

        /**
         * Each item becomes one button in list order. A tap dismisses the dialog and passes the
         * item's index.
         */
        public Builder withMenuItems(final List<String> menuItems) { mMenuItems = menuItems; return this; }

        private MenuCompletion mMenuCompletion = null;

        public MenuCompletion getMenuCompletion() { return mMenuCompletion; }

        public Builder withMenuCompletion(final MenuCompletion menuCompletion) { mMenuCompletion = menuCompletion; return this; }

        // List choices
        // ------------------------------------------------------------------------------------------------------------
        private List<String> mChoices;

        public List<String> getChoices() { return mChoices; }

        /**
         * A non-null list shows the single-choice list and sends OK to the confirmation
         * completion.
         */
        public Builder withChoices(final List<String> choices) { mChoices = choices; return this; }

        private int mInitialChoice = 0;

        public int getInitialChoice() { return mInitialChoice; }

        /**
         * Defaults to 0. It is scrolled to, checked, and reported on OK if the user never taps a
         * row.
         */
        public Builder withInitialChoice(final int initialChoice) { mInitialChoice = initialChoice; return this; }

        private ChoicesCompletion mChoiceCompletion = null;

        public ChoicesCompletion getChoiceCompletion() { return mChoiceCompletion; }

        /**
         * Runs only after the dialog is dismissed from inside the Runnable that the confirmation
         * completion receives.
         */
        public Builder withChoiceCompletion(final ChoicesCompletion choiceCompletion) { mChoiceCompletion = choiceCompletion; return this; }

        private ChoicesConfirmationCompletion mChoicesConfirmationCompletion = null;

        public ChoicesConfirmationCompletion getChoicesConfirmationCompletion() { return mChoicesConfirmationCompletion; }

        /**
         * Receives the index, the chosen string and a Runnable. The dialog stays open until that
         * Runnable is run, so the confirmation completion decides whether the choice is accepted.
         */
        public Builder withChoicesConfirmationCompletion(final ChoicesConfirmationCompletion choicesConfirmationCompletion) { mChoicesConfirmationCompletion = choicesConfirmationCompletion; return this; }

        // Custom view
        // ------------------------------------------------------------------------------------------------------------
        private View mCustomView;

        public View getCustomView() { return mCustomView; }

        /**
         * Added to its container unchanged.
         */
        public Builder withCustomView(final View customView) { mCustomView = customView; return this; }

        private boolean mShowCloseButton = false;

        public boolean getShowCloseButton() { return mShowCloseButton; }

        /**
         * The close button only dismisses, so the cancel completion does not run when it is used.
         */
        public Builder withShowCloseButton(final boolean showCloseButton) { mShowCloseButton = showCloseButton; return this; }

        /**
         * Logs any failure together with the context and rethrows the same Throwable, so callers
         * still see the original error.
         */
        public UgiDialog build()
        {
            try
            {
                return new UgiDialog(this);
            }
            catch (final Throwable t)
            {
                Ugi.log("UgiDialog.build: context = " + getContext(), t);
                throw t;
            }
        }
    }

    /**
     * Reads every builder option once, and leaves completions to be read later by the listeners.
     */
    private UgiDialog(final Builder builder)
    {
        super(builder.getContext());

        // The title feature must be requested before content is set, since Android rejects feature
        // requests once content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ugi_dialog);

        setCancelable(builder.getCancelable());
        setCanceledOnTouchOutside(builder.getCanceledOnTouchOutside());

        // The screen metrics give the width cap for the dialog layout.
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // This is 85 percent of the screen width, for example 918 px on a 1080 px wide screen.
        final int maxDialogWidth = ((displayMetrics.widthPixels * 85) / 100);
        final LinearLayout dialogLayout = findViewById(R.id.ugi_dialog_layout);
        final ViewGroup.LayoutParams params = dialogLayout.getLayoutParams();

        // This only narrows the layout. MATCH_PARENT and WRAP_CONTENT are negative constants, so
        // they never exceed the cap and stay as they are.
        if (params.width > maxDialogWidth) params.width = maxDialogWidth;
        dialogLayout.setLayoutParams(params);

        // Title
        // ----------------------------------------------------------------------------------------
        final TextView titleTextView = findViewById(R.id.ugi_dialog_title);
        final ImageButton closeButton = findViewById(R.id.ugi_dialog_close_button);

        final String title = builder.getTitle();
        final boolean showCloseButton = builder.getShowCloseButton();

        // The close button lives in the title row, so the row stays visible for it even when there
        // is no title.
        if (title == null)
        {
            if (!showCloseButton) findViewById(R.id.ugi_dialog_title_row).setVisibility(View.GONE);
            titleTextView.setVisibility(View.GONE);
        }
        else titleTextView.setText(title);

        if (showCloseButton)
        {
            closeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    dismiss();
                }
            });
        }
        else closeButton.setVisibility(View.GONE);

        // Message
        // ----------------------------------------------------------------------------------------
        final TextView messageTextView = findViewById(R.id.ugi_dialog_message);

        String message = builder.getMessage();

        // A message with the left-justify prefix has its leading characters removed and is shown
        // with left gravity.
        if (message == null) messageTextView.setVisibility(View.GONE);
        else
        {
            if (message.startsWith(UgiUiUtil.DIALOG_MESSAGE_LEFT_JUSTIFY))
            {
                message = message.substring(6);
                messageTextView.setGravity(Gravity.LEFT);
            }
            messageTextView.setText(message);
        }

        // Theme colors
        // ----------------------------------------------------------------------------------------
        final int themeColor = (builder.getThemeColor() != UgiUiUtil.NULL_COLOR ? builder.getThemeColor() :
                UgiUiUtil.getUiDelegate().getUiThemeColor());
        // Buttons take this darkened color so that, like white text, they remain readable against
        // the lightened background.
        final int themeColorModifiedToBeSufficientlyDarkForWhiteText =
                UgiUiUtil.modifyColorToBeSufficientlyDarkForText(themeColor,
                        Color.WHITE);
        // If darkening left the theme color unchanged, the border uses a strongly lightened
        // version of it, otherwise the original theme color.
        final int themeColor4Border = (themeColor == themeColorModifiedToBeSufficientlyDarkForWhiteText ?
                UgiUiUtil.lightenColor(themeColor, 0.8) :
                themeColor);
        // The window background is a lightly lightened theme color.
        final int themeColor4Background = UgiUiUtil.lightenColor(themeColor, 0.2);

        // Use a blue tint for buttons if the theme color is gray.
        final double r = (double) Color.red(themeColorModifiedToBeSufficientlyDarkForWhiteText) / 256;
        final double g = (double) Color.green(themeColorModifiedToBeSufficientlyDarkForWhiteText) / 256;
        final double b = (double) Color.blue(themeColorModifiedToBeSufficientlyDarkForWhiteText) / 256;
        final double grayTolerance = 0.10;
        // Dividing each channel by 256 scales it to [0, 1). A largest pairwise channel gap under
        // 0.10 counts as gray. For example (128,128,140) has a largest gap of 12/256, about 0.047,
        // so it is gray, while (200,50,50) has a gap of 150/256, about 0.59, so it is not.
        final int color4Buttons = Math.max(Math.max(Math.abs(r - g), Math.abs(r - b)), Math.abs(g - b)) <
                grayTolerance ? Color.parseColor("#446bcd") : themeColorModifiedToBeSufficientlyDarkForWhiteText;

        // Activity/progress indicator
        // ----------------------------------------------------------------------------------------
        final ProgressBar progressBar = findViewById(R.id.ugi_dialog_progress_bar);
        progressBar.setVisibility(builder.getActivityIndicator() ? View.VISIBLE : View.GONE);

        // Items affected by popups
        // ----------------------------------------------------------------------------------------
        final int[] listChoice = new int[]{ builder.getInitialChoice() };
        // listChoice above is a one-element array so the anonymous listeners can both write and
        // read the current index while the local reference stays final.
        final List<String> listChoices = builder.getChoices();
        final String initialEditText = builder.getInitialEditText();
        final String switchText = builder.getSwitchText();
        final boolean initialSwitchValue = builder.getInitialSwitchValue();

        // Dialog buttons
        // ----------------------------------------------------------------------------------------
        final ImageView buttonDivider = findViewById(R.id.ugi_dialog_button_divider);
        final EditText editText = findViewById(R.id.ugi_dialog_edit_text);
        final CheckBox switchCheckBox = findViewById(R.id.ugi_dialog_check_box);
        final String cancelString = builder.getCancelString();
        final String neutralString = builder.getNeutralString();
        final String okString = builder.getOkString();

        // Remains null when there is no button bar, and doOnTextChanged then returns early.
        Button okButton = null;

        // Installed whether or not there is a button bar, so a dialog with no button strings
        // (a custom view, say) still runs its cancel completion when it is cancelled.
        setOnCancelListener(new OnCancelListener()
        {
            @Override
            public void onCancel(final DialogInterface dialog)
            {
                final Runnable cancelCompletion = builder.getCancelCompletion();

                if (cancelCompletion != null) cancelCompletion.run();
            }
        });

        // With no button strings at all, the divider and the whole bar are hidden.
        if ((cancelString == null) && (neutralString == null) && (okString == null))
        {
            buttonDivider.setVisibility(View.GONE);
            findViewById(R.id.ugi_dialog_button_bar).setVisibility(View.GONE);
        }
        else
        {
            buttonDivider.setBackgroundColor(themeColor4Border);

            Button leftButton = findViewById(R.id.ugi_dialog_left_button);
            final Button centerButton = findViewById(R.id.ugi_dialog_center_button);
            okButton = findViewById(R.id.ugi_dialog_right_button);

            // INVISIBLE keeps the side buttons taking layout space while hidden. The center button
            // is GONE until a neutral string or a relocated OK or cancel button shows it.
            leftButton.setVisibility(View.INVISIBLE);
            centerButton.setVisibility(View.GONE);
            okButton.setVisibility(View.INVISIBLE);

            // Slot rules: OK alone, or OK without cancel and neutral, moves to the center. Cancel
            // without OK and neutral moves to the center. Cancel with OK or neutral sits on the
            // left, with OK on the right and neutral in the center.
            if (cancelString == null)
            {
                // With OK only, OK becomes the center button. With OK and neutral, OK stays on the
                // right and neutral takes the center.
                if (neutralString == null) okButton = centerButton;
            }
            else
            {
                // Without an OK or neutral button, the cancel button takes the center position.
                if ((okString == null) && (neutralString == null)) leftButton = centerButton;

                leftButton.setVisibility(View.VISIBLE);
                leftButton.setText(cancelString);
                leftButton.setTextColor(color4Buttons);
                // A lone cancel button is bolded, as OK always is.
                if ((neutralString == null) && (okString == null)) leftButton.setTypeface(null, Typeface.BOLD);

                leftButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        cancel();
                    }
                });
            }

            if (neutralString != null)
            {
                centerButton.setVisibility(View.VISIBLE);
                centerButton.setText(neutralString);
                centerButton.setTextColor(color4Buttons);

                centerButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        // The dialog is dismissed before the neutral completion runs.
                        dismiss();

                        final Runnable neutralCompletion = builder.getNeutralCompletion();

                        if (neutralCompletion != null) neutralCompletion.run();
                    }
                });
            }

            if (okString != null)
            {
                okButton.setVisibility(View.VISIBLE);
                okButton.setText(okString);
                okButton.setTextColor(color4Buttons);
                okButton.setTypeface(null, Typeface.BOLD);

                okButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        // Edit text takes precedence over choices, and choices over the plain OK
                        // completion.
                        if (initialEditText != null)
                        {
                            // The text is read before dismiss() so the value the user saw on
                            // screen is the one passed on.
                            final String editTextInput = editText.getText().toString();

                            dismiss();

                            builder.getTextInputCompletion().exec(editTextInput, switchCheckBox.isChecked());
                        }
                        else if (listChoices != null)
                        {
                            // A value of -1 is sent with a null choice string. Otherwise the
                            // string comes from the list at the stored index.
                            final String selectedChoice = (listChoice[0] != -1 ? listChoices.get(listChoice[0]) : null);

                            // OK itself does not dismiss here. Only the Runnable passed to the
                            // confirmation completion does that.
                            builder.getChoicesConfirmationCompletion().exec(listChoice[0], selectedChoice, new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    dismiss();
                                    builder.getChoiceCompletion().exec(listChoice[0], selectedChoice);
                                }
                            });
                        }
                        else
                        {
                            dismiss();

                            final Runnable okCompletion = builder.getOkCompletion();

                            if (okCompletion != null) okCompletion.run();
                        }
                    }
                });
            }
        }

        // With no initial edit text, the input field is hidden and the keyboard is never
        // requested.
        if (initialEditText == null) editText.setVisibility(View.GONE);
        else
        {
            editText.setText(initialEditText);
            editText.setInputType(builder.getInputType());
            // Places the cursor after the initial text.
            editText.setSelection(initialEditText.length());

            // okButton is assigned more than once, so the listener captures this final copy
            // instead.
            final Button capturedOkButton = okButton;
            final EditText capturedEditText = editText;

            // Sets the OK state for the initial text before any typing happens.
            doOnTextChanged(okButton, builder.getEnableForEditTextCompletion(), editText, color4Buttons);

            editText.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void afterTextChanged(final Editable s)
                {
                    // Runs after every edit, so OK follows the current text.
                    doOnTextChanged(capturedOkButton, builder.getEnableForEditTextCompletion(), capturedEditText,
                            color4Buttons);
                }

                @Override public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) { }

                @Override public void onTextChanged(final CharSequence s, final int start, final int before, final int count) { }
            });
        }

        // With no switch text, the check box is hidden and its state is always unchecked when
        // reported.
        if (switchText == null) switchCheckBox.setVisibility(View.GONE);
        else
        {
            switchCheckBox.setText(switchText);
            switchCheckBox.setChecked(initialSwitchValue);
        }

        // Menu
        // ----------------------------------------------------------------------------------------
        final LinearLayout menuItemContainer = findViewById(R.id.ugi_dialog_menu_item_container);
        final List<String> menuItems = builder.getMenuItems();

        if (menuItems == null) menuItemContainer.setVisibility(View.GONE);
        else
        {
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final int menuButtonLateralMargin = (int) UgiUiUtil.dpToPx(5);
            // With fewer than 8 items each button gets 10 dp of vertical margin, otherwise 5 dp,
            // so longer menus take less height.
            final int menuButtonVerticalMargin = (int) UgiUiUtil.dpToPx(menuItems.size() < 8 ? 10 : 5);

            for (int menuItemIndex = 0; menuItemIndex < menuItems.size(); ++menuItemIndex)
            {
                // Inflating against the container without attaching gives the button the
                // container's layout params. The button is added at the end of each pass.
                final Button button = (Button) inflater.inflate(R.layout.ugi_dialog_menu_button, menuItemContainer, false);

                // Margins can only be set when the generated params support them.
                if (button.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
                {
                    final ViewGroup.MarginLayoutParams marginLayoutParams =
                            (ViewGroup.MarginLayoutParams) button.getLayoutParams();
                    marginLayoutParams.setMargins(menuButtonLateralMargin, menuButtonVerticalMargin,
                            menuButtonLateralMargin, menuButtonVerticalMargin);
                }

                button.setText(menuItems.get(menuItemIndex));
                button.setTextColor(color4Buttons);
                button.setTypeface(null, Typeface.NORMAL);

                // A per-iteration copy of the index, because the loop variable keeps changing.
                final int capturedMenuItemIndex = menuItemIndex;

                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View view)
                    {
                        dismiss();
                        // Dismisses first, then reports the tapped item's index.
                        builder.getMenuCompletion().exec(capturedMenuItemIndex);
                    }
                });

                menuItemContainer.addView(button);
            }
        }

        // List choices
        // ----------------------------------------------------------------------------------------
        final ListView choicesListView = findViewById(R.id.ugi_dialog_choices);

        if (listChoices == null) choicesListView.setVisibility(View.GONE);
        else
        {
            // Each choice string is shown with the single-item row layout.
            final ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(builder.getContext(), R.layout.ugi_dialog_single_list_item, listChoices);

            choicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(final AdapterView<?> adapterView, final View view, final int index,
                                        final long itemId)
                {
                    // Only the index is stored. The string is looked up when OK is pressed.
                    listChoice[0] = index;
                }
            });

            choicesListView.setAdapter(adapter);
            // Scrolls to the initial choice and marks it checked, matching the starting value of
            // listChoice.
            choicesListView.setSelection(builder.getInitialChoice());
            choicesListView.setItemChecked(builder.getInitialChoice(), true);
        }

        // Custom view
        // ----------------------------------------------------------------------------------------
        final View customView = builder.getCustomView();
        final LinearLayout customViewContainer = findViewById(R.id.ugi_dialog_custom_view_container);

        // Without a custom view the empty container is hidden.
        if (customView != null) customViewContainer.addView(customView);
        else customViewContainer.setVisibility(View.GONE);

        // Window styling
        // ----------------------------------------------------------------------------------------
        final Window window = getWindow();

        final WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Dims the activity behind the dialog to 45 percent.
        layoutParams.dimAmount = 0.45f;
        window.setAttributes(layoutParams);

        final GradientDrawable shape = new GradientDrawable();
        // The radius and stroke are converted to pixels. At a density of 2.0, for example, that
        // gives a 16 px radius and an 8 px border.
        shape.setCornerRadius(dpToPx(8));
        shape.setColor(themeColor4Background);
        shape.setStroke(dpToPx(4), themeColor4Border);
        window.setBackgroundDrawable(shape);

        // Selects the dialog's enter and exit animation style.
        window.getAttributes().windowAnimations = R.style.ugi_dialog_OvershootDialogAnimation;

        final EditText capturedEditText = editText;
        final String initialText = initialEditText;

        // Focus and the soft keyboard are requested on show, when the edit text belongs to a
        // visible window. This happens only when an initial edit text was given.
        setOnShowListener(new OnShowListener()
        {
            @Override
            public void onShow(final DialogInterface dialog)
            {
                if (initialText != null)
                {
                    capturedEditText.requestFocus();

                    final InputMethodManager input = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (input != null) input.showSoftInput(capturedEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        // Runs last, so the menu buttons and custom view added above also receive the theme
        // colors.
        UgiUiUtil.updateThemeColorsInChildren(getWindow().getDecorView(), themeColor,
                UgiUiUtil.getUiDelegate().getUiTextColorOnThemeColor());
    }

    /**
     * Enables the OK button from the enable completion's verdict on the current text and colors it
     * accordingly.
     */
    private void doOnTextChanged(final Button button,
                                 final EnableForEditTextCompletion enableForEditTextCompletion,
                                 final EditText editText, final int color4Buttons)
    {
        // No button bar, so no OK button to enable.
        if (button == null) return;

        if (enableForEditTextCompletion != null)
            button.setEnabled(enableForEditTextCompletion.exec(editText.getText().toString()));
        else button.setEnabled(true);

        // A disabled button is drawn light gray, an enabled one in the button color.
        button.setTextColor(!button.isEnabled() ? Color.LTGRAY : color4Buttons);
    }

    /**
     * Changes only the text. A title view hidden at construction stays hidden.
     */
    public void setTitle(final String title)
    {
        final TextView tv = findViewById(R.id.ugi_dialog_title);
        tv.setText(title);
    }

    /**
     * Changes only the text. A message view hidden at construction stays hidden.
     */
    public void setMessage(final String message)
    {
        final TextView tv = findViewById(R.id.ugi_dialog_message);
        tv.setText(message);
    }

    /**
     * Uses the system display density and truncates. For example 5 dp at a density of 1.75 gives
     * 8.75, which becomes 8 px.
     */
    static int dpToPx(final int dp) { return (int)(dp * Resources.getSystem().getDisplayMetrics().density); }

    /**
     * The Runnable must be run for the dialog to close and the choice completion to fire.
     */
    public interface ChoicesConfirmationCompletion { void exec(int index, String choice, Runnable onConfirmSelected); }

    /**
     * Receives the index and string that were captured when OK was pressed.
     */
    public interface ChoicesCompletion { void exec(int index, String choice); }

    /**
     * Receives the zero-based position of the tapped menu item.
     */
    public interface MenuCompletion { void exec(int menuItemIndex); }

    /**
     * The switch state is false when no check box was configured.
     */
    public interface TextInputCompletion { void exec(String textInput, boolean switchState); }

    /**
     * Returns whether OK should be enabled for the given text.
     */
    public interface EnableForEditTextCompletion { boolean exec(String textInput); }
}
