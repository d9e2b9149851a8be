package com.norvaria.headlines.news.bean;

import java.util.List;

/**
 * The category answer of the news server: the country the list is for and its category codes,
 * e.g. {"country":"us","categories":["new","hot","sports"]}.
 */
public class NewsCategory {
    private String country;
    private List<String> categories;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public List<String> getCategories() {
        return categories;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }
}
