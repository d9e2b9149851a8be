/*
 * Holds one headline entry for the lock screen: display text, the originating package, its icon or
 * bitmap, and identifiers and a time value. All state sits in private fields, set one at a time
 * through setters or all at once through copyFrom.
 */
package com.norvaria.headlines.lockscreen;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class HeadlineItem {

    private String title;

    private String text;

    private String packageName;

    private Drawable icon;

    private String uniqueId;

    private String notificationKey;

    private int notificationId;

    private long timestamp;

    /**
     * Starts at 0 unless setMessageType or copyFrom changes it.
     */
    private int messageType = 0;

    /**
     * Only copyFrom writes this field, and no getter reads it.
     */
    private String label;
    
    private Bitmap bitmap;

    /**
     * Copy every field from another item to this one.
     *
     * @param o The HeadlineItem to copy from.
     */
    public void copyFrom(HeadlineItem o) {
        // Every field is assigned, so this item ends up equal to o. The Drawable and Bitmap are
        // shared by reference, not duplicated, so changing one through either item shows in both.
        // A null o throws NullPointerException on this first read.
        title = o.title;
        text = o.text;
        packageName = o.packageName;
        icon = o.icon;
        uniqueId = o.uniqueId;
        notificationKey = o.notificationKey;
        notificationId = o.notificationId;
        timestamp = o.timestamp;
        messageType = o.messageType;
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
    
    public void setText(String text){
        this.text=text;
    }
    
    public void setPackageName(String packageName){
        this.packageName=packageName;
    }
    public void setUniqueId(String uniqueId){
        this.uniqueId=uniqueId;
    }
    
    public void setNotificationKey(String notificationKey){
        this.notificationKey=notificationKey;
    }
    public void setNotificationId(int id){
        notificationId=id;
    }
    
    public void setTimestamp(long time){
        timestamp=time;
    }
    
    /**
     * Any int is accepted; no range is checked here.
     */
    public void setMessageType(int type){
        messageType=type;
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

    public String getText() {
        return text;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getNotificationKey() {
        return notificationKey;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getMessageType() {
        return messageType;
    }

}
