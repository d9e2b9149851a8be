package com.norvaria.headlines.activity.news;

import android.content.Context;

import com.norvaria.headlines.R;

public class NewsCategoryItem {
    private int order;
    private String code;
    private int status;
    private int count;
    private String sourceId;

    /**
     * Maps known category codes to localized names. Unknown codes, including null, are returned
     * unchanged.
     */
    public static String localizeName(Context context, String code) {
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
     * NewsCategoryActivity uses this value as the row _id when saving the order.
     */
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    /**
     * Equality compares code only. The receiver's code must be non-null, or this throws
     * NullPointerException.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof NewsCategoryItem) {
            NewsCategoryItem cNews = (NewsCategoryItem) other;
            return (this.code.equals(cNews.code));
        }
        return false;
    }
}
