/*
 * One news category as the adapter holds it: a code that also picks the displayed name, an on/off
 * status, a row id, an order and a country code. localizeName turns known codes into string
 * resources of the current locale. equals treats two items with the same code as the same
 * category, which list lookups such as indexOf and remove(Object) depend on.
 */
package com.norvaria.headlines.activity.news;

import android.content.Context;

import com.norvaria.headlines.R;

public class NewsCategoryItem {
    private int id;
    private String code;
    private int status;
    private int order;
    private String countryCode;

    /**
     * Maps known category codes to localized names. Unknown codes, including null, are returned
     * unchanged.
     */
    public static String localizeName(Context context, String code) {
        // The comparisons put the literal first, so a null code passes through without a
        // NullPointerException. For example, "hot" becomes the popular string, while "world" comes
        // back as "world".
        String name = code;
        if ("new".equals(code)) {
            name = context.getString(R.string.latest);
        } else if ("hot".equals(code)) {
            name = context.getString(R.string.popular);
        } else if ("sports".equals(code)) {
            name = context.getString(R.string.sports);
        } else if ("tech".equals(code)) {
            name = context.getString(R.string.technology);
        } else if ("entertainment".equals(code)) {
            name = context.getString(R.string.entertainment);
        } else if ("finance".equals(code)) {
            name = context.getString(R.string.economy);
        }
        return name;
    }

    public String getCode() {
        return code;
    }

    /**
     * The row _id; NewsCategoryActivity matches the row by it when saving the order.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getStatus() {
        return status;
    }

    /**
     * No range check. The adapter writes only 0 or 1, but any other value stored here is kept as
     * it is.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Equality compares code only. The receiver's code must be non-null, or this throws
     * NullPointerException.
     */
    @Override
    public boolean equals(Object other) {
        // The identity check also lets an item with a null code equal itself.
        if (other == this) {
            return true;
        }
        if (other instanceof NewsCategoryItem) {
            NewsCategoryItem otherCategory = (NewsCategoryItem) other;
            // Status, id, order and country code are ignored. Two "sports" items with different
            // country codes are therefore equal.
            return (this.code.equals(otherCategory.code));
        }
        return false;
    }
}
