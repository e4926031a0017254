package com.nordalio.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

//***********************************************************************************************************************************************************************************************************
//* Activity that provides methods to pass data between activities and to manage back button/navigation.
//***********************************************************************************************************************************************************************************************************

public abstract class UgiUiActivity extends Activity implements UgiUiUtil.UiDelegate {

	//---------------------------------------------------- parent callback methods/interfaces ---------------------------------------------------------------------------------------------------------

	public static interface StartActivityWithTransitionCompletion {
		/**
		 * Receives the object the started activity returned through setReturnData or
		 * goBackWithData, or null when none was stored or no result intent came back.
		 */
		void exec(Object resultData);
	}

	//--------------------------------------------------------------- static/private variables --------------------------------------------------------------------------------------------------------

	private static int uniqueIdCounter = 10000; // to generate ids to identify return values without conflict

	/**
	 * Return values keyed by the id string that setReturnData puts in the result intent's action;
	 * onActivityResult removes each entry when it delivers it.
	 */
	private static final Map<String, Object> goBackWithDataMap = new HashMap<String, Object>();
	/**
	 * Completions keyed by the request code as a string; each is removed when its result arrives,
	 * so it runs at most once.
	 */
	private static final Map<String, StartActivityWithTransitionCompletion> activityCompletionMap = new HashMap<String, StartActivityWithTransitionCompletion>();
	private static final Map<String, Object> startActivityObjectMap = new HashMap<String, Object>();

	//------------------------------------------------------------------- private variables -----------------------------------------------------------------------------------------------------------

	private Runnable finishCompletion;
	/**
	 * False by default, so the disconnected alert is never shown until a subclass enables it.
	 */
	private boolean displayDialogIfDisconnected;
	/**
	 * When true, the alert may show even if no inventory is active or the active one is paused.
	 */
	private boolean displayDialogIfDisconnectedEvenIfNotRunningInventory;
	/**
	 * Records whether this activity started the alert, so stopDisconnectedAlert is called once per
	 * start and not repeatedly.
	 */
	private boolean disconnectedStarted;
	/**
	 * Handle returned when the listener was added, kept so onPause can remove exactly that
	 * listener; null while paused.
	 */
	private Ugi.ConnectionStateListener objFromAddConnectionStateListener;
	private Object objFromAddInventoryStateListener;
	/**
	 * Caches the passed object, because getDataPassedIn removes it from the static map and a
	 * second lookup would find nothing.
	 */
	private Object dataPassedIn;
	private boolean resumed;
	/**
	 * Set by setReturnData so a later goBack without data keeps the earlier result instead of
	 * replacing it.
	 */
	private boolean resultSet;
	private int themeColor = Color.parseColor("#446bcd");
	private int textColorOnThemeColor = Color.WHITE;

	//-------------------------------------------------------------------------- public methods -------------------------------------------------------------------------------------------------------

	public boolean isActive() {
		// True from onResume until onPause.
		return resumed;
	}

	//-------------------------------------------------------------------- activity lifecycle overrides -----------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Rotation preferences come from the overridable hooks below, read only here.
		Ugi.getSingleton().activityOnCreate(this, ugiShouldHandleRotation(), ugiAllowRotationOnTablet());

		// Window features must be requested before content is set, so subclasses call
		// setContentView after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	public void onDestroy() {
		Ugi.getSingleton().activityOnDestroy(this);

		super.onDestroy();

