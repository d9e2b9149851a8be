/*
 * Plain data holder for one app row: label, icon, package name, checked flag, time and sortOrder.
 * BY_TIME puts unchecked entries before checked ones and sorts by sortOrder within each group.
 * BY_NAME orders by label and then by package name using the default locale's collator. The
 * natural order (compareTo) is ascending time.
 */
package com.norvaria.headlines.activity.plugin.notification.cache;

import android.graphics.drawable.Drawable;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Represents an installed application.
 */
public final class NotificationInfo implements Comparable{
    /**
     * The application name.
     */
    public String label;

    /**
     * The icon of the application.
     */
    public Drawable icon;

    /**
     * The name of the application package.
     */
    public String packageName;

    /**
     * Set by the protect list when the user ticks or clears the row.
     */
    public boolean checked;

    /**
     * Used to sort applications by time.
     */
    public static final Comparator<NotificationInfo> BY_TIME =
            new Comparator<NotificationInfo>() {
                // Checked entries sort after unchecked ones; within the same checked state a
                // higher sortOrder comes first. Both unchecked, a.sortOrder 5 and b.sortOrder 2: s
                // is 3 and the result is -1, so a comes first. a checked and b not gives 1
                // whatever the sortOrder.
                public int compare(NotificationInfo a, NotificationInfo b) {
                    long s = a.sortOrder - b.sortOrder;  // get the difference
                    int result = 0;
                    if (s > 0) {
                        result = -1; // If the source order is higher (numerically), the source is < destination
                    } else if (s < 0) {
                        result = 1;
                    }
                    if (a.checked) {
                        if (b.checked) {
                            return result;
                        } else {
                            return 1;
                        }
                    } else {
                        if (b.checked) {
                            return -1;
                        } else {
                            return result;
                        }
                    }
                }
            };

    /** Used to sort applications alphabetically. */
    public static final Comparator<NotificationInfo> BY_NAME =
            new Comparator<NotificationInfo>() {
                private final Collator collator = Collator.getInstance(Locale.getDefault());
                // A null label counts as an empty string. Package names decide only when the
                // labels are equal.
                public int compare(NotificationInfo a, NotificationInfo b) {
                    String al = (a.label == null) ? "" : a.label;
                    String bl = (b.label == null) ? "" : b.label;
                    if (!al.equals(bl)) {
                        return collator.compare(al, bl);
                    }

                    return collator.compare(a.packageName, b.packageName);
                }
            };

    public NotificationInfo() {}

    @Override
    public int compareTo(Object another) {
        NotificationInfo otherInfo = (NotificationInfo) another;
        return this.compareTime(otherInfo);
    }

    /**
     * compare by time
     */
    public int compareTime(NotificationInfo other) {
        // Compares explicitly instead of subtracting, so the long values never have to be narrowed
        // to an int.
        return (this.time > other.time ? 1 : (this.time == other.time ? 0 : -1));
    }

    public long time;

    public int sortOrder;
}
