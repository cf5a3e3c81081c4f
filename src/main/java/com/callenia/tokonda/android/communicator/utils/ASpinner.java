/*
 * Spinner for the main action menu with a close() method. It calls onDetachedFromWindow directly,
 * reusing the base class's detach cleanup to shut the dropdown while the view stays attached. The
 * two-argument constructor applies actionDropDownStyle as the default style.
 */
package com.callenia.tokonda.android.communicator.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.callenia.tokinfodroid.R;

/**
 * Custom spinner for main action menu that has own close method
 */
public class ASpinner extends IcsSpinner {

    public ASpinner(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.actionDropDownStyle);
    }
    
    public ASpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    
    public void close() {
        onDetachedFromWindow();
    }
}
