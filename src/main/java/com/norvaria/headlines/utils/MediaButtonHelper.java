/*
 * One app-wide instance tracks the current song and sends media keys. register installs a receiver
 * that records artist and track from metadata broadcasts, getListenerPackages hands them out as a
 * two-item list, and dispatchMediaKey sends key presses through AudioManager. The artist and track
 * fields are shared between the receiver, which writes them, and the readers. They stay null until
 * register has run and a broadcast with a track has arrived. unregister should pair with register,
 * because a second register is skipped while metaReceiver is set.
 */
package com.norvaria.headlines.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The music controls of the lock screen: whether music plays, the track the players last
 * reported, and the media keys.
 */
public class MediaButtonHelper {

    /** the music players whose notifications report the track. */
    public static final List<String> musicPlayerPackages = Arrays.asList(
            "com.android.music", "com.google.android.music", "com.google.android.apps.youtube.music",
            "com.spotify.music", "com.sec.android.app.music", "com.miui.player", "com.htc.music",
            "com.sonyericsson.music", "com.netease.cloudmusic", "com.tencent.qqmusic", "com.kugou.android");

    /**
     * Created lazily by getInstance, then kept for the life of the process.
     */
    private static MediaButtonHelper instance;

    private Context context;

    private AudioManager audioManager;

    private String artist;

    private String track;

    private BroadcastReceiver metaReceiver;

    public static synchronized MediaButtonHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is stored, not the caller's, so the singleton holds no
            // activity or service; the context passed on later calls is ignored.
            instance = new MediaButtonHelper(context.getApplicationContext());
        }
        return instance;
    }

    private MediaButtonHelper(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean isMusicActive() {
        return audioManager.isMusicActive();
    }

    /**
     * starts listening to the track changes the players and the app's notification listener
     * broadcast.
     */
    public void register() {
        // This guard makes register idempotent, so a second call keeps the one receiver instead of
        // adding another.
        if (metaReceiver == null) {
            metaReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Play-state broadcasts without a track leave the last song in place. A
                    // broadcast with a track but no artist sets artist to null, which
                    // getListenerPackages turns into an empty string.
                    if (!TextUtils.isEmpty(intent.getStringExtra("track"))) {
                        artist = intent.getStringExtra("artist");
                        track = intent.getStringExtra("track");
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.android.music.metachanged");
            filter.addAction("com.android.music.playstatechanged");
            filter.addAction("com.norvaria.headlines.metachanged");
            // the players' track broadcast is sticky: the last one reported comes back at once
            Intent last = context.registerReceiver(metaReceiver, filter);
            if (last != null) {
                // Feeding the returned intent to onReceive fills artist and track at once, instead
                // of waiting for the next change.
                metaReceiver.onReceive(context, last);
            }
        }
    }

    public void unregister() {
        if (metaReceiver != null) {
            context.unregisterReceiver(metaReceiver);
            // Cleared so that a later register installs a fresh receiver; a second unregister does
            // nothing.
            metaReceiver = null;
        }
    }

    /**
     * the last reported track as artist (0) and title (1); empty before any report.
     */
    public List<String> getListenerPackages() {
        List<String> info = new ArrayList<String>();
        // The check is on track alone, so the list is either empty or has exactly two entries.
        if (track != null) {
            info.add(artist == null ? "" : artist);
            info.add(track);
        }
        return info;
    }

    /**
     * sends the key press and release to the player that has the media buttons.
     */
    public void dispatchMediaKey(int keyCode) {
        // Down and up share one timestamp and keyCode, so together they form one complete press.
        long now = SystemClock.uptimeMillis();
        audioManager.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
    }
}
