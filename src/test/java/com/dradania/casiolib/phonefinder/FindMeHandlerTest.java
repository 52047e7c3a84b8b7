/*
 * Checks that a watch's alert-level notification makes the phone play a looped sound and tell the
 * find-me listeners, and that the sound ends after a set time, when the watch sends level 0, or
 * when the link goes down. Each test connects a FakeWatch through WatchTestLink and drives it with
 * a notification followed by settle or advance. It then checks the last MediaPlayer Robolectric
 * created and the sequence of booleans the find-me listener received.
 */
package com.dradania.casiolib.phonefinder;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.WatchTestLink;
import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.watch.FakeWatch;
import com.dradania.casiolib.watch.ShadowWatchGatt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWatchGatt.class)
public class FindMeHandlerTest {

    private WatchTestLink mLink;
    private FakeWatch mWatch;
    private ConnectWatchClient mClient;
    private DataSource mDefaultSound;
    /**
     * The create listener records every MediaPlayer made during a test here, in creation order. A
     * fallback creates more than one player, so the assertions look at the last one.
     */
    private final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();
    /**
     * The states handed to the find-me listener, in order: true when finding starts and false when
     * it ends, so a full run reads [true, false].
     */
    private final List<Boolean> mHeard = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Registered before any watch connects, so no player the handler creates is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
        // An asset's data source is its place in the app's package.
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("find_me.wav")) {
            mDefaultSound = DataSource.toDataSource(afd);
        }
        // Robolectric's player schedules a looped sound's next lap twice per lap, so the sound is
        // declared longer than the longest find me.
        ShadowMediaPlayer.addMediaInfo(mDefaultSound, new ShadowMediaPlayer.MediaInfo(120_000, 0));
        mLink = new WatchTestLink();
        // Added before the watch connects, so the first state the handler reports is already
        // heard.
        CasioLib.getInstance().getFindMeHandler().addListener(mHeard::add);
        mWatch = new FakeWatch("00:11:22:33:44:01", "CASIO GBD-100");
        mClient = mLink.connect(mWatch);
    }

    @After
    public void tearDown() {
        mLink.close();
    }

    private void watchSetsAlertLevel(int level) {
        // The alert level travels as one byte: 0 ends find me, 1 finds for 30 s and 2 for 60 s, as
        // the tests below show. settle runs the posted GATT callbacks, so the handler has reacted
        // before the caller asserts.
        mWatch.sendNotification(BleConstants$GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE, BleConstants$GattUuid.CASIO_ALERT_LEVEL, new byte[]{(byte) level});
        mLink.settle();
    }

    private void assertDefaultSoundPlays(boolean plays) {
        ShadowMediaPlayer player = mPlayers.get(mPlayers.size() - 1);
        assertEquals(mDefaultSound, player.getDataSource());
        // For false the player must be in State.END, which Robolectric's player reaches only
        // through release(), so a player that is only stopped or paused fails this check.
        assertEquals(plays ? ShadowMediaPlayer.State.STARTED : ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void watchFindsThePhoneForThirtySeconds() {
        watchSetsAlertLevel(1);
        assertEquals(List.of(true), mHeard);
        assertDefaultSoundPlays(true);

        // At 29 s the sound still plays and one more second ends it, so the limit is exactly 30 s
        // after the notification.
        mLink.advance(Duration.ofSeconds(29));
        assertDefaultSoundPlays(true);
        mLink.advance(Duration.ofSeconds(1));

        assertDefaultSoundPlays(false);
        assertEquals(List.of(true, false), mHeard);
    }

    @Test
    public void highAlertLevelFindsThePhoneForSixtySeconds() {
        watchSetsAlertLevel(2);

        mLink.advance(Duration.ofSeconds(59));
        assertDefaultSoundPlays(true);
        mLink.advance(Duration.ofSeconds(1));

        assertDefaultSoundPlays(false);
        assertEquals(List.of(true, false), mHeard);
    }

    @Test
    public void watchEndsFindMeEarly() {
        watchSetsAlertLevel(1);
        mLink.advance(Duration.ofSeconds(10));

        // Level 0 ends find me at once. The 30 s advanced afterwards passes the original limit,
        // and the single false in mHeard shows that the expiry adds no second end.
        watchSetsAlertLevel(0);
        assertDefaultSoundPlays(false);
        mLink.advance(Duration.ofSeconds(30));

        assertEquals(List.of(true, false), mHeard);
    }

    @Test
    public void missingStoredSoundFallsBackToTheDefault() {
        // commit() writes synchronously, so the stored name is in place before the watch raises
        // the alert.
        RuntimeEnvironment.getApplication().getSharedPreferences("CasioLibPrefs", Context.MODE_PRIVATE).edit()
                .putString("phone_finder_sound_name", "missing.wav").commit();

        watchSetsAlertLevel(1);

        // Two players: the first, for the stored "missing.wav", has been released (END), and the
        // second plays the default asset.
        assertEquals(2, mPlayers.size());
        assertEquals(ShadowMediaPlayer.State.END, mPlayers.get(0).getState());
        assertDefaultSoundPlays(true);
        assertEquals(List.of(true), mHeard);
    }

    @Test
    public void disconnectEndsFindMe() {
        // a model with its own immediate alert service rather than the all-features access
        mWatch = new FakeWatch("00:11:22:33:44:02", "CASIO EQB-500");
        // mWatch and mClient now refer to the EQB-500, so watchSetsAlertLevel and the disconnect
        // below act on it rather than on the watch from setUp.
        mClient = mLink.connect(mWatch);
        watchSetsAlertLevel(1);

        mClient.disconnect();
        // settle delivers the disconnection callback, which is what stops the sound.
        mLink.settle();

        assertDefaultSoundPlays(false);
        assertEquals(List.of(true, false), mHeard);
    }
}
