/*
 * Reads a comma-separated asset of per-port tide data into read-only objects, and encodes one port
 * as a fixed 162-byte little-endian record. The public load opens the asset and hands the reader
 * to the private load, which skips the header line, rejoins quoted fields split at commas, and
 * drops rows that are too short or hold unparsable numbers. The constructor only stores the parsed
 * values. getWriteData later joins them with time-zone and DST values derived from the port's
 * coordinates.
 */
package com.dradania.casiolib.portdata;

import android.content.Context;
import android.text.TextUtils;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Port4ComponentTideInfo
{
    /**
     * Asset path, opened through FileReader.createFromAssets each time load(Context) runs; nothing
     * is cached between calls.
     */
    private static final String FILE_NAME = "Texts/port_4_component_tide.txt";
    private final String mArea;
    private final String mCountry;
    /**
     * The twelve month fields and their twelve _b partners are NaN when their column was empty,
     * and getWriteData writes 0 for NaN.
     */
    private final double mValue_Apr;
    private final double mValue_Apr_b;
    private final double mValue_Aug;
    private final double mValue_Aug_b;
    private final double mValue_Dec;
    private final double mValue_Dec_b;
    /**
     * mValue_F4 and mValue_F6 hold the doubles from columns 18 and 20, while the lowercase
     * mValue_f4 and mValue_f6 hold the ints from columns 17 and 19; only the case of the letter
     * tells them apart.
     */
    private final double mValue_F4;
    private final double mValue_F6;
    private final double mValue_Feb;
    private final double mValue_Feb_b;
    private final double mValue_Jan;
    private final double mValue_Jan_2_b;
    private final double mValue_July;
    private final double mValue_July_b;
    private final double mValue_June;
    private final double mValue_June_b;
    private final double mValue_Mar;
    private final double mValue_Mar_b;
    private final double mValue_May;
    private final double mValue_May_b;
    private final double mValue_Nov;
    private final double mValue_Nov_b;
    private final double mValue_Oct;
    private final double mValue_Oct_b;
    private final double mValue_Sep;
    private final double mValue_Sep_b;
    private final int mValue_f4;
    private final int mValue_f6;
    /**
     * Each g field is an int and each h field a double, so a g column holding a decimal such as
     * 12.5 fails Integer.parseInt and drops the row.
     */
    private final int mValue_k1g;
    private final double mValue_k1h;
    private final int mValue_m2g;
    private final double mValue_m2h;
    private final int mValue_o1g;
    private final double mValue_o1h;
    private final int mValue_s2g;
    private final double mValue_s2h;
    private final int mId;
    private final int mListNo;
    private final double mLatitude;
    private final double mLongitude;
    private final String mPortName;
    /**
     * Written later as a rounded hundredth in two bytes, so 1.23 becomes 123.
     */
    private final double mZ0;
    /**
     * Kept as the raw text from column 8; it is converted to a number only when getWriteData runs.
     */
    private final String mGraphPattern;

    /**
     * Stores each argument as given, with no checks, so NaN months and null strings pass through
     * unchanged. Argument order follows the column order that the parser reads.
     */
    private Port4ComponentTideInfo(int listNo, int id, String portName, double latitude, double longitude, double z0, String graphPattern, 
            int valueM2g, double valueM2h, int valueS2g, double valueS2h,
            int valueK1g, double valueK1h, int valueO1g, double valueO1h,
            int valueF4, double valueF4h, int valueF6, double valueF6h,
            double valueJan, double valueFeb, double valueMar, 
            double valueApr, double valueMay, double valueJun, double valueJul, 
            double valueAug, double valueSep, double valueOct, double valueNov, double valueDec,
            double valueFeb_b, double valueMar_b, double valueApr_b, double valueMay_b, double valueJun_b, double valueJul_b, 
            double valueAug_b, double valueSep_b, double valueOct_b, double valueNov_b, double valueDec_b,
            double valueJan_2_b, String country, String area)
    {
        super();
        mListNo = listNo;
        mId = id;
        mPortName = portName;
        mLatitude = latitude;
        mLongitude = longitude;
        mZ0 = z0;
        mGraphPattern = graphPattern;
        
        mValue_m2g = valueM2g;
        mValue_m2h = valueM2h;
        mValue_s2g = valueS2g;
        mValue_s2h = valueS2h;
        mValue_k1g = valueK1g;
        mValue_k1h = valueK1h;
        mValue_o1g = valueO1g;
        mValue_o1h = valueO1h;
        mValue_f4 = valueF4;
        mValue_F4 = valueF4h;
        mValue_f6 = valueF6;
        mValue_F6 = valueF6h;
        
        mValue_Jan = valueJan;
        mValue_Feb = valueFeb;
        mValue_Mar = valueMar;
        mValue_Apr = valueApr;
        mValue_May = valueMay;
        mValue_June = valueJun;
        mValue_July = valueJul;
        mValue_Aug = valueAug;
        mValue_Sep = valueSep;
        mValue_Oct = valueOct;
        mValue_Nov = valueNov;
        mValue_Dec = valueDec;
        
        mValue_Feb_b = valueFeb_b;
        mValue_Mar_b = valueMar_b;
        mValue_Apr_b = valueApr_b;
        mValue_May_b = valueMay_b;
        mValue_June_b = valueJun_b;
        mValue_July_b = valueJul_b;
        mValue_Aug_b = valueAug_b;
        mValue_Sep_b = valueSep_b;
        mValue_Oct_b = valueOct_b;
        mValue_Nov_b = valueNov_b;
        mValue_Dec_b = valueDec_b;
        mValue_Jan_2_b = valueJan_2_b;
        
        mCountry = country;
        mArea = area;
    }
    
    /**
     * Never returns null: a missing asset or a read failure is logged and yields an empty list.
     */
    public static List<Port4ComponentTideInfo> load(Context context)
    {
        FileReader reader = null;
        List<Port4ComponentTideInfo> list = null;
        
        try
        {
            reader = FileReader.createFromAssets(context, FILE_NAME);
            // If the parser throws part way through, list is never assigned, so the rows already
            // parsed are discarded rather than returned.
            list = load(reader);
        }
        catch (IOException e)
        {
            Log.w(Tag.OTHER, "catch:", e);
        }
        finally
        {
            if(reader != null)
            {
                // Runs on success and on failure alike. The null check covers createFromAssets
                // throwing before reader was assigned.
                reader.close();
            }
        }
        
        // Collections.emptyList is immutable, so callers must not add to the result on the failure
        // path.
        return list != null ? list : Collections.<Port4ComponentTideInfo>emptyList();
    }

    /**
     * Each line is parsed on its own. A bad row is logged and skipped, and parsing goes on with
     * the next line. Only IOException from readLine leaves this method.
     */
    private static List<Port4ComponentTideInfo> load(FileReader reader) throws IOException
    {
        List<Port4ComponentTideInfo> list = new ArrayList<>();
        String temp;
        // The first line is skipped whatever its content. A file with only that line yields an
        // empty list.
        boolean bTop = true;
        
        while((temp = reader.readLine()) != null)
        {
            if (bTop)
            {
                bTop = false;
                continue;
            }

            // The -1 limit keeps trailing empty strings, so "a,,b," gives four pieces and a row
            // whose last columns are blank still counts to 47.
            String[] field = temp.split(",", -1);
            // Rejoin quoted fields that were split at embedded commas
            for(int i = 0; i < field.length; i++)
            {
                // A quoted piece with no piece ending in a quote is left as it is, quote
                // included. A piece that both starts and ends with a quote is one whole value.
                if(field[i] != null && field[i].startsWith("\""))
                {
                    // Looks from i onward for the first piece ending in a quote, so a closing
                    // quote several pieces later still joins them all.
                    for(int j = i; j < field.length; j++)
                    {
                        // The length test stops a lone quote piece from closing itself. When j
                        // equals i, the piece is a quoted value with no embedded comma, such as
                        // "abc".
                        if(field[j] != null && field[j].endsWith("\"") && (j > i || field[j].length() > 1))
                        {
                            // Both quotes are stripped before merging. When i equals j they act on
                            // the same string in turn, so "abc" becomes abc.
                            field[i] = field[i].substring(1);
                            field[j] = field[j].substring(0, field[j].length() - 1);
                            // Runs j - i times, and each pass folds in the piece after i. For the
                            // pieces "Port A and B", field[i] becomes Port A, B after one pass.
                            for(int k = i; k < j; k++)
                            {
                                // Always reads field[i + 1], since the shift below moves the next
                                // unmerged piece into that slot.
                                field[i] += ("," + field[i + 1]);
                                if((i + 1) < field.length)
                                {
                                    // Closes the gap left by the merged piece. The array keeps its
                                    // length, so the count checked below still includes these
                                    // slots.
                                    System.arraycopy(field, i + 2, field, i + 1, field.length - (i + 2));
                                    // Clears the now-duplicated last slot. Trailing slots end up
                                    // null rather than empty strings.
                                    field[field.length - 1] = null;
                                }
                            }
                            break;
                        }
                    }
                }
            }
            
            // Rows with more than 47 pieces are accepted and the extra columns ignored. Shorter
            // rows, such as a blank line that splits to one piece, are logged and skipped.
            if(field.length < 47)
            {
                Log.w(Tag.OTHER, "Unknown value:" + temp);
                continue;
            }
            String listNo = field[0];
            String id = field[1];
            String portName = field[2];
            String latitude = field[3];
            String longitude = field[4];
            String z0 = field[5];     
            // Columns 6 and 7 are not read.
            String graphPattern = field[8];            
            
            // Columns 9 to 20 hold six g/h pairs in the order m2, s2, k1, o1, f4, f6.
            String valueM2g = field[9];
            String valueM2h = field[10];
            String valueS2g = field[11];
            String valueS2h = field[12];
            String valueK1g = field[13];
            String valueK1h = field[14];
            String valueO1g = field[15];
            String valueO1h = field[16];
            String valueF4 = field[17];
            String valueF4h = field[18];
            String valueF6 = field[19];
            String valueF6h = field[20];
            
            // Columns 21 to 32 run January to December. Columns 33 to 44 run Feb_b to Dec_b and
            // then Jan_2_b, so the second set starts one month later than the first.
            String Jan = field[21];
            String Feb = field[22];
            String Mar = field[23];
            String Apr = field[24];
            String May = field[25];
            String Jun = field[26];
            String Jul = field[27];
            String Aug = field[28];
            String Sep = field[29];
            String Oct = field[30];
            String Nov = field[31];
            String Dec = field[32];
            
            String Feb_b = field[33];
            String Mar_b = field[34];
            String Apr_b = field[35];
            String May_b = field[36];
            String Jun_b = field[37];
            String Jul_b = field[38];
            String Aug_b = field[39];
            String Sep_b = field[40];
            String Oct_b = field[41];
            String Nov_b = field[42];
            String Dec_b = field[43];
            String Jan_2_b = field[44];
            
            // Country and area are kept as raw strings and may be empty or, after a quoted merge,
            // null.
            String country = field[45];
            String area = field[46];
            
            try
            {
                // These columns have no empty check. A blank value throws NumberFormatException,
                // caught below, and the whole row is skipped.
                int listNoVal = Integer.parseInt(listNo);
                int idVal = Integer.parseInt(id);
                double latitudeVal = Double.parseDouble(latitude);
                double longitudeVal = Double.parseDouble(longitude);
                double z0Val = Double.parseDouble(z0);

                int valueM2gVal = Integer.parseInt(valueM2g);
                double valueM2hVal = Double.parseDouble(valueM2h);
                int valueS2gVal = Integer.parseInt(valueS2g);
                double valueS2hVal = Double.parseDouble(valueS2h);
                int valueK1gVal = Integer.parseInt(valueK1g);
                double valueK1hVal = Double.parseDouble(valueK1h);
                int valueO1gVal = Integer.parseInt(valueO1g);
                double valueO1hVal = Double.parseDouble(valueO1h);
                int valueF4Val = Integer.parseInt(valueF4);
                double valueF4hVal = Double.parseDouble(valueF4h);
                int valueF6Val = Integer.parseInt(valueF6);
                double valueF6hVal = Double.parseDouble(valueF6h);

                // TextUtils.isEmpty treats both null and "" as empty, so blank month columns
                // become NaN instead of failing the row.
                double JanVal = (TextUtils.isEmpty(Jan) ? Double.NaN : Double.parseDouble(Jan));
                double FebVal = (TextUtils.isEmpty(Feb) ? Double.NaN : Double.parseDouble(Feb));
                double MarVal = (TextUtils.isEmpty(Mar) ? Double.NaN : Double.parseDouble(Mar));
                double AprVal = (TextUtils.isEmpty(Apr) ? Double.NaN : Double.parseDouble(Apr));
                double MayVal = (TextUtils.isEmpty(May) ? Double.NaN : Double.parseDouble(May));
                double JunVal = (TextUtils.isEmpty(Jun) ? Double.NaN : Double.parseDouble(Jun));
                double JulVal = (TextUtils.isEmpty(Jul) ? Double.NaN : Double.parseDouble(Jul));
                double AugVal = (TextUtils.isEmpty(Aug) ? Double.NaN : Double.parseDouble(Aug));
                double SepVal = (TextUtils.isEmpty(Sep) ? Double.NaN : Double.parseDouble(Sep));
                double OctVal = (TextUtils.isEmpty(Oct) ? Double.NaN : Double.parseDouble(Oct));
                double NovVal = (TextUtils.isEmpty(Nov) ? Double.NaN : Double.parseDouble(Nov));
                double DecVal = (TextUtils.isEmpty(Dec) ? Double.NaN : Double.parseDouble(Dec));
                
                double FebVal_b = (TextUtils.isEmpty(Feb_b) ? Double.NaN : Double.parseDouble(Feb_b));
                double MarVal_b = (TextUtils.isEmpty(Mar_b) ? Double.NaN : Double.parseDouble(Mar_b));
                double AprVal_b = (TextUtils.isEmpty(Apr_b) ? Double.NaN : Double.parseDouble(Apr_b));
                double MayVal_b = (TextUtils.isEmpty(May_b) ? Double.NaN : Double.parseDouble(May_b));
                double JunVal_b = (TextUtils.isEmpty(Jun_b) ? Double.NaN : Double.parseDouble(Jun_b));
                double JulVal_b = (TextUtils.isEmpty(Jul_b) ? Double.NaN : Double.parseDouble(Jul_b));
                double AugVal_b = (TextUtils.isEmpty(Aug_b) ? Double.NaN : Double.parseDouble(Aug_b));
                double SepVal_b = (TextUtils.isEmpty(Sep_b) ? Double.NaN : Double.parseDouble(Sep_b));
                double OctVal_b = (TextUtils.isEmpty(Oct_b) ? Double.NaN : Double.parseDouble(Oct_b));
                double NovVal_b = (TextUtils.isEmpty(Nov_b) ? Double.NaN : Double.parseDouble(Nov_b));
                double DecVal_b = (TextUtils.isEmpty(Dec_b) ? Double.NaN : Double.parseDouble(Dec_b));
                double Jan_2_bVal_b = (TextUtils.isEmpty(Jan_2_b) ? Double.NaN : Double.parseDouble(Jan_2_b));

                Port4ComponentTideInfo info = new Port4ComponentTideInfo(listNoVal, idVal, portName, latitudeVal, longitudeVal, z0Val, graphPattern,
                         valueM2gVal, valueM2hVal, valueS2gVal, valueS2hVal, valueK1gVal, valueK1hVal, valueO1gVal, valueO1hVal, valueF4Val, valueF4hVal, valueF6Val, valueF6hVal,
                         JanVal, FebVal, MarVal, AprVal, MayVal, JunVal, JulVal, AugVal, SepVal, OctVal, NovVal, DecVal,
                         FebVal_b, MarVal_b, AprVal_b, MayVal_b, JunVal_b, JulVal_b, AugVal_b, SepVal_b, OctVal_b, NovVal_b, DecVal_b,
                         Jan_2_bVal_b, country, area);
                list.add(info);
            }
            catch(NumberFormatException e)
            {
                // Only this row is lost, and the loop continues with the next line.
                Log.w(Tag.OTHER, "Unknown value:" + temp, e);
            }
        }
        
        return list;
    }

    public String getArea()
    {
        return mArea;
    }

    public String getCountry()
    {
        return mCountry;
    }

    public String getGraphPattern()
    {
        return mGraphPattern;
    }

    public int getId()
    {
        return mId;
    }

    public double getLatitude()
    {
        return mLatitude;
    }

    public int getListNo()
    {
        return mListNo;
    }

    public double getLongitude()
    {
        return mLongitude;
    }

    public String getPortName()
    {
        return mPortName;
    }

    /**
     * Returns NaN when the April column was empty.
     */
    public double getValue_Apr()
    {
        return mValue_Apr;
    }

    public double getValue_Apr_b()
    {
        return mValue_Apr_b;
    }

    public double getValue_Aug()
    {
        return mValue_Aug;
    }

    public double getValue_Aug_b()
    {
        return mValue_Aug_b;
    }

    public double getValue_Dec()
    {
        return mValue_Dec;
    }

    public double getValue_Dec_b()
    {
        return mValue_Dec_b;
    }

    /**
     * Returns the double from column 18, not the int from getValue_f4.
     */
    public double getValue_F4()
    {
        return mValue_F4;
    }

    public double getValue_F6()
    {
        return mValue_F6;
    }

    public double getValue_Feb()
    {
        return mValue_Feb;
    }

    public double getValue_Feb_b()
    {
        return mValue_Feb_b;
    }

    public double getValue_Jan()
    {
        return mValue_Jan;
    }

    public double getValue_Jan_2_b()
    {
        return mValue_Jan_2_b;
    }

    public double getValue_July()
    {
        return mValue_July;
    }

    public double getValue_July_b()
    {
        return mValue_July_b;
    }

    public double getValue_June()
    {
        return mValue_June;
    }

    public double getValue_June_b()
    {
        return mValue_June_b;
    }

    public double getValue_Mar()
    {
        return mValue_Mar;
    }

    public double getValue_Mar_b()
    {
        return mValue_Mar_b;
    }

    public double getValue_May()
    {
        return mValue_May;
    }

    public double getValue_May_b()
    {
        return mValue_May_b;
    }

    public double getValue_Nov()
    {
        return mValue_Nov;
    }

    public double getValue_Nov_b()
    {
        return mValue_Nov_b;
    }

    public double getValue_Oct()
    {
        return mValue_Oct;
    }

    public double getValue_Oct_b()
    {
        return mValue_Oct_b;
    }

    public double getValue_Sep()
    {
        return mValue_Sep;
    }

    public double getValue_Sep_b()
    {
        return mValue_Sep_b;
    }

    /**
     * Returns the int from column 17, not the double from getValue_F4.
     */
    public int getValue_f4()
    {
        return mValue_f4;
    }

    public int getValue_f6()
    {
        return mValue_f6;
    }

    public int getValue_k1g()
    {
        return mValue_k1g;
    }

    public double getValue_k1h()
    {
        return mValue_k1h;
    }

    public int getValue_m2g()
    {
        return mValue_m2g;
    }

    public double getValue_m2h()
    {
        return mValue_m2h;
    }

    public int getValue_o1g()
    {
        return mValue_o1g;
    }

    public double getValue_o1h()
    {
        return mValue_o1h;
    }

    public int getValue_s2g()
    {
        return mValue_s2g;
    }

    public double getValue_s2h()
    {
        return mValue_s2h;
    }

    public double getZ0()
    {
        return mZ0;
    }
    
    /**
     * Builds the record in a fixed order of widths 1, 18, 8, 8, 1, 1, 1, 2, 2, then twelve 2-byte
     * values and twenty-four 4-byte floats. Every multi-byte value is written low byte first.
     */
    public byte[] getWriteData(Context context)
    {
        // Loads DST data and builds a CityInfo from the port's coordinates on every call, so each
        // record costs one DST load.
        DstIdData dstData = DstIdData.load(context, DeviceType.GPW_2000);
        CityInfo cityInfo = CityInfo.createCityInfoFromTzLib(null, mLatitude, mLongitude, dstData);
        
        // 1+18+8+8+1+1+1+2+2+24+96 = 162 bytes. The writes below fill it exactly, so changing any
        // field width means changing this sum too.
        byte[] buffer = new byte[1 + 18 + 8 + 8 + 1 + 1 + 1 + 2 + 2 + 2 * 12 + 4 * 24];
        int index = 0;
        // The cast keeps only the low 8 bits, so a list number of 300 is written as 44.
        buffer[index++] = (byte)mListNo;
        byte[] portName = CasioLibUtil.getBytes(mPortName, 18);
        // index moves by 18 whatever length getBytes returns. Bytes not copied stay zero because a
        // new Java array is zero-filled.
        System.arraycopy(portName, 0, buffer, index, portName.length); index += 18;
        // Latitude and longitude are written as IEEE 754 doubles in little-endian order, built
        // through a fresh 8-byte ByteBuffer each time.
        System.arraycopy(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(mLatitude).array(), 0, buffer, index, 8); index += 8;
        System.arraycopy(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(mLongitude).array(), 0, buffer, index, 8); index += 8;
        // Each value is divided by 15 and cast to a byte, so 540 gives 36 and -300 gives -20.
        buffer[index++] = (byte)(cityInfo.getTimeZone(null) / 15);
        buffer[index++] = (byte)(cityInfo.getDstDiff(null) / 15);
        buffer[index++] = (byte)cityInfo.getDstRule(null);
        
        // z0 is scaled by 100, rounded and split into two bytes. -0.5 gives -50, written as 0xCE
        // then 0xFF; anything beyond 16 bits loses its upper bits.
        int z0 = (int)Math.round(mZ0 * 100);
        buffer[index++] = (byte)(z0 & 0xFF);
        buffer[index++] = (byte)((z0 >> 8) & 0xFF);
        
        // An empty or null pattern is sent as 0.
        int graph = 0;
        if (!TextUtils.isEmpty(mGraphPattern)) {
            graph = Integer.parseInt(mGraphPattern.replace("A", "1").replace("B", "2")
                    .replace("C", "3").replace("D", "4").replace("E", "5")
                    .replace("F", "6").replace("G", "7").replace("H", "8")
                    .replace("I", "9"));
        }
        buffer[index++] = (byte)(graph & 0xFF);
        buffer[index++] = (byte)((graph >> 8) & 0xFF);
        
        // The list order fixes the byte order. Each h double is scaled by 100, while F4 and F6 are
        // scaled by 1000. For example, an m2h of 0.456 gives 45.6, which rounds to 46.
        List<Integer> component = new ArrayList<Integer>();
        component.add(mValue_m2g);
        component.add((int)Math.round(mValue_m2h * 100));
        component.add(mValue_s2g);
        component.add((int)Math.round(mValue_s2h * 100));
        component.add(mValue_k1g);
        component.add((int)Math.round(mValue_k1h * 100));
        component.add(mValue_o1g);
        component.add((int)Math.round(mValue_o1h * 100));
        component.add(mValue_f4);
        component.add((int)Math.round(mValue_F4 * 1000));
        component.add(mValue_f6);
        component.add((int)Math.round(mValue_F6 * 1000));
        // Each int is unboxed and written as its low 16 bits, low byte first. A component of -1
        // becomes 0xFF, 0xFF.
        for (int i : component) {
            buffer[index++] = (byte)(i & 0xFF);
            buffer[index++] = (byte)((i >> 8) & 0xFF);
        }
        
        // The cast binds to the field before the multiply, so the scaling is done in float
        // arithmetic. For example, 1.5 becomes 15.0f, and a NaN from an empty column is sent as 0.
        List<Float> value = new ArrayList<Float>();
        value.add(Double.isNaN(mValue_Jan) ? 0f : (float)mValue_Jan * 10f);
        value.add(Double.isNaN(mValue_Feb) ? 0f : (float)mValue_Feb * 10f);
        value.add(Double.isNaN(mValue_Mar) ? 0f : (float)mValue_Mar * 10f);
        value.add(Double.isNaN(mValue_Apr) ? 0f : (float)mValue_Apr * 10f);
        value.add(Double.isNaN(mValue_May) ? 0f : (float)mValue_May * 10f);
        value.add(Double.isNaN(mValue_June) ? 0f : (float)mValue_June * 10f);
        value.add(Double.isNaN(mValue_July) ? 0f : (float)mValue_July * 10f);
        value.add(Double.isNaN(mValue_Aug) ? 0f : (float)mValue_Aug * 10f);
        value.add(Double.isNaN(mValue_Sep) ? 0f : (float)mValue_Sep * 10f);
        value.add(Double.isNaN(mValue_Oct) ? 0f : (float)mValue_Oct * 10f);
        value.add(Double.isNaN(mValue_Nov) ? 0f : (float)mValue_Nov * 10f);
        value.add(Double.isNaN(mValue_Dec) ? 0f : (float)mValue_Dec * 10f);
        
        // These twelve follow the twelve months in the same Feb_b to Jan_2_b order the parser
        // reads them.
        value.add(Double.isNaN(mValue_Feb_b) ? 0f : (float)mValue_Feb_b * 10f);
        value.add(Double.isNaN(mValue_Mar_b) ? 0f : (float)mValue_Mar_b * 10f);
        value.add(Double.isNaN(mValue_Apr_b) ? 0f : (float)mValue_Apr_b * 10f);
        value.add(Double.isNaN(mValue_May_b) ? 0f : (float)mValue_May_b * 10f);
        value.add(Double.isNaN(mValue_June_b) ? 0f : (float)mValue_June_b * 10f);
        value.add(Double.isNaN(mValue_July_b) ? 0f : (float)mValue_July_b * 10f);
        value.add(Double.isNaN(mValue_Aug_b) ? 0f : (float)mValue_Aug_b * 10f);
        value.add(Double.isNaN(mValue_Sep_b) ? 0f : (float)mValue_Sep_b * 10f);
        value.add(Double.isNaN(mValue_Oct_b) ? 0f : (float)mValue_Oct_b * 10f);
        value.add(Double.isNaN(mValue_Nov_b) ? 0f : (float)mValue_Nov_b * 10f);
        value.add(Double.isNaN(mValue_Dec_b) ? 0f : (float)mValue_Dec_b * 10f);
        value.add(Double.isNaN(mValue_Jan_2_b) ? 0f : (float)mValue_Jan_2_b * 10f);
        

        // putFloat with an index writes at that absolute index without moving the position, so
        // this one 4-byte buffer can be reused for every value.
        ByteBuffer floatBuf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        for (float flt : value) {
            // array() returns the backing array, so each line reads one byte of the little-endian
            // float just stored.
            buffer[index++] = floatBuf.putFloat(0, flt).array()[0];
            buffer[index++] = floatBuf.putFloat(0, flt).array()[1];
            buffer[index++] = floatBuf.putFloat(0, flt).array()[2];
            buffer[index++] = floatBuf.putFloat(0, flt).array()[3];
        }
        
        // index is now 162, and every byte of the record has been written.
        return buffer;
    }
}
