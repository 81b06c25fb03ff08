package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for SpinKit's SpinKitView (not served): a loading view, an indeterminate ProgressBar.
 */
public class SpinKitView extends android.widget.ProgressBar {

    /**
     * Ignores SpinKit's style and color attributes, which SpinKit reads to pick its animated
     * sprite.
     */
    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
