package com.ralrorio.baseproject.app.media;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.HashMap;
import java.util.Map;

/** Plays sounds by path or URL, one player kept under each. */
public class CustomMediaPlayer {
    private static final Map<String, MediaPlayer> players = new HashMap<>();

    public static void playAudio(String what, boolean loop, Context context) {
        stopAudio(what);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(what);
            player.setLooping(loop);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            player.prepareAsync();
            players.put(what, player);
        } catch (Exception e) {
            e.printStackTrace();
            player.release();
        }
    }

    /** Stops and releases the player kept under what; a name that isn't playing changes nothing. */
    public static void stopAudio(String what) {
        MediaPlayer player = players.remove(what);
        if (player == null) return;
        if (player.isPlaying()) player.stop();
        player.release();
    }
}
