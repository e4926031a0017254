package com.nordalio.api;

import android.view.View;

/**
 * Called by UgiUiUtil.traverseSubviews for each view it visits. A non-null result stops the
 * traversal and is returned from it.
 */
public interface TraverseSubviewsCallback {
    /**
     * Return null to continue the traversal into further views.
     */
    View exec(View view);
}