		// Runs after super.onDestroy, which lets finishToRootOrSpecificActivity continue its chain
		// only once this activity is gone.
		if (finishCompletion != null) finishCompletion.run();
	}

	@Override
	public void onResume() {
		// Set before updateDisconnectedDialog at the end of this method, which would otherwise
		// take the stop branch.
		resumed = true;

		Ugi.getSingleton().activityOnResume(this);

		super.onResume();

		// Makes this activity the source of colors, context and dialog display for UgiUiUtil while
		// it is in front.
		UgiUiUtil.setUiDelegate(this);

		objFromAddConnectionStateListener = Ugi.getSingleton().addConnectionStateListener(new Ugi.ConnectionStateListener() {
			@Override
			public void connectionStateChanged(Ugi.ConnectionStates state) {
				UgiUiActivity.this.connectionStateChanged();
			}

		});

		// listen to inventory state changes, so the disconnected dialog is displayed or cleared as needed
		objFromAddInventoryStateListener = Ugi.getSingleton().addInventoryStateListener(new Runnable() {
			@Override
			public void run() {
				updateDisconnectedDialog();

				inventoryStateChanged();
			}
		});

		// Reapplies the current theme colors to all views each time the activity resumes.
		updateThemeColorsInChildren();

		updateDisconnectedDialog();
	}

	@Override
	public void onPause() {
		// Cleared first so the updateDisconnectedDialog call below stops any alert this activity
		// started.
		resumed = false;

		Ugi.getSingleton().activityOnPause(this);

		updateDisconnectedDialog(); // clears disconnected dialog if needed

		Ugi.getSingleton().removeConnectionStateListener(objFromAddConnectionStateListener);
		objFromAddConnectionStateListener = null;

		Ugi.getSingleton().removeInventoryStateListener(objFromAddInventoryStateListener);
		objFromAddInventoryStateListener = null;

		// Only clears the delegate if it is still this activity; another activity that resumed
		// earlier may already have set itself.
		if (UgiUiUtil.getUiDelegate() == this) UgiUiUtil.setUiDelegate(null);

		super.onPause();
	}

	//--------------------------------------------------------------------- UI page methods -----------------------------------------------------------------------------------------------------------

	public void connectionStateChanged() {
	}

	public boolean ugiShouldHandleRotation() {
		return true;
	}

	public boolean ugiAllowRotationOnTablet() {
		return true;
	}

	public String getStringWithDeviceName(int resourceId) {
		return UgiUiUtil.getStringWithDeviceName(getString(resourceId));
	}

	/**
	 * Replaces any earlier completion, so only the most recent one runs from onDestroy.
	 */
	public void finish(Runnable completion) {
		finishCompletion = completion;

		// completion is run from onDestroy
		super.finish();
	}

	/**
	 * Finishes activities one at a time, calling itself again from each onDestroy. It stops and
	 * runs the completion when there is no current activity, the current one is the task root, is
	 * not a UgiUiActivity, or is an instance of activityClass. A null class means unwinding to the
	 * root. Example: with stack A (root), B, C and a null class, C finishes, then B, then A is
	 * root and the completion runs, provided the singleton then reports A as current.
	 */
	public static void finishToRootOrSpecificActivity(final Class<?> activityClass, final Runnable completion) {
		Activity currentActivity = Ugi.getSingleton().getCurrentActivity();
		if (currentActivity == null || currentActivity.isTaskRoot() || !(currentActivity instanceof UgiUiActivity) || (activityClass != null && activityClass.isInstance(currentActivity))) completion.run();
		else {
			((UgiUiActivity) currentActivity).finish(new Runnable() {
				@Override
				public void run() {
					finishToRootOrSpecificActivity(activityClass, completion);
				}
			});
		}
	}

	/**
	 * Returns null if the layout has no view with this id.
	 */
	public UgiTitleView getTitleView() {
		return (UgiTitleView) findViewById(R.id.ugi_title_view);
	}

	public UgiFooterView getFooterView() {
		return (UgiFooterView) findViewById(R.id.ugi_footer_view);
	}

	/**
	 * Override point for both the system back key and the title bar back button; the default
	 * finishes with no new data.
	 */
	public void backButtonPressed() {
		goBack();
	}

	@Override
	public void onBackPressed() {
		// Sends the system back key through backButtonPressed, so overrides and the slide-out
		// animation apply instead of the default behavior.
		backButtonPressed(); // suppress fading out of activity
	}

	public void goBack() {
		goBackWithData(null);
	}

	public void setReturnData(Object data) {
		// Each call takes a fresh id. The result intent carries the id even when data is null, in
		// which case the lookup in onActivityResult finds nothing and the completion gets null.
		String identifierStr = "" + uniqueIdCounter++;

		if (data != null) goBackWithDataMap.put(identifierStr, data);
		setResult(Activity.RESULT_OK, new Intent(identifierStr));
		resultSet = true;
	}

	public void goBackWithData(Object data) {
		// Example: after setReturnData(x), goBack() passes null with resultSet true, so the call
		// is skipped and x is still returned; a non-null value always replaces it.
		if (!resultSet || data != null) setReturnData(data);

		finish();

		// previous activity slides in from the left, this one slides out to the right
		overridePendingTransition(R.anim.ugi_slide_enter_left, R.anim.ugi_slide_exit_right);
	}

	public void configureTitleViewNavigation() {
		configureTitleViewNavigation(getTitleView());
	}

	/**
	 * titleView must be non-null unless this activity is the task root.
	 */
	public void configureTitleViewNavigation(UgiTitleView titleView) {
		// The task root has no previous activity, so no back button completion is installed.
		if (!isTaskRoot()) {
			titleView.setBackButtonCompletion(new Runnable() {
				@Override
				public void run() {
					backButtonPressed();
				}
			});
		}
	}

	public void startActivityWithTransition(Class<?> cls) {
		startActivityWithTransition(cls, null, null);
	}

	public void startActivityWithTransition(Class<?> cls, Object data, StartActivityWithTransitionCompletion completion) {
		startActivityWithoutTransition(cls, data, completion);

		// new activity slides in from the right, this one slides out to the left
		overridePendingTransition(R.anim.ugi_slide_enter_right, R.anim.ugi_slide_exit_left);
	}

	public void startActivityWithoutTransition(Class<?> cls, Object data, StartActivityWithTransitionCompletion completion) {
		Intent intent;

		if (data != null) {
			String identifierStr = "" + uniqueIdCounter++;

			startActivityObjectMap.put(identifierStr, data);

			// Targets cls explicitly while still carrying the id in the URI, with no action set.
			intent = new Intent(null, Uri.parse("data://" + identifierStr), this, cls);
		}
		else {
			intent = new Intent(this, cls);
		}

		if (completion != null) {
			int requestCode = uniqueIdCounter++;

			activityCompletionMap.put("" + requestCode, completion);

			startActivityForResult(intent, requestCode);
		}
		else startActivity(intent);
	}

	//--------------------------------------------------------------- activity result override -----------------------------------------------------------------------------------------------------

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Removing the entry means a repeated or unknown request code falls through to super.
		StartActivityWithTransitionCompletion completion = activityCompletionMap.remove("" + requestCode);
		if (completion != null) {
			Object object = null;
			if (intent != null) {
				// The action holds the id written by setReturnData in the child activity.
				String identifierStr = intent.getAction();
				object = goBackWithDataMap.remove(identifierStr);
			}

			// Runs for any resultCode, including a cancelled result, with null when no object was
			// stored.
			completion.exec(object);
		}
		else super.onActivityResult(requestCode, resultCode, intent);
	}

	//------------------------------------------------------------------ UI override/helper methods -----------------------------------------------------------------------------------------------------

	public void inventoryStateChanged() {
	}

	public Object getDataPassedIn() {
		if (dataPassedIn == null) {
			Intent intent = getIntent();
			if (intent != null) {
				Uri uri = intent.getData();
				if (uri != null) {
					String scheme = uri.getScheme();
					if (scheme != null) {
						if (scheme.equals("data")) {
							String identifierStr = uri.getHost();
							dataPassedIn = startActivityObjectMap.remove(identifierStr);
						}
					}
				}
			}
		}

		return dataPassedIn;
	}

	public int getThemeColor() {
		return themeColor;
	}

	/**
	 * The new color is pushed to the current views right away, and again on every resume.
	 */
	public void setThemeColor(int themeColor) {
		this.themeColor = themeColor;
		updateThemeColorsInChildren();
	}

	private void updateThemeColorsInChildren() {
		updateThemeColorsInChildren(getWindow().getDecorView());
	}

	/**
	 * Passes both current colors so UgiUiUtil can restyle startView and its children.
	 */
	public void updateThemeColorsInChildren(View startView) {
		UgiUiUtil.updateThemeColorsInChildren(startView, getThemeColor(), getTextColorOnThemeColor());
	}

	public int getTextColorOnThemeColor() {
		return textColorOnThemeColor;
	}

	public void setTextColorOnThemeColor(int textColorOnThemeColor) {
		this.textColorOnThemeColor = textColorOnThemeColor;
		updateThemeColorsInChildren();
	}

	public boolean isDisplayDialogIfDisconnected() {
		return displayDialogIfDisconnected;
	}

	public void setDisplayDialogIfDisconnected(boolean displayDialogIfDisconnected) {
		this.displayDialogIfDisconnected = displayDialogIfDisconnected;
		updateDisconnectedDialog();
	}

	public boolean isDisplayDialogIfDisconnectedEvenIfNotRunningInventory() {
		return displayDialogIfDisconnectedEvenIfNotRunningInventory;
	}

	public void setDisplayDialogIfDisconnectedEvenIfNotRunningInventory(boolean displayDialogIfDisconnectedEvenIfNotRunningInventory) {
		this.displayDialogIfDisconnectedEvenIfNotRunningInventory = displayDialogIfDisconnectedEvenIfNotRunningInventory;
		updateDisconnectedDialog();
	}

	private void updateDisconnectedDialog() {
		UgiInventory inventory = Ugi.getSingleton().getActiveInventory();

		// Stops the alert when paused, when the alert is disabled, or when it is not forced and no
		// inventory is running. Example: enabled, not forced, active inventory not paused and
		// resumed, so the else branch starts the alert once.
		if (!resumed || !displayDialogIfDisconnected || (!displayDialogIfDisconnectedEvenIfNotRunningInventory && (inventory == null || inventory.isPaused()))) {
			if (disconnectedStarted) {
				UgiUiUtil.stopDisconnectedAlert();
				disconnectedStarted = false;
			}
		}
		else if (!disconnectedStarted) {
			// Cancelling the alert reaches subclasses through disconnectedDialogCancelled.
			UgiUiUtil.startDisconnectedAlert(this, new Runnable() {
				@Override
				public void run() {
					disconnectedDialogCancelled();
				}
			});

			disconnectedStarted = true;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Left and right keys are consumed only when Ugi reports this device type; all other keys
		// get default handling.
		if (Ugi.isPD67()) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				onPD67LeftButton();
				return true;
			}

			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				onPD67RightButton();
				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * The default only logs; subclasses override it to react to the button.
	 */
	public void onPD67LeftButton() {
		Ugi.log("onPD67LeftButton");
	}

	public void onPD67RightButton() {
		Ugi.log("onPD67RightButton");
	}

	@Override
	public int getUiThemeColor() {
		return themeColor;
	}

	@Override
	public int getUiTextColorOnThemeColor() {
		return textColorOnThemeColor;
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void showDialog(Dialog dialog) {
		// The dialog is shown immediately and is not tracked by this activity.
		dialog.show();
	}

	/**
	 * Hook run when the user cancels the disconnected alert started by updateDisconnectedDialog.
	 */
	public void disconnectedDialogCancelled() {
	}

}
