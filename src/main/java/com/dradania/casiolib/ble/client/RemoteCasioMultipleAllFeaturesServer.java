/*
 * Batches several AllFeatures read or write requests into one payload and sends it through the
 * watch features service. When batching is not enabled, it replays each request one by one through
 * the per-class AllFeatures server instead. The choice depends on two values set by the service
 * listener: the MTU read from the watch condition and whether the CCC write succeeded;
 * isEnableMultiple combines them. Results come back through the same listener, are parsed with
 * createFromWriteValue and passed on entry by entry to notifyReadWriteResult. The constructor
 * registers the listener and close unregisters it.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * 複数のAllFeaturesの読み書き要求をまとめて行う<br>
 */
public class RemoteCasioMultipleAllFeaturesServer implements ICasioLibServer {

    /** 複数AllFeatures要求送信可と判断するMTU Size値 */
    private static final int ENABLE_MULTIPLE_MTU_SIZE = 185;

    /**
     * One request or result entry. A class of -1 (0xFF) marks an entry whose value carries its own
     * status and class bytes instead of request data, and the three getters branch on that.
     */
    static class ClassValueInfo {

        final byte mClass;
        final byte[] mValue;

        ClassValueInfo(byte aClass, byte[] value) {
            mClass = aClass;
            mValue = value;
        }

        /**
         * Example: class -1 with value {0x00, 0x12} yields 0x12; class -1 with a value shorter
         * than 2 bytes yields -1.
         */
        final byte getAllFeaturesClass() {
            if (mClass != -1) {
                return mClass;
            } else if (mValue != null && (2 <= mValue.length)) {
                return mValue[1];
            } else {
                return -1;
            }
        }

        /**
         * Unmarked entries always report 0. A marked entry reports its first value byte read
         * unsigned, so 0xFF gives 255 rather than -1. With no value at all it reports 6.
         */
        final int getStatus() {
            if (mClass != -1) {
                return 0;
            } else if (mValue != null && (1 <= mValue.length)) {
                return mValue[0] & 0xff;
            } else {
                return 6;
            }
        }

        /**
         * Marked entries return null because their value holds status and class, not payload data.
         */
        final byte[] getValue() {
            if (mClass != -1) {
                return mValue;
            } else {
                return null;
            }
        }
    }

    /**
     * MultipleAllFeatures要求パラメータクラス<br>
     */
    public static class MultipleRequestParameter {

        /**
         * Keeps insertion order, which is the order entries are encoded and later passed on.
         */
        private final List mClassValueInfoList = new ArrayList();

        /**
         * 受信した値を元に、MultipleRequestParameterを生成<br>
         */
        public static MultipleRequestParameter createFromWriteValue(byte[] writeValue) {
            // Parses the layout written by getWriteRequestValue; a null or empty input gives an
            // empty parameter. Example: {2, 2,0, 0x10,0xAA, 1,0, 0x20} gives class 0x10 with
            // {0xAA} and class 0x20 with an empty array.
            MultipleRequestParameter mrp = new MultipleRequestParameter();
            final String ERROR_MSG = "createFromWriteValue() invalid length.";

            if (writeValue == null || 1 > writeValue.length) {
                return mrp;
            }

            // The count is read unsigned, but the loop stops early when fewer than 3 bytes remain,
            // so the list can hold fewer entries than the count says.
            int requestNum = writeValue[0] & 0xff;
            byte[] nextValue = Arrays.copyOfRange(writeValue, 1, writeValue.length);

            for (int i = 0; i < requestNum; i++) {
                byte[] value = null;

                if (nextValue == null || 3 > nextValue.length) {
                    break;
                }

                // Little-endian 16-bit length that covers the class byte plus the data, hence the
                // minus one below.
                int valueLength = (nextValue[1] & 0xff) << 8 | (nextValue[0] & 0xff);
                byte aClass = nextValue[2];
                int dataLength = valueLength - 1;

                // A zero length or a length past the end of the buffer is rejected. The entry is
                // still added with a null value, and clearing nextValue makes the next iteration
                // break.
                if (dataLength < 0 || nextValue.length - 3 < dataLength) {
                    Log.w(Log$Tag.BLUETOOTH, "RemoteCasioMultipleAllFeaturesServer " + ERROR_MSG);
                    nextValue = null;
                } else {
                    value = new byte[dataLength];
                    System.arraycopy(nextValue, 3, value, 0, dataLength);
                    int dataOffset = 3 + dataLength; // SkipOffset
                    nextValue = Arrays.copyOfRange(nextValue, dataOffset, nextValue.length);
                }

                mrp.add(aClass, value);
            }

            return mrp;
        }

