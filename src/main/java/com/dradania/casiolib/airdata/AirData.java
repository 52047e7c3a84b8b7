/*
 * Holds the air data the library hands out; its DST part is created with the object and the same
 * instance is returned on every call.
 */
package com.dradania.casiolib.airdata;

import com.dradania.casiolib.airdata.dstinfo.DstInfo;

/**
 * Air data: data of the world (DST, leap second) the library sends to the watches. This build
 * holds the built-in data.
 */
public class AirData {

    private final DstInfo mDstInfo = new DstInfo();

    public DstInfo getDstInfo() {
        return mDstInfo;
    }
}
