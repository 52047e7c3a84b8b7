/*
 * Parses one activity-log header, a byte array tagged with a bit value, by reading little-endian
 * fields at fixed offsets: a start date and time, two total sizes, two start addresses and a flag
 * bit in byte 0. Each getter first checks that the array is long enough for its field and falls
 * back to 0, null or false otherwise, so a null or short header never throws. The static
 * getHeaderAddress maps a header index to its address using the fixed header stride.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.gts.TimeCorrectInfo;

import java.util.Calendar;

class WatchDataForQW3475LogReceiver$ActLogHeaderParser {
   private static final int HEADER_FIRST_ADDRESS = 4628736;
   private static final int HEADER_LENGTH = 256;
   private final int mBit;
   private final byte[] mData;

   public WatchDataForQW3475LogReceiver$ActLogHeaderParser(int bit, byte[] data) {
      this.mBit = bit;
      this.mData = data;
   }

   /**
    * Headers lie back to back at a 256-byte stride from the first address, so index 2 gives
    * 2*256+4628736 = 4629248.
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

   /**
    * Combines bytes 167-170 little-endian into an int, so a top byte of 128 or more sets the sign
    * bit of the result.
    */
   public int getFirstLapDataAddress() {
      byte[] data = this.mData;
      int address = 0;
      if(data != null && data.length > 170) {
         address = data[167] & 255;
         int byte1 = data[168] & 255;
         int byte2 = data[169] & 255;
         address = (data[170] & 255) << 24 | address | byte1 << 8 | byte2 << 16;
      }

      return address;
   }

   /**
    * Same layout as the lap address, using bytes 163-166.
    */
   public int getFirstLogDataAddress() {
      byte[] data = this.mData;
      int address = 0;
      if(data != null && data.length > 166) {
         address = data[163] & 255;
         int byte1 = data[164] & 255;
         int byte2 = data[165] & 255;
         address = (data[166] & 255) << 24 | address | byte1 << 8 | byte2 << 16;
      }

      return address;
   }

   /**
    * The year is 16-bit little-endian at 149-150, then one byte each for month, day, hour, minute
    * and second. The month is stored 1-based, hence month - 1 for Calendar. The fields are set on
    * the calendar returned by getCommonCalendarUTC(0L).
    */
   public Calendar getStartCalendar() {
      byte[] data = this.mData;
      if(data != null && data.length > 155) {
         int year = data[149] & 255 | (data[150] & 255) << 8;
         int month = data[151] & 255;
         int day = data[152] & 255;
         int hour = data[153] & 255;
         int minute = data[154] & 255;
         int second = data[155] & 255;
         Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC(0L);
         calendar.set(year, month - 1, day, hour, minute, second);
         return calendar;
      } else {
         return null;
      }
   }

   /**
    * Bytes 140-143 little-endian, masked to an unsigned 32-bit long, so bytes 00 00 00 80 give
    * 2147483648 rather than a negative value.
    */
   public long getTotalLapDataSize() {
      byte[] data = this.mData;
      long size = 0L;
      if(data != null && data.length > 143) {
         int byte0 = data[140] & 255;
         int byte1 = data[141] & 255;
         int byte2 = data[142] & 255;
         size = ((long)(data[143] & 255) << 24 | byte0 | byte1 << 8 | byte2 << 16) & 4294967295L;
      }

      return size;
   }

   /**
    * Same unsigned 32-bit decoding as the lap size, using bytes 132-135.
    */
   public long getTotalLogDataSize() {
      byte[] data = this.mData;
      long size = 0L;
      if(data != null && data.length > 135) {
         long byte0 = data[132] & 255;
         long byte1 = data[133] & 255;
         long byte2 = data[134] & 255;
         size = 4294967295L & ((long)(data[135] & 255) << 24 | byte0 | byte1 << 8 | byte2 << 16);
      }

      return size;
   }

   /**
    * True only when the bit of value 2 in byte 0 is clear. Null or empty data gives false.
    */
   public boolean hasGpsData() {
      byte[] data = this.mData;
      boolean result;
      if(data != null && data.length > 0) {
         result = true;
      } else {
         result = false;
      }

      if(!result) {
         return false;
      } else {
         if((this.mData[0] & 2) == 0) {
            result = true;
         } else {
            result = false;
         }

         return result;
      }
   }

   /**
    * Compares the raw start-time bytes 149-155 of both headers. If either array is null or shorter
    * than 156 bytes, the result is false.
    */
   public boolean isEqualsStartCalendar(WatchDataForQW3475LogReceiver$ActLogHeaderParser parser) {
      if(this.mData != null && this.mData.length > 155) {
         byte[] otherData = parser.mData;
         boolean valid = false;
         if(otherData != null && parser.mData.length > 155) {
            valid = true;
         }

         if(!valid) {
            return false;
         } else {
            for(int index = 149; index <= 155; ++index) {
               if(this.mData[index] != parser.mData[index]) {
                  return false;
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }
}
