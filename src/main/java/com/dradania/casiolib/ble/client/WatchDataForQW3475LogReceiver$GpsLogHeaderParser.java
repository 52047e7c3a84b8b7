/*
 * Reads a GPS-log header with the same approach as the activity header, using 512-byte records and
 * little-endian fields: first block address at 275-278, total count at 264-267 and total size at
 * 260-263. A null or short array gives 0.
 */
package com.dradania.casiolib.ble.client;

class WatchDataForQW3475LogReceiver$GpsLogHeaderParser {
   private static final int HEADER_FIRST_ADDRESS = 8192;
   private static final int HEADER_LENGTH = 512;
   private final int mBit;
   private final byte[] mData;

   public WatchDataForQW3475LogReceiver$GpsLogHeaderParser(int bit, byte[] data) {
      this.mBit = bit;
      this.mData = data;
   }

   /**
    * For example, index 3 gives 3*512+8192 = 9728.
    */
   public static int getHeaderAddress(int index) {
      return index * HEADER_LENGTH + HEADER_FIRST_ADDRESS;
   }

   public int getBit() {
      return this.mBit;
   }

   public byte[] getData() {
      return this.mData;
   }

   public int getFirstBlockAddress() {
      byte[] data = this.mData;
      int address = 0;
      if(data != null && data.length > 278) {
         address = data[275] & 255;
         int byte1 = data[276] & 255;
         int byte2 = data[277] & 255;
         address = (data[278] & 255) << 24 | address | byte1 << 8 | byte2 << 16;
      }

      return address;
   }

   public int getTotalLogDataCount() {
      byte[] data = this.mData;
      int count = 0;
      if(data != null && data.length > 267) {
         count = data[264] & 255;
         int byte1 = data[265] & 255;
         int byte2 = data[266] & 255;
         count = (data[267] & 255) << 24 | count | byte1 << 8 | byte2 << 16;
      }

      return count;
   }

   /**
    * The result is masked to an unsigned 32-bit long, so it is never negative.
    */
   public long getTotalLogDataSize() {
      byte[] data = this.mData;
      long size = 0L;
      if(data != null && data.length > 263) {
         long byte0 = data[260] & 255;
         long byte1 = data[261] & 255;
         long byte2 = data[262] & 255;
         size = 4294967295L & ((long)(data[263] & 255) << 24 | byte0 | byte1 << 8 | byte2 << 16);
      }

      return size;
   }
}
