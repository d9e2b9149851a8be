/*
 * Holds the names shared by the category provider and its callers: the provider authority, the
 * database file name and version, the table and column names, the URI-match codes and the content
 * URIs built from the authority.
 */
package com.norvaria.headlines.news.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class NewsCategoryContract {
    public static final String AUTHORITY = "com.norvaria.headlines.news.db.NewsCategory";

    static final String DATABASE_NAME = "news_category.db";
    /**
     * Raising this makes the open helper's onUpgrade drop and rebuild the table.
     */
    static final int DATABASE_VERSION = 3;

    interface TablesColumns {
        String CATEGORY_NAME = "category_name";

        String CATEGORY_STATUS = "category_status";

        String CATEGORY_ORDER = "category_order";

        String CATEGORY_COUNTRY_CODE = "category_country_code";

    }


    public static final class Categories implements TablesColumns, BaseColumns {
        static final int CATEGORIES_DIR = 1;
        static final int CATEGORIES_ITEM = 2;

        static final String TABLE = "news_category";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/categories");
        public static final Uri CONTENT_ID_URI = Uri.parse("content://" + AUTHORITY + "/categories/#");
        public static final Uri CONTENT_SUB_ID_URI = Uri.parse("content://" + AUTHORITY + "/categories/#/#");
    }
}
