package com.norvaria.headlines.news;

import android.os.Build;
import android.util.SparseArray;
import android.view.View;

/**
 * Keeps detached page views keyed by the position they last showed, with one SparseArray per view
 * type, so an adapter can hand them back as convert views.
 */
public class ViewRecycleBin {

    /**
     * Views that are currently on screen. {@link #scrapActiveViews()} moves the remaining ones
     * into the scrap views.
     */
    private View[] activeViews = new View[0];

    /** Unsorted views that can be used by the adapter as a convert view. */
    private SparseArray<View>[] typedViews;

    /** Scrap views used when there is only a single view type. */
    private SparseArray<View> defaultViews;

    /** Types of views that are in {@link #activeViews}.  */
    private int[] activeViewTypes = new int[0];

    /** Total number of types of views in the list. */
    private int viewTypeCount;

    /**
     * Call this before any other method, since the heaps are null until then. Each call replaces
     * every heap, so views scrapped earlier are dropped.
     */
    public void setViewTypeCount(int viewTypeCount) {
        if (viewTypeCount < 1) {
            throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
        }

        @SuppressWarnings("unchecked")
        SparseArray<View>[] scrapViews = new SparseArray[viewTypeCount];
        for (int i=0; i<viewTypeCount; i++) {
            scrapViews[i] = new SparseArray<>();
        }

        this.viewTypeCount = viewTypeCount;
        // With a single type, defaultViews and typedViews[0] are the same heap, so trimming
        // typedViews also trims defaultViews.
        this.defaultViews = scrapViews[0];

        typedViews = scrapViews;
    }

    /**
     * Views with a negative type are never put into a heap.
     */
    protected boolean shouldRecycleViewType(int viewType) {
        return viewType >= 0;
    }

    /**
     * @return A temporary view toward a list item with <code>position</code>
     */
    View getScrapView(int position, int itemViewType) {
        // An out-of-range type yields null, so the caller inflates a fresh view.
        if (viewTypeCount == 1) {
            return retrieveFromScrap(defaultViews, position);
        } else if (itemViewType >= 0 && itemViewType < typedViews.length) {
            return retrieveFromScrap(typedViews[itemViewType], position);
        } else {
            return null;
        }
    }

    /**
     * Put view into ViewRecycleBin
     */
    void addScrapView(View scrap, int position, int viewTypeForRecycle) {
        // With several types, viewTypeForRecycle must lie in 0..viewTypeCount-1, because the array
        // index is not checked here.
        if (viewTypeCount == 1) {
            defaultViews.put(position, scrap);
        } else {  // multi view type
            typedViews[viewTypeForRecycle].put(position, scrap);
        }

        // setAccessibilityDelegate exists only from API 14, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            scrap.setAccessibilityDelegate(null);
        }
    }


    /**
     * Move all view remaining in <code>activeViews</code> to temporary stores.
     */
    void scrapActiveViews() {
        final View[] activeViews = this.activeViews;
        final int[] activeViewTypes = this.activeViewTypes;
        final boolean multipleViewTypeRequires = viewTypeCount > 1;
        final SparseArray<View> scrapViews = this.defaultViews;

        // Each view is keyed by its index in activeViews. The slot is cleared before the view is
        // stored, so a view is never both active and scrapped.
        for (int i = activeViews.length - 1; i >= 0; i--) {
            final View victim = activeViews[i];
            if (victim != null) {
                final int itemViewTypeForRecycle = activeViewTypes[i];
                activeViews[i] = null;
                activeViewTypes[i] = -1;

                if (shouldRecycleViewType(itemViewTypeForRecycle)) {

                    SparseArray<View> target;
                    if (multipleViewTypeRequires) {
                        target = typedViews[itemViewTypeForRecycle];
                    } else {
                        target = scrapViews;
                    }
                    target.put(i, victim);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        victim.setAccessibilityDelegate(null);
                    }
                }
            }
        }

        trimScrapViews();
    }

    private void trimScrapViews() {
        final int activeLength = activeViews.length;
        final int viewCount = this.viewTypeCount;
        final SparseArray<View>[] scrapViews = this.typedViews;

        // Keep at most as many scrap views of each type as there are active views,
        // dropping the surplus from the end of each heap.
        for (int i = 0; i < viewCount; ++i) {
            final SparseArray<View> typedScrapHeap = scrapViews[i];
            // For example, with 5 scrapped views of a type and 3 active views, extras is 2, and
            // the entries at indices 4 and 3 are removed. Those are the highest position keys,
            // because SparseArray keeps keys sorted.
            int extras = typedScrapHeap.size() - activeLength;
            if (extras <= 0) {
                continue;
            }
            for (int j = typedScrapHeap.size() - 1; extras > 0; extras--, j--) {
                typedScrapHeap.remove(typedScrapHeap.keyAt(j));
            }
        }
    }

    /**
     * @return A view found in a (possibly different) scrap heap.
     */
    static View retrieveFromScrap(SparseArray<View> scrapViews, int position) {
        // Prefers the view last used at the same position. Otherwise it takes the one with the
        // highest key. Returns null when the heap is empty.
        int size = scrapViews.size();
        if (size > 0) {
            // See if we still have a view for this position.
            for (int i = 0; i < size; i++) {
                int fromPosition = scrapViews.keyAt(i);
                View view = scrapViews.get(fromPosition);
                if (fromPosition == position) {
                    scrapViews.remove(fromPosition);
                    return view;
                }
            }

            int index = size - 1;
            View r = scrapViews.valueAt(index);
            scrapViews.remove(scrapViews.keyAt(index));
            return r;
        } else {
            return null;
        }
    }
}
