package com.norvaria.headlines.news.bean;

/**
 * One picture of a news item, e.g. {"url":"http://.../news/images/sports_1.png"}.
 */
public class Img {
    private String url;

    public Img() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
