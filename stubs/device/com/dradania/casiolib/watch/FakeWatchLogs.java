// Adds to the watch stand-in (FakeWatch) the activity and GPS logs a logging watch holds and their
// transfer to the app, as the app's WatchDataForQW3475LogReceiver asks for them:
// - the watch's memory, in the layout the receiver's parsers read (all numbers little-endian): the
//   log group header (256 bytes at 4628480: per log an enable bit from byte 0 and an
//   "app has it" bit from byte 138, a cleared bit meaning set), per log i an activity header
//   (256 bytes at 4628736 + 256 i: byte 0 bit 1 clear = has GPS data, log size at 132, lap size at
//   140, start date and time at 149, first log block address at 163, first lap block address at
//   167) and a GPS header (512 bytes at 8192 + 512 i: log size at 260, entry count at 264, first
//   block address at 275), and the data in chained 4096-byte blocks (a 16-byte block header, then
//   up to 4080 bytes: activity blocks have the payload size at 1 and the next block address at 6,
//   GPS blocks at 0 and 5; 0xFF bytes = no next block);
// - the Convoy and Data Request SP characteristics (layouts of RemoteCasioWatchFeaturesService and
//   its ConvoyData): the start state request is answered "ready" and with the start of the
//   transaction the app asked for before (categories 28, 14); a connection parameter is echoed;
//   the current parameter request gets the MTU and a sector size of 4096 bytes; the log status
//   manager value marks the logs the app has in the group header; a read (Data Request SP command
//   0 with a category, address and size) is answered with its start, then the data as Convoy air
//   data (kind 5) packets of up to 512 bytes, each bit-inverted with the CRC of jp.co.casio.crc.
//   CalcCrcApi over the inverted bytes appended low byte first and sent in MTU-sized pieces; every
//   full sector ends with a sector end (command 7) and waits for the app's sector OK (7), a read
//   ending inside a sector ends with a confirmation (command 9); the app's restart (6) resends the
//   sector, its abort (3) and end (4) stop the read.
// Packets go out one every 10 ms on the main looper, so the app can answer between two; tests
// advance the clock (ShadowLooper.idleFor).
package com.dradania.casiolib.watch;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.common.BleConstants$GattUuid;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.co.casio.crc.CalcCrcApi;

public class FakeWatchLogs {

    private static final int GROUP_HEADER_ADDRESS = 4628480;
    private static final int ACT_HEADER_FIRST_ADDRESS = 4628736;
    private static final int GPS_HEADER_FIRST_ADDRESS = 8192;
    private static final int FIRST_BLOCK_ADDRESS = 0x100000;
    private static final int BLOCK_SIZE = 4096;
    private static final int BLOCK_HEADER_SIZE = 16;
    private static final int MTU = 247;
    private static final int SECTOR_SIZE = 4096;
    private static final int PACKET_SIZE = 512;
    private static final long PACKET_INTERVAL_MS = 10;

    /**
     * One log as the watch holds it.
     */
    public static final class ActivityLog {
        final int mIndex;
        public final byte[] mHeader;
        public final byte[] mLog;
        public final byte[] mLap;
        /**
         * Null without GPS data, as mGps.
         */
        public final byte[] mGpsHeader;
        public final byte[] mGps;

        ActivityLog(int index, byte[] header, byte[] log, byte[] lap, byte[] gpsHeader, byte[] gps) {
            mIndex = index;
            mHeader = header;
            mLog = log;
            mLap = lap;
            mGpsHeader = gpsHeader;
            mGps = gps;
        }
    }

    private final FakeWatch mWatch;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, byte[]> mMemory = new HashMap<>();
    private final byte[] mGroupHeader = new byte[256];
    private int mLogCount = 0;
    private int mNextBlockAddress = FIRST_BLOCK_ADDRESS;

    /**
     * Category of the transaction waiting for the start state request (28 or 14).
     */
    private byte mStartingCategory = 0;
    private byte mCategory = 0;
    private byte[] mData = null;
    private int mSectorStart = 0;

    private int mPacketsToBadCrc = 0;
    private int mInterruptCategory = -1;
    private int mReadsToInterrupt = 0;

    public FakeWatchLogs(FakeWatch watch) {
        mWatch = watch;
        Arrays.fill(mGroupHeader, (byte) 0xFF);
        mMemory.put(GROUP_HEADER_ADDRESS, mGroupHeader);
        watch.setWriteListener(this::onWrite);
    }

