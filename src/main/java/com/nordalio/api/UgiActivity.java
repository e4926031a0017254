/*
 * Abstract activity base that forwards each lifecycle event to the Ugi singleton, passing the
 * subclass's rotation choices when the activity is created.
 */
package com.nordalio.api;

import android.app.Activity;
import android.os.Bundle;

@SuppressWarnings("UnusedDeclaration")
public abstract class UgiActivity extends Activity {

    public Ugi getUgi() {
        return Ugi.getSingleton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forwarded after super.onCreate, whereas destroy, resume and pause notify Ugi before
        // calling super.
        getUgi().activityOnCreate(this, ugiShouldHandleRotation(), ugiAllowRotationOnTablet());
    }

    @Override
    public void onDestroy() {
        getUgi().activityOnDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        getUgi().activityOnResume(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        getUgi().activityOnPause(this);
        super.onPause();
    }

    public abstract boolean ugiShouldHandleRotation();

    /**
     * Tablet rotation is off unless a subclass overrides this.
     */
    public boolean ugiAllowRotationOnTablet() {
        return false;
    }
}
