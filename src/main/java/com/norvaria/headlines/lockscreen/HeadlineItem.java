package com.norvaria.headlines.lockscreen;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class HeadlineItem {

    private String title;

    private String url;

    private String type;

    private Drawable icon;

    private String subtitle;

    private String keyword;

    private int sortOrder;

    private long timestamp;

    private int version = 0;

    private String label;
    
    private Bitmap bitmap;

    /**
     * Copy every field from another item to this one.
     *
     * @param o The HeadlineItem to copy from.
     */
    public void copyFrom(HeadlineItem o) {
        title = o.title;
        url = o.url;
        type = o.type;
        icon = o.icon;
        subtitle = o.subtitle;
        keyword = o.keyword;
        sortOrder = o.sortOrder;
        timestamp = o.timestamp;
        version = o.version;
        label = o.label;
        bitmap = o.bitmap;
    }


    public void setIcon(Drawable icon){
        this.icon=icon;
    }
    
    public void setBitmap(Bitmap b){
    	bitmap=b;
    }
    
    public void setTitle(String title){
        this.title=title;
    }
    
    public void setUrl(String url){
        this.url=url;
    }
    
    public void setType(String type){
        this.type=type;
    }
    public void setSubtitle(String subtitle){
        this.subtitle=subtitle;
    }
    
    public void setKeyword(String keyword){
        this.keyword=keyword;
    }
    public void setSortOrder(int order){
        sortOrder=order;
    }
    
    public void setTimestamp(long time){
        timestamp=time;
    }
    
    public void setVersion(int v){
        version=v;
    }
    
    
    public Drawable getIcon() {
        return icon;
    }
    
    public Bitmap getBitmap(){
    	return bitmap;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getKeyword() {
        return keyword;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getVersion() {
        return version;
    }

}