    /**
     * Adds a log to the watch's memory; logs are numbered in the order added, and each starts a day
     * after the one before.
     *
     * @param log activity log data
     * @param lap lap data
     * @param gps GPS log data, null for a log without GPS data
     */
    public ActivityLog addLog(byte[] log, byte[] lap, byte[] gps) {
        int index = mLogCount++;
        byte[] header = new byte[256];
        header[0] = (byte) (gps == null ? 2 : 0);
        setInt(header, 132, log.length);
        setInt(header, 140, lap.length);
        header[149] = (byte) 2024;
        header[150] = (byte) (2024 >> 8);
        header[151] = 1;
        header[152] = (byte) (index + 1);
        header[153] = 10;
        setInt(header, 163, putBlocks(log, false));
        setInt(header, 167, putBlocks(lap, false));
        mMemory.put(ACT_HEADER_FIRST_ADDRESS + index * 256, header);
        byte[] gpsHeader = null;
        if (gps != null) {
            gpsHeader = new byte[512];
            setInt(gpsHeader, 260, gps.length);
            // one entry a block
            setInt(gpsHeader, 264, (gps.length + BLOCK_SIZE - BLOCK_HEADER_SIZE - 1) / (BLOCK_SIZE - BLOCK_HEADER_SIZE));
            setInt(gpsHeader, 275, putBlocks(gps, true));
            mMemory.put(GPS_HEADER_FIRST_ADDRESS + index * 512, gpsHeader);
        }
        mGroupHeader[index / 8] &= (byte) ~(1 << (index % 8));
        return new ActivityLog(index, header, log, lap, gpsHeader, gps);
    }

    /**
     * @return whether the app has told the watch that it has the log
     */
    public boolean isReceivedByApp(ActivityLog log) {
        return (mGroupHeader[138 + log.mIndex / 8] & (1 << (log.mIndex % 8))) == 0;
    }

    /**
     * The packet-th data packet sent from now carries a wrong CRC (once).
     */
    public void sendBadCrcAt(int packet) {
        mPacketsToBadCrc = packet;
    }

    /**
     * On the read-th read of the category from now, the watch stops the transfer with a fail
     * reason instead of sending data.
     */
    public void interruptAtRead(int category, int read) {
        mInterruptCategory = category;
        mReadsToInterrupt = read;
    }

    // ---- the watch's side of the transfer, on the main looper

    private void onWrite(BleConstants$GattUuid characteristic, byte[] value) {
        if (value.length == 0) {
            return;
        }
        if (characteristic == BleConstants$GattUuid.CASIO_CONVOY) {
            onConvoy(value);
        } else if (characteristic == BleConstants$GattUuid.CASIO_DATA_REQUEST_SP && value.length >= 10) {
            onDataRequest(value[0], value[1], getInt(value, 2), getInt(value, 6));
        }
    }

    private void onConvoy(byte[] value) {
        switch (value[0]) {
            case 0:
                notify(BleConstants$GattUuid.CASIO_CONVOY, new byte[]{0, 0, 0});
                notify(BleConstants$GattUuid.CASIO_DATA_REQUEST_SP, RemoteCasioWatchFeaturesService.getDataRequestSPValue((byte) 0, mStartingCategory, 0, 0));
                break;
            case 4:
                notify(BleConstants$GattUuid.CASIO_CONVOY, value);
                break;
            case 6:
                byte[] parameter = {6, 0, 0, 0, 0, 0, 0};
                parameter[1] = (byte) MTU;
                parameter[2] = (byte) (MTU >> 8);
                setInt(parameter, 3, SECTOR_SIZE);
                notify(BleConstants$GattUuid.CASIO_CONVOY, parameter);
                break;
            case 7:
                System.arraycopy(value, 2, mGroupHeader, 138, Math.min(13, value.length - 2));
                notify(BleConstants$GattUuid.CASIO_CONVOY, value);
                break;
            default:
                break;
        }
    }

    private void onDataRequest(byte command, byte category, int address, int size) {
        switch (command) {
            case 0:
                if (category == 28 || category == 14) {
                    mStartingCategory = category;
                    return;
                }
                stop();
                if (category == mInterruptCategory && --mReadsToInterrupt == 0) {
                    notify(BleConstants$GattUuid.CASIO_CONVOY, new byte[]{3, 0});
                    return;
                }
                mCategory = category;
                mData = read(address, size);
                mSectorStart = 0;
                notify(BleConstants$GattUuid.CASIO_DATA_REQUEST_SP, RemoteCasioWatchFeaturesService.getDataRequestSPValue((byte) 0, category, address, size));
                sendSector();
                break;
            case 3:
            case 4:
                stop();
                mData = null;
                break;
            case 6:
                stop();
                notify(BleConstants$GattUuid.CASIO_DATA_REQUEST_SP, RemoteCasioWatchFeaturesService.getDataRequestSPValue((byte) 6, mCategory, 0, 0));
                sendSector();
                break;
            case 7:
                stop();
                mSectorStart += SECTOR_SIZE;
                if (mData != null && mSectorStart < mData.length) {
                    sendSector();
                }
                break;
            default:
                break;
        }
    }

