/*
 * Shows a horizontal strip of items in a RecyclerView, with a row of dots below that marks the
 * current item, and can snap, shrink off-centre items and advance on a timer. Most setters only
 * store a value; show() then rebuilds the spacing decoration, snap helper, adapter and dots from
 * those values. currentItem is the shared state: setCurrentItem, each auto-play step and the
 * idle-scroll listener write it, and the dots, padding and clamping read it. A layout listener
 * pads the list for CENTER, and a main-looper handler posts auto-play steps only while the view is
 * attached.
 */
package com.w38s.carouselview;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import app.joytronik.com.R;
import carousel.CarouselOffset;
import carousel.IndicatorAnimation;

/**
 * A horizontal carousel of `size` items, each inflated from the layout given by setResource and
 * filled in by the CarouselViewListener, with a dot indicator below. Configure it, then call show().
 */
public class CarouselView extends FrameLayout {

    /**
     * restartAutoPlay posts the full delay each time, so this is also the wait before the first
     * step and after each drag.
     */
    private static final long AUTO_PLAY_DELAY = 4000; // milliseconds

    private final RecyclerView recyclerView;
    private final LinearLayout indicator;
    private final LinearLayoutManager layoutManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Wraps around: with size 3 and currentItem 2, (2 + 1) % 3 gives 0, back to the first item.
     * The step then reposts itself, so it repeats until the handler's callbacks are removed.
     */
    private final Runnable autoPlayStep = new Runnable() {
        @Override
        public void run() {
            smoothScrollTo((currentItem + 1) % size);
            handler.postDelayed(this, AUTO_PLAY_DELAY);
        }
    };
    private CarouselViewListener listener;
    private CarouselOffset offset = CarouselOffset.CENTER;
    private IndicatorAnimation indicatorAnimation;
    private SnapHelper snapHelper;
    private RecyclerView.ItemDecoration spacingDecoration;
    private int size;
    private int resource;
    private int spacing;
    private int currentItem;
    private boolean snapping;
    private boolean autoPlay;
    private boolean scaleOnScroll;
    private boolean indicatorHidden;

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.carousel_view, this);
        recyclerView = findViewById(R.id.carouselRecyclerView);
        indicator = findViewById(R.id.carouselIndicator);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setClipToPadding(false);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int state) {
                // Dragging restarts the timer, so an automatic step does not land right after the
                // user's swipe.
                if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
                    restartAutoPlay();
                } else if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    // Once the list rests, the dots change only if a different item came to rest.
                    int position = findCurrentPosition();
                    if (position != RecyclerView.NO_POSITION && position != currentItem) {
                        currentItem = position;
                        updateIndicator();
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Runs on every scroll frame, so the scaling follows the finger.
                applyScale();
            }
        });
        // Once the items are measured, CENTER pads the list so that any item can rest centred
        recyclerView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> recyclerView.post(this::updatePadding));
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }

    public void setCarouselViewListener(CarouselViewListener listener) {
        this.listener = listener;
    }

    public void setIndicatorAnimationType(IndicatorAnimation type) {
        this.indicatorAnimation = type;
    }

    public void setCarouselOffset(CarouselOffset offset) {
        this.offset = offset;
    }

    /** @param spacing Space between items in pixels */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void enableSnapping(boolean snapping) {
        this.snapping = snapping;
    }

    public void setScaleOnScroll(boolean scaleOnScroll) {
        this.scaleOnScroll = scaleOnScroll;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        restartAutoPlay();
    }

    public void hideIndicator(boolean hide) {
        indicatorHidden = hide;
        // The dots stay hidden with fewer than two items, whatever hide says. show() calls this
        // again once size may have changed.
        indicator.setVisibility(hide || size < 2 ? GONE : VISIBLE);
    }

    /** Scrolls to the item (clamped to the items there are) and marks its dot. */
    public void setCurrentItem(int item) {
        // Example: with size 5, item 9 becomes 4 and -2 becomes 0. With size 0 the result is 0.
        currentItem = Math.max(0, Math.min(item, size - 1));
        // Jumps without animation and puts the item at the start after the padding, so under
        // CENTER padding it appears centred.
        layoutManager.scrollToPositionWithOffset(currentItem, 0);
        updateIndicator();
    }

    /** Builds (or rebuilds) the list and the indicator from the current settings. */
    public void show() {
        // Removing the old decoration first keeps repeated show() calls from stacking offsets.
        if (spacingDecoration != null) {
            recyclerView.removeItemDecoration(spacingDecoration);
            spacingDecoration = null;
        }
        if (spacing > 0) {
            spacingDecoration = new SpacingDecoration();
            recyclerView.addItemDecoration(spacingDecoration);
        }
        // SnapHelper.attachToRecyclerView throws if the RecyclerView already has a fling listener,
        // so the old helper is detached first.
        if (snapHelper != null) snapHelper.attachToRecyclerView(null);
        // PagerSnapHelper moves at most one item per fling. LinearSnapHelper lets a fling cross
        // several items before settling.
        snapHelper = !snapping ? null : offset == CarouselOffset.CENTER ? new PagerSnapHelper() : new LinearSnapHelper();
        if (snapHelper != null) {
            snapHelper.attachToRecyclerView(recyclerView);
        }
        // Clears the side padding. Under CENTER, updatePadding sets it again after the next
        // layout; for other offsets it stays zero.
        recyclerView.setPadding(0, recyclerView.getPaddingTop(), 0, recyclerView.getPaddingBottom());
        // Every item keeps its bound view, so the listener fills each view in once
        recyclerView.setItemViewCacheSize(size);
        recyclerView.setAdapter(new ItemAdapter());
        // Re-clamps because size may have shrunk since currentItem was set.
        currentItem = Math.max(0, Math.min(currentItem, size - 1));
        indicator.removeAllViews();
        // One plain View per item; updateIndicator gives each one its size, shape and colour.
        for (int i = 0; i < size; i++) {
            indicator.addView(new View(getContext()));
        }
        hideIndicator(indicatorHidden);
        updateIndicator();
        restartAutoPlay();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartAutoPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops stepping while detached. onAttachedToWindow posts the step again.
        handler.removeCallbacks(autoPlayStep);
        super.onDetachedFromWindow();
    }

    private void restartAutoPlay() {
        handler.removeCallbacks(autoPlayStep);
        // Settings made before the view is attached post nothing; onAttachedToWindow starts the
        // timer later.
        if (autoPlay && size > 1 && isAttachedToWindow()) {
            handler.postDelayed(autoPlayStep, AUTO_PLAY_DELAY);
        }
    }

    /** Scrolls the item to the start after the padding: centred when the offset is CENTER. */
    private void smoothScrollTo(int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            protected int getHorizontalSnapPreference() {
                // Aligns the target's start with the list's start after the padding. Under CENTER
                // that padding is (width - item width) / 2, which leaves the item centred.
                return SNAP_TO_START;
            }
        };
        scroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(scroller);
        // currentItem and the dots change when the scroll starts, not when it ends. The idle
        // listener then finds the same position and makes no second update.
        currentItem = position;
        updateIndicator();
    }

    /** The item resting at the centre (CENTER) or at the start (START) of the list. */
    private int findCurrentPosition() {
        OrientationHelper helper = OrientationHelper.createHorizontalHelper(layoutManager);
        boolean center = offset == CarouselOffset.CENTER;
        // Example: with width 1080 the anchor is 540. An item that starts at 240 and measures 600
        // with decorations has its centre at 540, so its distance is 0.
        int anchor = center ? recyclerView.getWidth() / 2 : helper.getStartAfterPadding();
        int best = RecyclerView.NO_POSITION;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            int start = helper.getDecoratedStart(child);
            int point = center ? start + helper.getDecoratedMeasurement(child) / 2 : start;
            // The strict < keeps the first child in layout order when two are equally close.
            if (Math.abs(point - anchor) < bestDistance) {
                bestDistance = Math.abs(point - anchor);
                best = layoutManager.getPosition(child);
            }
        }
        // NO_POSITION when there are no laid-out children.
        return best;
    }

    private void updatePadding() {
        if (offset != CarouselOffset.CENTER || recyclerView.getChildCount() == 0) return;
        // All items are taken to be as wide as the first laid-out child, decorations included.
        int itemWidth = OrientationHelper.createHorizontalHelper(layoutManager).getDecoratedMeasurement(recyclerView.getChildAt(0));
        // Example: width 1080 and item 600 give 240 on each side. An item wider than the list
        // gives 0 through the max.
        int padding = Math.max(0, (recyclerView.getWidth() - itemWidth) / 2);
        // The padding is set only when it changes. The layout this triggers calls back here, finds
        // it equal and stops. Scrolling back to currentItem keeps it in place after the shift.
        if (padding != recyclerView.getPaddingLeft()) {
            recyclerView.setPadding(padding, recyclerView.getPaddingTop(), padding, recyclerView.getPaddingBottom());
            layoutManager.scrollToPositionWithOffset(currentItem, 0);
        }
        // Rescales because the padding change moved the children.
        applyScale();
    }

    /** Shrinks the items by their distance from the centre, down to 80 % at a view's width. */
    private void applyScale() {
        // Skips before the first layout, when a zero width would make the ratio below meaningless.
        if (!scaleOnScroll || recyclerView.getWidth() == 0) return;
        float center = recyclerView.getWidth() / 2f;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            float distance = Math.abs(center - (child.getLeft() + child.getRight()) / 2f);
            // Example: width 1080 and a child centred at 810 give distance 270 and ratio 0.25, so
            // the scale is 0.95. At a distance of 1080 or more it stays at 0.8.
            float scale = 1f - 0.2f * Math.min(1f, distance / recyclerView.getWidth());
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }

    /** THIN_WORM: thin dots with the current one stretched; otherwise round dots. */
    private void updateIndicator() {
        float density = getResources().getDisplayMetrics().density;
        boolean worm = indicatorAnimation == IndicatorAnimation.THIN_WORM;
        for (int i = 0; i < indicator.getChildCount(); i++) {
            boolean selected = i == currentItem;
            // Sizes are in dp. At density 2, worm dots are 8 px high and the selected one is 32 px
            // wide; round dots are 16 × 16 px.
            int height = (int) ((worm ? 4 : 8) * density);
            int width = worm && selected ? (int) (16 * density) : height;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            params.leftMargin = params.rightMargin = (int) (3 * density);
            GradientDrawable dot = new GradientDrawable();
            // A radius of half the height makes the dots round, and the stretched worm dot a pill.
            dot.setCornerRadius(height / 2f);
            dot.setColor(ContextCompat.getColor(getContext(), selected ? R.color.colorPrimary : R.color.divider));
            indicator.getChildAt(i).setLayoutParams(params);
            indicator.getChildAt(i).setBackground(dot);
        }
    }

    private class SpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // Splits the spacing across both sides, with the odd pixel on the right. Spacing 7
            // gives 3 left and 4 right, so neighbours end up 7 apart.
            outRect.set(spacing / 2, 0, spacing - spacing / 2, 0);
        }
    }

    private class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every item uses the same layout. It is inflated without attaching because the
            // RecyclerView adds the view itself. ViewHolder is abstract, hence the empty anonymous
            // subclass.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(resource, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Without a listener, items stay as inflated.
            if (listener != null) listener.setViewForPosition(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            // Reads size on each call, so the count follows the field rather than a copy taken in
            // show().
            return size;
        }
    }
}
