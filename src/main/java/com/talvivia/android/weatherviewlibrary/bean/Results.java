/*
 * Holds the channel level; the overlay checks it for null before it goes deeper.
 */
package com.talvivia.android.weatherviewlibrary.bean;

public class Results {
    private Channel channel;

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }
}
