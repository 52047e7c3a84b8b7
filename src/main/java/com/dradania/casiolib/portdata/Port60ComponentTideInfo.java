/*
 * Loads tide-station records from a comma-separated asset text file, one object per valid row, and
 * encodes a chosen record into a fixed 1008-byte block. The public load(Context) opens the asset,
 * passes line parsing to the private load(FileReader), and always returns a list, which is empty
 * when reading fails. getWriteData combines the stored fields with time-zone and DST values that
 * CityInfo derives from the record's latitude and longitude, so it needs a Context to load the DST
 * table. The two coefficient lists hold 60 Doubles each and are written in order after the fixed
 * header.
 */
package com.dradania.casiolib.portdata;

import android.content.Context;
import android.text.TextUtils;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Port60ComponentTideInfo {

    /**
     * Asset path read through FileReader.createFromAssets; the first line of this file is treated
     * as a header and skipped.
     */
    private static final String FILE_NAME = "Texts/port_60_component_tide.txt";

    private final int mListNo;
    private final int mId;
    private final String mPortName;
    private final double mLatitude;
    private final double mLongitude;
    private final double mZ0;
    private final String mGraphPattern;
    /**
     * Holds the 60 Double values parsed from zero-based columns 9 to 68; it is a raw List, so
     * callers must cast each element to Double, as getWriteData does.
     */
    private List mHcA;
    /**
     * Holds the 60 Double values parsed from zero-based columns 69 to 128, written after the mHcA
     * values in getWriteData.
     */
    private List mHcP;
    private final double mLongitudeApp;
    private final String mCountry;
    private final String mArea;

    private Port60ComponentTideInfo(final int listNo, final int id, final String portName, final double latitude, final double longitude, final double z0, final String graphPattern, final List hcA, final List hcP, final double longitudeApp, final String country, final String area) {
        mListNo = listNo;
        mId = id;
        mPortName = portName;
        mLatitude = latitude;
        mLongitude = longitude;
        mZ0 = z0;
        mGraphPattern = graphPattern;
        mHcA = hcA;
        mHcP = hcP;
        mLongitudeApp = longitudeApp;
        mCountry = country;
        mArea = area;
    }

    /**
     * Returns the parsed records, or an empty list if opening or reading the asset throws
     * IOException, which is only logged; once the reader has been created it is closed in every
     * case.
     */
    public static List load(final Context context) {
        FileReader fileReader = null;
        List result = null;
        try {
            fileReader = FileReader.createFromAssets(context, FILE_NAME);
            result = load(fileReader);
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (fileReader != null) {
                fileReader.close();
            }
        }
        return result != null ? result : Collections.emptyList();
    }

    /**
     * Skips the first line, then turns each later line into one record. A line with fewer than 132
     * fields, or with any field that fails number parsing, is logged and dropped on its own
     * without stopping the loop. Columns 6 and 7 are never read, and fields past index 131 are
     * ignored.
     */
    private static List load(final FileReader fileReader) throws IOException {
        boolean isFirst = true;
        List list = new ArrayList();
        while (true) {
            String aLine = fileReader.readLine();
            if (aLine == null) {
                break;
            }
            if (isFirst) {
                isFirst = false;
            } else {
                // The limit of -1 keeps trailing empty fields, so a row whose country or area
                // columns are empty still counts all 132 fields.
                String[] split = aLine.split(",", -1);
                // 9 leading columns, 60 plus 60 coefficient columns and 3 trailing columns give
                // the minimum of 132 fields.
                if (split.length < 9 + 60 + 60 + 3) {
                    Log.w(Log.Tag.OTHER,  "Unknown value:" + aLine);
                } else {
                    String listNo = split[0];
                    String id = split[1];
                    String portName = split[2];
                    String latitude = split[3];
                    String longitude = split[4];
                    String z0 = split[5];
                    String graphPattern = split[8];
                    int index = 9;
                    List hcaList = new ArrayList();
                    for (int i = 0; i < 59 + 1; ++i) {
                        hcaList.add(split[index + i]);
                    }
                    index += 59 + 1;
                    List hcpList = new ArrayList();
                    for (int i = 0; i < 59 + 1; ++i) {
                        hcpList.add(split[index + i]);
                    }
                    index += 59 + 1;
                    String longitudeApp = split[index++];
                    String country = split[index++];
                    String area = split[index++];

                    // All numeric fields are parsed before the record is built, so one bad number
                    // such as "abc" in any coefficient column discards the whole row rather than
                    // leaving a partial record.
                    try {
                        int intListNo = Integer.parseInt(listNo);
                        int intId = Integer.parseInt(id);
                        double doubleLatitude = Double.parseDouble(latitude);
                        double doubleLongitude = Double.parseDouble(longitude);
                        double doubleZ0 = Double.parseDouble(z0);
                        List doubleHcaList = new ArrayList();
                        for (String s : (List<String>) hcaList) {
                            doubleHcaList.add(Double.parseDouble(s));
                        }
                        List doubleHcpList = new ArrayList();
                        for (String s : (List<String>) hcpList) {
                            doubleHcpList.add(Double.parseDouble(s));
                        }
                        double doubleLongitudeApp = Double.parseDouble(longitudeApp);
                        list.add(new Port60ComponentTideInfo(intListNo, intId, portName, doubleLatitude, doubleLongitude, doubleZ0, graphPattern, doubleHcaList, doubleHcpList, doubleLongitudeApp, country, area));
                    } catch (NumberFormatException e) {
                        Log.w(Log.Tag.OTHER,  "Unknown value:" + aLine, e);
                    }
                }
            }
        }
        return list;
    }

    public String getArea() {
        return mArea;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getGraphPattern() {
        return mGraphPattern;
    }

    public int getId() {
        return mId;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public int getListNo() {
        return mListNo;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getLongitudeApp() {
        return mLongitudeApp;
    }

    public String getPortName() {
        return mPortName;
    }

    public List getValue_HcA() {
        return mHcA;
    }

    public List getValue_HcP() {
        return mHcP;
    }

    /**
     * Builds a 1008-byte block in this layout: list number at 0, name padded to 18 bytes at 1,
     * latitude at 19, longitude at 27, time-zone and DST bytes at 35 to 37, z0 at 38, graph
     * pattern at 46 and 47, then 60 mHcA doubles from 48 and 60 mHcP doubles from 528. All doubles
     * are written in little-endian order. The DST data is reloaded on every call.
     */
    public byte[] getWriteData(final Context context) {
        DstIdData dstIdData = DstIdData.load(context, CasioLibUtil.DeviceType.GPW_2000);
        CityInfo cityInfo = CityInfo.createCityInfoFromTzLib(null,mLatitude,mLongitude,dstIdData);
        byte[] writeData = new byte[1 + 18 + 8 + 8 + 1 + 1 + 1 + 8 + 2 + 8 * 120];
        // Only the low 8 bits of the list number are kept, so 300 would be written as 44.
        writeData[0] = (byte) mListNo;
        byte[] byteStation = CasioLibUtil.getBytes(mPortName, 18);
        System.arraycopy(byteStation, 0, writeData, 1, byteStation.length);
        System.arraycopy(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(mLatitude).array(), 0, writeData, 19, 8);
        System.arraycopy(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(mLongitude).array(), 0, writeData, 27, 8);

        // Each value is divided by 15 before the byte cast; for example 540 becomes 36 and -300
        // becomes -20.
        writeData[35] = (byte) (cityInfo.getTimeZone(null) / 15);
        writeData[36] = (byte) (cityInfo.getDstDiff(null) / 15);
        writeData[37] = (byte) cityInfo.getDstRule(null);
        System.arraycopy(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(mZ0).array(), 0, writeData, 38, 8);

        int graphPattern;
        if (TextUtils.isEmpty(mGraphPattern)) {
            graphPattern = 0;
        } else {
            graphPattern = Integer.parseInt(mGraphPattern.replace("A", "1").replace("B", "2").replace("C", "3").replace("D", "4").replace("E", "5").replace("F", "6").replace("G", "7").replace("H", "8").replace("I", "9"));
        }
        writeData[46] = (byte) (graphPattern & 0xFF);
        writeData[47] = (byte) ((graphPattern >> 8) & 0xFF);
        int index = 48;
        // If fewer than 60 values are stored, the rest are padded with 0.0 so the block length
        // never changes; entries past the 60th are not written.
        for (int i = 0; i < 59 + 1; ++i) {
            double value = 0;
            if (i < mHcA.size()) {
                value = (double) mHcA.get(i);
            }
            System.arraycopy(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array(), 0, writeData, index, 8);
            index += 8;
        }
        for (int i = 0; i < 59 + 1; ++i) {
            double value = 0;
            if (i < mHcP.size()) {
                value = (double) mHcP.get(i);
            }
            System.arraycopy(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array(), 0, writeData, index, 8);
            index += 8;
        }
        return writeData;
    }

    public double getZ0() {
        return mZ0;
    }

}