        public boolean isEmpty() {
            return mClassValueInfoList.isEmpty();
        }

        final List getClassValueInfoList() {
            return mClassValueInfoList;
        }

        /**
         * ReadRequestに指定されるValue値を取得する<br>
         * 0: 要求数 (Number of Value Data)
         * 以降、要求毎に
         * <class>
         * <value> ... Value (Valueが無い場合は 00 をDummyとして設定)
         */
        final byte[] getReadRequestValue() {
            // Layout: the count, then for each entry its class and its value bytes, or a single 0
            // byte when the value is null or empty. Only the low 8 bits of the entry count are
            // written.
            byte[] request = new byte[1];
            request[0] = (byte)(mClassValueInfoList.size() & 0xff); // Number of Value Data

            int index = 1;
            // index is advanced by the loop header as well as inside the body; the body leaves it
            // on the last written byte so the header step lands on the next class slot. Example:
            // (0x10,{1,2}) and (0x20,null) give {2, 0x10,1,2, 0x20,0}.
            for (Iterator i = mClassValueInfoList.iterator(); i.hasNext(); index++) {
                ClassValueInfo cvi = (ClassValueInfo)i.next();

                int dataLength = (cvi.mValue != null && 0 != cvi.mValue.length)
                                     ? 1 + cvi.mValue.length : 1 + 1; //Dummy


                request = Arrays.copyOf(request, request.length + dataLength);
                request[index++] = cvi.mClass; // Class

                if (cvi.mValue != null && 0 != cvi.mValue.length) {
                    System.arraycopy(cvi.mValue, 0, request, index, cvi.mValue.length);
                    // The minus one offsets the index++ in the loop header.
                    index = index + cvi.mValue.length - 1;
                } else {
                    request[index] = 0; //Dummy
                }
            }

            return request;
        }

        /**
         * WriteRequestに指定されるValue値を取得する<br>
         * 0: 要求数 (Number of request)
         * 以降、要求毎に
         * Length (2byte、<class>と<value>の合計)
         * <class>
         * <value>
         */
        final byte[] getWriteRequestValue() {
            byte[] request = new byte[1];
            request[0] = (byte)(mClassValueInfoList.size() & 0xff);

            int index = 1;
            for (Iterator iter = mClassValueInfoList.iterator(); iter.hasNext();) {
                ClassValueInfo cvi = (ClassValueInfo)iter.next();

                // The entry length counts the class byte, so a null value still encodes length 1
                // with no data bytes. Example: (0x10,{0xAA,0xBB}) gives {1, 3,0, 0x10,0xAA,0xBB}.
                int dataLength = (cvi.mValue == null) ? 0 : cvi.mValue.length;
                dataLength++; // [class]
                // Grows the array for each entry by the two length bytes plus the class and data;
                // the length is written little-endian below.
                request = Arrays.copyOf(request, request.length + 2 + dataLength);
                request[index++] = (byte)(dataLength & 0xff); // Value Length
                request[index++] = (byte)((dataLength >> 8) & 0xff);
                request[index++] = cvi.mClass; // Class

                if (cvi.mValue != null) {
                    System.arraycopy(cvi.mValue, 0, request, index, cvi.mValue.length);
                    index = index + cvi.mValue.length;
                }
            }

            return request;
        }

