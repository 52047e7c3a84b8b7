package com.dradania.casiolib.phonefinder;

/**
 * FindMe状態変化を受け取るリスナ
 */
public interface FindMeHandler$IFindMeStateListener {
    /**
     * FindMe状態変更を受け取ります。
     *
     * @param playing
     *              true : 開始 <br>
     *              false : 終了
     */
    void onChangedFindMeState(boolean playing);
}
