/*
 * Assembles a transfer from incoming chunks. Chunks are buffered until one unit of mOneDataSize
 * payload bytes plus a 2-byte CRC has arrived. The CRC is then checked, the payload bytes are
 * inverted, and the unit is appended to the current sector buffer. A completed sector is copied
 * into the fixed-size total buffer. In non-sector mode the sector spans the whole transfer and
 * commits itself once full; in sector mode onSectorEnd commits the sector and onRestartSector
 * discards a partial one. Progress is reported to the owning receiver after each unit.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.util.Arrays;

import jp.co.casio.crc.CalcCrcApi;

class WatchDataForQW3475LogReceiver$ReceiveData {
   private static final int DECODE_ONE_DATA_SIZE_256 = 256;
   private static final int DECODE_ONE_DATA_SIZE_512 = 512;
   final WatchDataForQW3475LogReceiver receiver;
   /**
    * Sized once to the expected total; mAllReceiveDataIndex counts the bytes committed to it so
    * far.
    */
   private final byte[] mAllReceiveData;
   private int mAllReceiveDataIndex;
   private final int mOneDataSize;
   /**
    * Holds a partly received unit between onReceive calls and is reset to null after each unit is
    * registered.
    */
   private byte[] mReceivingData;
   private final int mSectorSize;
   /**
    * Null means no sector is in progress, which is what isSectorEnd reports.
    */
   private byte[] mSectorData;
   private int mSectorDataIndex;
   private boolean mUseSector;

   private WatchDataForQW3475LogReceiver$ReceiveData(WatchDataForQW3475LogReceiver receiver, int allDataSize, int sectorSize, int oneDataSize, boolean useSector) {
      this.receiver = receiver;
      this.mSectorData = null;
      this.mReceivingData = null;
      this.mAllReceiveData = new byte[allDataSize];
      this.mAllReceiveDataIndex = 0;
      this.mSectorSize = sectorSize;
      this.mOneDataSize = oneDataSize;
      this.mUseSector = useSector;
   }

   /**
    * In non-sector mode the sector size equals the total size.
    */
   public WatchDataForQW3475LogReceiver$ReceiveData(WatchDataForQW3475LogReceiver receiver, int allDataSize, int oneDataSize) {
      this(receiver, allDataSize, allDataSize, oneDataSize, false);
   }

   public WatchDataForQW3475LogReceiver$ReceiveData(WatchDataForQW3475LogReceiver receiver, int allDataSize, int sectorSize, int oneDataSize) {
      this(receiver, allDataSize, sectorSize, oneDataSize, true);
   }

   /**
    * Allocates a sector when the first unit arrives. If a unit would overflow the sector, only the
    * bytes that fit are copied and the rest are dropped. Progress is reported as mTransDataLength
    * plus committed bytes plus sector bytes, against mTotalDataLength.
    */
   private void registerReceivingData(int dataLength) {
      if(this.mSectorData == null) {
         this.mSectorData = new byte[this.mSectorSize];
         this.mSectorDataIndex = 0;
      }

      int copyLength = dataLength;
      if(this.mSectorDataIndex + dataLength > this.mSectorData.length) {
         Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData over data length. sectorIndex=" + this.mSectorDataIndex + ", dataLength=" + dataLength);
         copyLength = this.mSectorData.length - this.mSectorDataIndex;
      }

      System.arraycopy(this.mReceivingData, 0, this.mSectorData, this.mSectorDataIndex, copyLength);
      this.mSectorDataIndex += copyLength;
      Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData inserted new sector data. index=" + this.mSectorDataIndex);
      this.receiver.notifyWatchDataTransmitProgress(this.receiver.mTransDataLength + this.mAllReceiveDataIndex + this.mSectorDataIndex, this.receiver.mTotalDataLength);
      // Only non-sector mode commits the sector here; sector mode waits for an explicit
      // onSectorEnd.
      if(!this.mUseSector && this.mSectorData.length <= this.mSectorDataIndex) {
         this.onSectorEnd();
      }

   }

   /**
    * Includes only committed bytes; a sector still in progress is left out.
    */
   public byte[] getAllData() {
      return Arrays.copyOf(this.mAllReceiveData, this.mAllReceiveDataIndex);
   }

   public boolean isReceivedAllData() {
      boolean result;
      if(this.mAllReceiveData.length <= this.mAllReceiveDataIndex) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public boolean isSectorEnd() {
      boolean result;
      if(this.mSectorData == null) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * Returns false only on a CRC mismatch, and in that case leaves the buffered bytes in place.
    * For example, with units of 256 bytes, chunks of 200 and 58 bytes give 198 after the first
    * call, so the method keeps waiting; after the second it has 258 - 2 = 256 and processes the
    * unit.
    */
   public boolean onReceive(byte[] data) {
      Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData onReceive() data length: " + data.length);
      if(this.mReceivingData == null) {
         this.mReceivingData = Arrays.copyOf(data, data.length);
      } else {
         int oldLength = this.mReceivingData.length;
         this.mReceivingData = Arrays.copyOf(this.mReceivingData, oldLength + data.length);
         System.arraycopy(data, 0, this.mReceivingData, oldLength, data.length);
      }

      // The last two bytes hold the CRC (low byte first)
      int dataLength = this.mReceivingData.length - 2;
      // If more than one unit arrives at once, all bytes before the last two are treated as one
      // oversized unit and a warning is logged.
      if(dataLength >= this.mOneDataSize) {
         if(dataLength > this.mOneDataSize) {
            Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData invalid data length: " + dataLength);
         }

         // In debug mode a zero CRC pair skips the check, but the payload is still inverted.
         if(this.receiver.mDebugMode && this.mReceivingData[dataLength] == 0 && this.mReceivingData[dataLength + 1] == 0) {
            Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData no check crc on debug mode.");
            int index = 0;

            // Payload bytes arrive bit-inverted
            while(index < dataLength) {
               this.mReceivingData[index] ^= -1;
               ++index;
            }
         } else {
            // The CRC is compared low byte first, at dataLength, then the high byte at dataLength
            // + 1.
            int crc = CalcCrcApi.crc(dataLength, this.mReceivingData);
            if((byte)(crc & 255) != this.mReceivingData[dataLength] || (byte)(crc >>> 8 & 255) != this.mReceivingData[dataLength + 1]) {
               Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData mismatch CRC. crc=" + crc + ", receive=" + CasioLibUtil.toHaxString(this.mReceivingData));
               return false;
            }

            for(int index = 0; index < dataLength; ++index) {
               this.mReceivingData[index] ^= -1;
            }
         }

         this.registerReceivingData(dataLength);
         this.mReceivingData = null;
      }

      return true;
   }

   /**
    * Discards the partial sector and any buffered unit; committed data is kept.
    */
   public void onRestartSector() {
      this.mSectorData = null;
      this.mSectorDataIndex = 0;
      this.mReceivingData = null;
   }

   /**
    * Returns false if no sector is in progress, or if the sector is partly filled and still would
    * not complete the transfer. Otherwise it copies the sector, limited to the room left. For
    * example, with a total of 10000, 8192 bytes committed and a 4096-byte sector holding 1808, the
    * total reaches exactly 10000, so the sector is accepted and min(4096, 1808) = 1808 bytes are
    * copied.
    */
   public boolean onSectorEnd() {
      if(this.mSectorData == null) {
         Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData onSectorEnd() sector data is null.");
         return false;
      } else if(this.mSectorData.length > this.mSectorDataIndex && this.mAllReceiveData.length > this.mAllReceiveDataIndex + this.mSectorDataIndex) {
         Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData invalid sector size. sectorData.Len=" + this.mSectorData.length + ", sectorDataIndex=" + this.mSectorDataIndex + ", allData.Len=" + this.mAllReceiveData.length + ", allDataIndex=" + this.mAllReceiveDataIndex);
         return false;
      } else {
         int copyLength = Math.min(this.mSectorData.length, this.mAllReceiveData.length - this.mAllReceiveDataIndex);
         System.arraycopy(this.mSectorData, 0, this.mAllReceiveData, this.mAllReceiveDataIndex, copyLength);
         this.mAllReceiveDataIndex += copyLength;
         this.mSectorData = null;
         this.mSectorDataIndex = 0;
         return true;
      }
   }
}