        /**
         * Valueなしの要求を指定する<br>
         */
        public MultipleRequestParameter add(byte aClass) {
            return add(aClass, (byte[])null);
        }

        /**
         * Value 1byteの値を要求する指定を行う<br>
         */
        public MultipleRequestParameter add(byte aClass, byte value) {
            return add(aClass, new byte[]{value});
        }

        /**
         * Value複数Byte値を要求する指定を行う<br>
         */
        public MultipleRequestParameter add(byte aClass, byte[] value) {
            // Returns this so calls can be chained. Repeated classes are kept as separate entries.
            mClassValueInfoList.add(new ClassValueInfo(aClass, value));
            return this;
        }
    }

    private final ConnectWatchClient mConnectWatchClient;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

    /** 複数AllFeatures要求MTU Size */
    volatile int mMtuSize = -1;

    /** 複数AllFeatures要求において複数リクエストが可能かの判定 */
    volatile boolean mCCCDEnabled = false;

    /**
     * コンストラクタ<br>
     */
    public RemoteCasioMultipleAllFeaturesServer(ConnectWatchClient connectWatchClient) {

        mConnectWatchClient = connectWatchClient;
        mWatchFeaturesService = connectWatchClient.getCasioWatchFeaturesService();

        // Without the service no listener is registered, so nothing here ever updates the MTU or
        // CCC state. The listener field is already set at this point because instance field
        // initializers run before the constructor body, even though it is declared below.
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
        }
    }

    /**
     * WatchFeaturesServiceからの通知を受けるリスナー<br>
     */
    private RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener = new RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase() {

        // A notification here carries results for several classes in the createFromWriteValue
        // layout and is handled as read results.
        @Override
        public void onChangedMultipleAllFeatures(byte[] value) {
            Log.d(Log$Tag.BLUETOOTH, "onChangedMultipleAllFeatures() value=" + CasioLibUtil.toHaxString(value));
            notifyReadResult(value);
        }

        @Override
        public void onReadWatchCondition(int status, byte[] value) {
            // Only a successful read updates the MTU. A failed read keeps the previous value,
            // which starts at -1.
            if (0 == status) {
                int mtuSize = RemoteCasioWatchFeaturesService.getWatchConditionMtuSize(value);
                Log.d(Log$Tag.BLUETOOTH, "RemoteCasioMultipleAllFeaturesServer - onReadWatchCondition() MTU size=" + mtuSize);
                mMtuSize = mtuSize;
            }
        }

        @Override
        public void onWriteMultipleAllFeatures(int status, byte[] value) {
            notifyWriteResult(status, value);
        }

        @Override
        public void onWriteMultipleAllFeaturesCcc(int status) {
            // Each CCC write result overwrites the flag, so a later failure turns batching off
            // again.
            mCCCDEnabled = (0 == status) ? true : false;
            if (mCCCDEnabled){
                Log.d(Log$Tag.BLUETOOTH, "RemoteCasioMultipleAllFeaturesServer - onWriteMultipleAllFeaturesCcc() success");
            } else {
                Log.w(Log$Tag.BLUETOOTH, "RemoteCasioMultipleAllFeaturesServer - onWriteMultipleAllFeaturesCcc() failed. status=" + status);
            }
        }

        @Override
        public void onWriteMultipleReadRequestForAllFeatures(int status) {
            // Only failures are logged; nothing is passed on to the AllFeatures server from this
            // callback.
            if (0 != status) {
                Log.w(Log$Tag.BLUETOOTH, "RemoteCasioMultipleAllFeaturesServer - onWriteReadRequestForAllFeatures() status=" + status);
            }
        }
    };

    /**
     * 読み出し結果をnotifyReadWriteResult()で通知する<br>
     */
    final void notifyReadResult(byte[] requestValue) {
        // Does nothing when the client has no AllFeatures server.
        RemoteCasioAllFeaturesServer caf = mConnectWatchClient.getCasioAllFeaturesServer();
        if (caf == null) {
            return;
        }

        MultipleRequestParameter mrp = MultipleRequestParameter.createFromWriteValue(requestValue);

        for (Iterator iter = mrp.getClassValueInfoList().iterator(); iter.hasNext();) {
            ClassValueInfo cvi = (ClassValueInfo)iter.next();
            // Each entry's class, status and value come from ClassValueInfo, so entries with class
            // 0xFF report the status and class carried in their data. The final false marks a read
            // result.
            caf.notifyReadWriteResult(cvi.getAllFeaturesClass(), cvi.getStatus(), cvi.getValue(), false);
        }
    }

    final void notifyWriteResult(int status, byte[] requestValue) {
        RemoteCasioAllFeaturesServer caf = mConnectWatchClient.getCasioAllFeaturesServer();
        if (caf == null) {
            return;
        }

        MultipleRequestParameter mrp = MultipleRequestParameter.createFromWriteValue(requestValue);

        for (Iterator iter = mrp.getClassValueInfoList().iterator(); iter.hasNext();) {
            ClassValueInfo cvi = (ClassValueInfo)iter.next();
            // Every entry gets the status of the whole write callback rather than a status of its
            // own. The final true marks a write result.
            caf.notifyReadWriteResult(cvi.getAllFeaturesClass(), status, cvi.getValue(), true);
        }
    }

    @Override
    public void close() {

        // Undoes the registration made in the constructor, so no further service callbacks reach
        // this object.
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        }
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient$ConnectType aConnectType,
                                        int statusCode) {
        // 現時点では何も無し
    }

    /**
     * Client→Peripheral write_requestの要求を行う<br>
     */
    public void writeRequest(MultipleRequestParameter mrp) {
        // In the batched path the whole encoded list goes out in one write. In the fallback, one
        // request is sent per entry in list order, and all are dropped silently when the client
        // has no AllFeatures server.
        boolean enabled = isEnableMultiple();

        if (enabled) {
            mWatchFeaturesService.writeMultipleAllFeatures(mrp.getWriteRequestValue());
        } else {

            RemoteCasioAllFeaturesServer caf = mConnectWatchClient.getCasioAllFeaturesServer();
            if (caf == null) {
                return;
            }

            for (Iterator iter = mrp.getClassValueInfoList().iterator(); iter.hasNext(); ) {
                ClassValueInfo cvi = (ClassValueInfo) iter.next();
                caf.writeRequest(cvi.getAllFeaturesClass(), cvi.getValue());
            }
        }
    }

    /**
     * Client→Peripheral read_requestの要求を行う<br>
     */
    public void readRequest(MultipleRequestParameter mrp) {
        // Same choice as writeRequest, but the batched payload uses the read layout, with dummy
        // zero bytes for empty values, and goes through writeMultipleReadRequestForAllFeatures.
        boolean enabled = isEnableMultiple();

        if (enabled) {
            mWatchFeaturesService.writeMultipleReadRequestForAllFeatures(mrp.getReadRequestValue());
        } else {

            RemoteCasioAllFeaturesServer caf = mConnectWatchClient.getCasioAllFeaturesServer();
            if (caf == null) {
                return;
            }

            for (Iterator iter = mrp.getClassValueInfoList().iterator(); iter.hasNext(); ) {
                ClassValueInfo cvi = (ClassValueInfo) iter.next();
                caf.readRequest(cvi.getAllFeaturesClass(), cvi.getValue());
            }
        }
    }

    public boolean isEnableMultiple() {
        // Example: an MTU of 185 with CCC enabled gives true. An MTU of 184, or the initial -1
        // before the watch condition is read, gives false.
        boolean isSupportedMtuSize = (mMtuSize >= ENABLE_MULTIPLE_MTU_SIZE) ? true : false;

        return mCCCDEnabled && isSupportedMtuSize;
    }
}
