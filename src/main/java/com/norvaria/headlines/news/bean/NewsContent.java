package com.norvaria.headlines.news.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The lists start empty but their setters accept null. has_more stays null until it is set.
 */
public class NewsContent {
    private List<Items_datum> items_data = new ArrayList<>();
    private List<Object> banners = new ArrayList<>();
    private Boolean has_more;

    public Boolean getHas_more() {
        return has_more;
    }

    public void setHas_more(Boolean has_more) {
        this.has_more = has_more;
    }

    public List<Items_datum> getItems_data() {
        return items_data;
    }

    public void setItems_data(List<Items_datum> items_data) {
        this.items_data = items_data;
    }

    public List<Object> getBanners() {
        return banners;
    }

    public void setBanners(List<Object> banners) {
        this.banners = banners;
    }
}
