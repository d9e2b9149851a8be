package com.norvaria.headlines.news.bean;

import android.util.SparseArray;

import com.norvaria.headlines.lockscreen.hotword.HotWord;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a news page. content_id tells the kind: 1 an ad slot, 3 a hot-word slot, 5 an
 * article; layout tells how an article is drawn (1 and 2 a small image, 3 several images, other
 * values text only). loadAd, adPosition and hotWordInfo are filled on the phone, never by the
 * server.
 */
public class Items_datum {
    private int content_id;
    private int layout;
    private String title;
    private String desc;
    private String url;
    private String source;
    private Integer viewed;
    private String created_at;
    private List<Img> img = new ArrayList<>();
    private boolean loadAd;
    private int adPosition;
    private SparseArray<HotWord> hotWordInfo;

    public int getContent_id() {
        return content_id;
    }

    public void setContent_id(int content_id) {
        this.content_id = content_id;
    }

    public int getLayout() {
        return layout;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Integer getViewed() {
        return viewed;
    }

    public void setViewed(Integer viewed) {
        this.viewed = viewed;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public List<Img> getImg() {
        return img;
    }

    public void setImg(List<Img> img) {
        this.img = img;
    }

    public boolean isLoadAd() {
        return loadAd;
    }

    public void setLoadAd(boolean loadAd) {
        this.loadAd = loadAd;
    }

    public int getAdPosition() {
        return adPosition;
    }

    public void setAdPosition(int adPosition) {
        this.adPosition = adPosition;
    }

    public SparseArray<HotWord> getHotWordInfo() {
        return hotWordInfo;
    }

    public void setHotWordInfo(SparseArray<HotWord> hotWordInfo) {
        this.hotWordInfo = hotWordInfo;
    }
}
