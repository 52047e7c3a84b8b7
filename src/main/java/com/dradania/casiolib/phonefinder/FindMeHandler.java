/*
 * Plays a Find Me sound for 30 or 60 seconds and tells registered listeners when it starts and
 * stops, doing the work on this Handler's thread. Each message's what value carries the command:
 * zero or less hides, and a positive value starts playback for that many milliseconds. showFindMe
 * queues a start message plus a delayed hide for the same duration, while hideFindMe swaps any
 * pending hide for an immediate one. The playing flag is set and cleared only inside
 * handleMessage, so isPlaying reflects messages already handled.
 */
package com.dradania.casiolib.phonefinder;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * FindMe機能を扱うハンドラクラスです。
 */
public class FindMeHandler extends Handler {

    /** FindMeを完了させるメッセージ */
    private static final int MSG_HIDE_FIND_ME = 0;

    /** FindMeを短い時間だけ（30秒）表示させるメッセージ */
    private static final int MSG_SHOW_FIND_ME_30SEC = 30 * 1000;

    /** FindMeを長い時間だけ（1分）表示させるメッセージ */
    private static final int MSG_SHOW_FIND_ME_60SEC = 60 * 1000;

    private final Context mContext;
    private final String mDefaultSoundFileName;
    /**
     * Holds FindMeHandler$IFindMeStateListener instances; duplicates are allowed, and each copy is
     * notified.
     */
    private final List mListeners;
    private boolean mFindMePlaying = false;
    private final PhoneFinderSoundPlayer mSoundPlayer;

    /**
     * コンストラクタ
     *
     * @param context
     *              REQUIRED. ApplicationContext
     * @param defaultFindMeSound
     *              REQUIRED. デフォルトのFindMeの音源
     */
    public FindMeHandler(final Context context,
            final String defaultFindMeSound) {
        mContext = context;
        mDefaultSoundFileName = defaultFindMeSound;
        mListeners = new ArrayList();
        mSoundPlayer = new PhoneFinderSoundPlayer(context, context.getAssets());
    }

    /**
     * The sound is reset even when not playing, but listeners hear false only on a real change
     * from playing to stopped.
     */
    private void hideFindMeInternal() {
        stopPhoneFinderSound();
        if (mFindMePlaying) {
            mFindMePlaying = false;
            notifyOnChangedFindMeState(false);
        }
    }

    private void notifyOnChangedFindMeState(final boolean playing) {
        Log.d(Log$Tag.OTHER, "notifyOnChangedFindMeState() playing=" + playing);
        // Iterates over a copy so a listener may add or remove listeners during its callback
        // without disturbing this loop.
        for (final FindMeHandler$IFindMeStateListener listener : new ArrayList<FindMeHandler$IFindMeStateListener>(
                mListeners)) {
            listener.onChangedFindMeState(playing);
        }
    }

    private void playPhoneFinderSound(final int milliseconds) {
        // A saved sound name wins; if none is saved, or playing the chosen one fails, the default
        // file is tried.
        String defaultSound = CasioLibPrefs.getPhoneFinderSoundName(mContext);
        if (defaultSound == null) {
            defaultSound = mDefaultSoundFileName;
        }
        if (!mSoundPlayer.playSound(mContext, defaultSound, milliseconds)) {
            mSoundPlayer.playSound(mContext, mDefaultSoundFileName,
                    milliseconds);
        }
    }

    private void showFindMeInternal(final int milliSeconds) {
        playPhoneFinderSound(milliSeconds);
        mFindMePlaying = true;
        notifyOnChangedFindMeState(true);
    }

    private void stopPhoneFinderSound() {
        mSoundPlayer.reset(mContext);
    }

    /**
     * FindMe状態変化通知を受け取るリスナを追加します。
     *
     * @param listener
     *              REQUIRED. 通知を受け取るリスナ
     */
    public void addListener(final FindMeHandler$IFindMeStateListener listener) {
        mListeners.add(listener);
    }

    /**
     * 既定の音源ファイル名を取得します。
     *
     * @return 音源ファイル名
     */
    public String getDefaultSoundFileName() {
        return mDefaultSoundFileName;
    }

    @Override
    public void handleMessage(final Message msg) {
        // Zero (the hide message) and negative values stop playback; any positive value is treated
        // as a duration in milliseconds.
        if (msg.what <= 0) {
            hideFindMeInternal();
        } else {
            showFindMeInternal(msg.what);
        }
    }

    /**
     * FindMeを完了させます。
     */
    public void hideFindMe() {
        // Drops the pending delayed hide queued by showFindMe, so only this immediate one runs.
        removeMessages(MSG_HIDE_FIND_ME);
        sendEmptyMessage(MSG_HIDE_FIND_ME);
    }

    /**
     * 再生中ですか。
     *
     * @return true : 再生中<br>
     *         false : 再生していない
     */
    public boolean isPlaying() {
        return mFindMePlaying;
    }

    /**
     * FindMe状態変化通知を受け取るリスナを削除します。
     *
     * @param listener
     *              REQUIRED. 通知を受け取るリスナ
     */
    public void removeListener(final FindMeHandler$IFindMeStateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * FindMeを開始させます。
     *
     * @param isLong
     *              trueの場合は60秒、falseの場合は30秒再生します
     */
    public void showFindMe(final boolean isLong) {
        // Ignores the request while playing, so the running timeout is not extended.
        if (isPlaying()) {
            return;
        }
        final int durationMs = isLong ? MSG_SHOW_FIND_ME_60SEC
                : MSG_SHOW_FIND_ME_30SEC;
        // For example, isLong true sends what=60000 now and a hide 60000 ms later.
        sendEmptyMessage(durationMs);
        sendEmptyMessageDelayed(MSG_HIDE_FIND_ME, durationMs);
    }
}