    private void sendSector() {
        if (mData == null) {
            return;
        }
        int end = Math.min(mData.length, mSectorStart + SECTOR_SIZE);
        int packetSize = Math.min(PACKET_SIZE, mData.length);
        long time = SystemClock.uptimeMillis();
        for (int start = mSectorStart; start < end; start += packetSize) {
            final byte[] data = Arrays.copyOfRange(mData, start, Math.min(end, start + packetSize));
            time += PACKET_INTERVAL_MS;
            mHandler.postAtTime(() -> {
                byte[] packet = frame(data);
                // [kind 5, piece], within the MTU with the ATT header and the all-features class
                for (int i = 0; i < packet.length; i += MTU - 5) {
                    byte[] piece = new byte[1 + Math.min(MTU - 5, packet.length - i)];
                    piece[0] = 5;
                    System.arraycopy(packet, i, piece, 1, piece.length - 1);
                    notify(BleConstants$GattUuid.CASIO_CONVOY, piece);
                }
            }, this, time);
        }
        final byte endCommand = (byte) (end - mSectorStart == SECTOR_SIZE ? 7 : 9);
        mHandler.postAtTime(() -> notify(BleConstants$GattUuid.CASIO_DATA_REQUEST_SP,
                RemoteCasioWatchFeaturesService.getDataRequestSPValue(endCommand, mCategory, 0, 0)), this, time + PACKET_INTERVAL_MS);
    }

    /**
     * Bit-inverts the data and appends its CRC.
     */
    private byte[] frame(byte[] data) {
        byte[] packet = new byte[data.length + 2];
        for (int i = 0; i < data.length; i++) {
            packet[i] = (byte) ~data[i];
        }
        int crc = CalcCrcApi.crc(data.length, packet);
        if (mPacketsToBadCrc > 0 && --mPacketsToBadCrc == 0) {
            crc = ~crc;
        }
        packet[data.length] = (byte) crc;
        packet[data.length + 1] = (byte) (crc >> 8);
        return packet;
    }

    private void stop() {
        mHandler.removeCallbacksAndMessages(this);
    }

    private void notify(BleConstants$GattUuid characteristic, byte[] value) {
        if (mWatch.isConnected()) {
            mWatch.sendNotification(BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE, characteristic, value);
        }
    }

    private byte[] read(int address, int size) {
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) 0xFF);
        byte[] held = mMemory.get(address);
        if (held != null) {
            System.arraycopy(held, 0, data, 0, Math.min(size, held.length));
        }
        return data;
    }

    /**
     * Puts the data in chained blocks.
     *
     * @return address of the first block, 0 for no data
     */
    private int putBlocks(byte[] data, boolean gps) {
        int payloadSize = BLOCK_SIZE - BLOCK_HEADER_SIZE;
        int first = data.length == 0 ? 0 : mNextBlockAddress;
        for (int start = 0; start < data.length; start += payloadSize) {
            int length = Math.min(payloadSize, data.length - start);
            byte[] block = new byte[BLOCK_SIZE];
            Arrays.fill(block, (byte) 0xFF);
            int sizeIndex = gps ? 0 : 1;
            block[sizeIndex] = (byte) length;
            block[sizeIndex + 1] = (byte) (length >> 8);
            System.arraycopy(data, start, block, BLOCK_HEADER_SIZE, length);
            mMemory.put(mNextBlockAddress, block);
            mNextBlockAddress += BLOCK_SIZE;
            if (start + length < data.length) {
                setInt(block, gps ? 5 : 6, mNextBlockAddress);
            }
        }
        return first;
    }

    private static int getInt(byte[] value, int offset) {
        return (value[offset] & 0xff) | (value[offset + 1] & 0xff) << 8
                | (value[offset + 2] & 0xff) << 16 | (value[offset + 3] & 0xff) << 24;
    }

    private static void setInt(byte[] value, int offset, int number) {
        value[offset] = (byte) number;
        value[offset + 1] = (byte) (number >> 8);
        value[offset + 2] = (byte) (number >> 16);
        value[offset + 3] = (byte) (number >> 24);
    }
}
