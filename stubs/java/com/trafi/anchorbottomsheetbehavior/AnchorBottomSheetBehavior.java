package com.trafi.anchorbottomsheetbehavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the anchor bottom sheet library: a CoordinatorLayout behavior that places its sheet
 * at the bottom of the parent as expanded (3), collapsed (4, showing the peek height) or hidden
 * (5), without animation. Callbacks get the old and new state and the slide offset: -1 hidden,
 * 0 collapsed, 1 expanded.
 */
public class AnchorBottomSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    /**
     * Only three states exist in this stub; the library also has an anchored state and the
     * dragging and settling states.
     */
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;

    private final List<BottomSheetCallback> callbacks = new ArrayList<>();
    private int state = STATE_COLLAPSED;
    private int peekHeight;
    private boolean hideable;
    private boolean skipCollapsed;
    private V sheet;
    private int parentHeight;

    public AnchorBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> AnchorBottomSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams))
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof AnchorBottomSheetBehavior))
            throw new IllegalArgumentException("The view is not associated with AnchorBottomSheetBehavior");
        return (AnchorBottomSheetBehavior<V>) behavior;
    }

    /**
     * No touch handling is overridden here, so the sheet cannot be dragged, unlike the library,
     * where the user drags it between states.
     */
    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull V child, int layoutDirection) {
        parent.onLayoutChild(child, layoutDirection);
        sheet = child;
        parentHeight = parent.getHeight();
        child.offsetTopAndBottom(topFor(state) - child.getTop());
        return true;
    }

    private int topFor(int state) {
        if (state == STATE_EXPANDED)
            return Math.max(0, parentHeight - (sheet != null ? sheet.getHeight() : 0));
        if (state == STATE_HIDDEN)
            return parentHeight;
        return parentHeight - peekHeight;
    }

    private float slideOffset(int state) {
        return state == STATE_EXPANDED ? 1f : state == STATE_HIDDEN ? -1f : 0f;
    }

    /**
     * Each change fires onSlide once with the end offset, where the library calls it many times
     * while the sheet settles.
     */
    public void setState(int newState) {
        if (newState == STATE_HIDDEN && !hideable)
            return;
        if (newState == STATE_COLLAPSED && skipCollapsed)
            newState = hideable ? STATE_HIDDEN : STATE_EXPANDED;
        int oldState = state;
        state = newState;
        if (sheet != null) {
            sheet.offsetTopAndBottom(topFor(newState) - sheet.getTop());
            if (oldState != newState) {
                for (BottomSheetCallback callback : new ArrayList<>(callbacks)) {
                    callback.onStateChanged(sheet, oldState, newState);
                    callback.onSlide(sheet, slideOffset(newState));
                }
            }
        }
    }

    public int getState() {
        return state;
    }

    public void setPeekHeight(int peekHeight) {
        this.peekHeight = peekHeight;
        if (sheet != null && state == STATE_COLLAPSED)
            sheet.offsetTopAndBottom(topFor(state) - sheet.getTop());
    }

    public void setHideable(boolean hideable) {
        this.hideable = hideable;
    }

    public void setSkipCollapsed(boolean skipCollapsed) {
        this.skipCollapsed = skipCollapsed;
    }

    public void addBottomSheetCallback(BottomSheetCallback callback) {
        callbacks.add(callback);
    }

    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(@NonNull View bottomSheet, int oldState, int newState);

        public abstract void onSlide(@NonNull View bottomSheet, float slideOffset);
    }
}
