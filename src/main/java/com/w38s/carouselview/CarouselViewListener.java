package com.w38s.carouselview;

import android.view.View;

/**
 * Fills in the view of one carousel item.
 */
public interface CarouselViewListener {
    void setViewForPosition(View view, int position);
}
