/*
 * Holds one trending search word from the hot-word feed: its keyword and title, an optional image
 * and direct link, a type tag and display flags. HotWordManager fills it from JSON, and
 * HotWordCardView reads it to draw a grid cell and choose the target of a tap.
 */
package com.norvaria.headlines.lockscreen.hotword;

public class HotWord {
    private String title;
    private String url;
    private String keyword;
    private boolean isNew;
    private boolean isHot;
    private int    color;
    private String image;
    /**
     * Kept apart from image: HotWordManager sets it true exactly when the parsed image string is
     * non-empty.
     */
    private boolean hasImage;
    /**
     * HotWordCardView compares this with its sourceType to decide whether the direct url is opened
     * or a search is built from the title.
     */
    private String type;
    
    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setHot(boolean hot) {
        isHot = hot;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getType(){
	    return type;
	}
	
	public void setType(String type){
	    this.type=type;
	}

    public boolean hasImage() {
        return hasImage;
    }
}
