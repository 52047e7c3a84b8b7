/*
 * Wraps one block whose first 16 bytes are a header. The header holds a 16-bit little-endian count
 * of valid payload bytes and a 4-byte little-endian link to the next block. GPS and activity
 * blocks place these fields at different offsets, so the constructor chooses the offsets once.
 * hasNextBlock and getNextBlockAddress expose the link. The static helpers join a list of parsers
 * into one array, either as whole blocks or as valid payloads only.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class WatchDataForQW3475LogReceiver$BlockDataParser {
   private static final int BLOCK_DATA_LENGTH = 4096;
   private static final int INDEX_DATA_SIZE_ON_ACT = 1;
   private static final int INDEX_DATA_SIZE_ON_GPS = 0;
   private static final int INDEX_NEXT_BLOCK_FIRST_ON_ACT = 6;
   private static final int INDEX_NEXT_BLOCK_FIRST_ON_GPS = 5;
   private final byte[] mData;
   private final int mIndexDataSize;
   private final int mIndexNextBlockFirst;

   /**
    * GPS blocks keep the size at bytes 0-1 and the link at 5-8; activity blocks keep them at 1-2
    * and 6-9.
    */
   public WatchDataForQW3475LogReceiver$BlockDataParser(byte[] data, boolean isGps) {
      this.mData = data;
      int dataSizeIndex;
      if(isGps) {
         dataSizeIndex = INDEX_DATA_SIZE_ON_GPS;
      } else {
         dataSizeIndex = INDEX_DATA_SIZE_ON_ACT;
      }

      this.mIndexDataSize = dataSizeIndex;
      byte nextBlockFirstIndex;
      if(isGps) {
         nextBlockFirstIndex = INDEX_NEXT_BLOCK_FIRST_ON_GPS;
      } else {
         nextBlockFirstIndex = INDEX_NEXT_BLOCK_FIRST_ON_ACT;
      }

      this.mIndexNextBlockFirst = nextBlockFirstIndex;
   }

   /**
    * Joins whole blocks, headers included, in list order and skips null arrays; an empty list
    * gives an empty array. Each step copies the whole accumulated array.
    */
   public static byte[] getAllConnectedData(List<WatchDataForQW3475LogReceiver$BlockDataParser> parsers) {
      byte[] allData = new byte[0];
      Iterator iterator = parsers.iterator();

      while(iterator.hasNext()) {
         WatchDataForQW3475LogReceiver$BlockDataParser parser = (WatchDataForQW3475LogReceiver$BlockDataParser)iterator.next();
         if(parser.mData != null) {
            int length = allData.length;
            allData = Arrays.copyOf(allData, parser.mData.length + length);
            System.arraycopy(parser.mData, 0, allData, length, parser.mData.length);
         }
      }

      return allData;
   }

   /**
    * Joins only each block's payload. getEnabledData returns an empty array rather than null, so
    * no null check is needed here.
    */
   public static byte[] getAllEnabledData(List<WatchDataForQW3475LogReceiver$BlockDataParser> parsers) {
      byte[] allData = new byte[0];

      for(Iterator iterator = parsers.iterator(); iterator.hasNext(); ) {
         WatchDataForQW3475LogReceiver$BlockDataParser parser = (WatchDataForQW3475LogReceiver$BlockDataParser)iterator.next();
         byte[] enabledData = parser.getEnabledData();
         allData = Arrays.copyOf(allData, allData.length + enabledData.length);
         System.arraycopy(enabledData, 0, allData, allData.length - enabledData.length, enabledData.length);
      }

      return allData;
   }

   /**
    * Builds the full joined array just to take its length.
    */
   public static int getAllEnabledDataSize(List<WatchDataForQW3475LogReceiver$BlockDataParser> parsers) {
      return getAllEnabledData(parsers).length;
   }

   /**
    * Returns an empty array unless the block has at least 16 bytes and both size bytes. For
    * example, size bytes 20 00 give 32, so bytes 16-47 are returned. If the block holds only 10
    * payload bytes, the count is clamped to 10 and a warning is logged.
    */
   public byte[] getEnabledData() {
      if(this.mData != null && this.mData.length > this.mIndexDataSize + 1 && this.mData.length >= 16) {
         int index = this.mIndexDataSize;
         int lowByte = this.mData[index] & 255;
         int highByte = this.mData[index + 1] & 255;
         int enabledDataSize = lowByte | highByte << 8;
         // The first 16 bytes of a block are its header
         int dataSize = this.mData.length - 16;
         int size = enabledDataSize;
         if(dataSize < enabledDataSize) {
            Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver BlockDataParser - getEnabledData() warning data len. enableDataSize=" + enabledDataSize + ", dataSize=" + dataSize);
            size = Math.max(0, dataSize);
         }

         return Arrays.copyOfRange(this.mData, 16, size + 16);
      } else {
         return new byte[0];
      }
   }

   /**
    * Returns 0 when there is no link. Otherwise it combines the four link bytes little-endian into
    * an int, so a top byte of 128 or more yields a negative value.
    */
   public int getNextBlockAddress() {
      if(!this.hasNextBlock()) {
         return 0;
      } else {
         int first = this.mData[this.mIndexNextBlockFirst];
         int index = this.mIndexNextBlockFirst;
         int second = this.mData[index + 1] & 255;
         int third = this.mData[index + 2] & 255;
         int fourth = this.mData[index + 3];
         return (fourth & 255) << 24 | first & 255 | second << 8 | third << 16;
      }
   }

   /**
    * Any 0xFF byte among the four link bytes means there is no next block. For example, link bytes
    * 00 10 FF 00 count as no link, as does a block too short to hold all four bytes.
    */
   public boolean hasNextBlock() {
      if(this.mData != null && this.mData.length > this.mIndexNextBlockFirst + 3 && this.mData[this.mIndexNextBlockFirst] != -1 && this.mData[this.mIndexNextBlockFirst + 1] != -1 && this.mData[this.mIndexNextBlockFirst + 2] != -1) {
         boolean hasNext;
         if(this.mData[this.mIndexNextBlockFirst + 3] != -1) {
            hasNext = true;
         } else {
            hasNext = false;
         }

         return hasNext;
      } else {
         return false;
      }
   }
}
