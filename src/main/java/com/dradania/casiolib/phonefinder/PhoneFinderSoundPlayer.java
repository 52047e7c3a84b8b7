/*
 * Owns at most one MediaPlayer that loops an asset sound with alarm usage. playSound first tears
 * down any current player through reset, then builds and starts a new one, and keeps it in
 * mMediaPlayer only once start succeeded. Nothing else in the class stops the loop, so the caller
 * must call reset.
 */
package com.dradania.casiolib.phonefinder;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.io.IOException;

/**
 * Plays a find me sound from the app's assets, looped at full volume on the alarm stream, until
 * {@link #reset(Context)}.
 */
public class PhoneFinderSoundPlayer {

    private final AssetManager mAssetManager;
    /**
     * Null whenever no sound plays; non-null only for a player that reached start.
     */
    private MediaPlayer mMediaPlayer = null;

    public PhoneFinderSoundPlayer(Context context, AssetManager assetManager) {
        mAssetManager = assetManager;
    }

    /**
     * Starts the sound, replacing one that plays. The caller stops it with {@link #reset(Context)}
     * when the time is up.
     *
     * @param context    context
     * @param name       asset name of the sound
     * @param durationMs play time in milliseconds
     * @return false if the sound cannot be played
     */
    public boolean playSound(Context context, String name, int durationMs) {
        // Stopping the old player first keeps a single sound playing; if the new one then fails,
        // nothing plays at all.
        reset(context);
        Log.d(Log$Tag.OTHER, "PhoneFinderSoundPlayer playSound() name=" + name + ", duration=" + durationMs);
        MediaPlayer player = new MediaPlayer();
        // try-with-resources closes the descriptor when the block ends, after prepare and start or
        // after a failure.
        try (AssetFileDescriptor afd = mAssetManager.openFd(name)) {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(afd);
            player.setLooping(true);
            player.setVolume(1.0f, 1.0f);
            // prepare loads the asset synchronously, so the calling thread waits until the player
            // is ready.
            player.prepare();
            player.start();
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            Log.w(Log$Tag.OTHER, "PhoneFinderSoundPlayer playSound() cannot play. name=" + name, e);
            // The half-built player is released here because it never reaches mMediaPlayer, so
            // reset could not free it.
            player.release();
            return false;
        }
        mMediaPlayer = player;
        return true;
    }

    /**
     * Stops and releases the sound; nothing happens when none plays.
     */
    public void reset(Context context) {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
