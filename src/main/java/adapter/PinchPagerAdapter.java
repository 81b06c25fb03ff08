/*
 * Adds nothing to PageAdapter: the given views are paged the same way, keyed by identity.
 */
package adapter;

import android.view.View;

import java.util.List;

/**
 * Pages the photo viewer's zoomable image views.
 */
public class PinchPagerAdapter extends PageAdapter {

    public PinchPagerAdapter(List<View> views) {
        super(views);
    }
}
