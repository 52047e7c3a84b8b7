/*
 * Builds the watch's home time city from the DST watch state bytes kept in a remote value cache.
 * Both public entry points only fetch the cache from their argument and share one private reader.
 * That reader pulls the zone id and the DST flags out of the cached bytes and wraps them in a city
 * plus a DST setting.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants$GattUuid;

import java.util.TimeZone;

/**
 * Gives the watch's home time city from the cached DST watch state value (see
 * {@link RemoteCasioWatchFeaturesService#getDstWatchStateValue}): the city is its time zone, named
 * by the zone id.
 */
public class CityReaderWriter {

    /**
     * Private constructor, since everything here is static.
     */
    private CityReaderWriter() {
    }

    /**
     * @return the home time city of the connected watch, null if unknown
     */
    public static DSTCityInfo getHTCity(ConnectWatchClient connectWatchClient) {
        return getHTCity(connectWatchClient.getRemoteValueCache());
    }

    /**
     * @return the home time city from the watch's kept remote values, null if unknown
     */
    public static DSTCityInfo getHTCity(WatchInfo watchInfo) {
        return getHTCity(watchInfo.getRemoteValueCache());
    }

    /**
     * Returns null for a missing cache or when no zone id comes out of the cached value. The value
     * goes to getDstWatchStateHTTimeZoneId unchecked, so a missing cache entry is judged there.
     */
    private static DSTCityInfo getHTCity(RemoteValueCache cache) {
        if (cache == null) {
            return null;
        }
        byte[] value = cache.get(BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants$GattUuid.CASIO_DST_WATCH_STATE);
        String timeZoneId = RemoteCasioWatchFeaturesService.getDstWatchStateHTTimeZoneId(value);
        if (timeZoneId == null) {
            return null;
        }
        // Auto is tested first, so a value whose auto and on flags are both set gives AUTO; a
        // value with neither flag gives OFF.
        DSTCityInfo.DSTSetting setting;
        if (RemoteCasioWatchFeaturesService.isDstWatchStateHTDstAuto(value)) {
            setting = DSTCityInfo.DSTSetting.AUTO;
        } else if (RemoteCasioWatchFeaturesService.isDstWatchStateHTDstOn(value)) {
            setting = DSTCityInfo.DSTSetting.ON;
        } else {
            setting = DSTCityInfo.DSTSetting.OFF;
        }
        // TimeZone.getTimeZone returns GMT for an id it does not know, so the city's name and its
        // zone can then disagree.
        return new DSTCityInfo(new CityInfo(timeZoneId, TimeZone.getTimeZone(timeZoneId)), setting);
    }
}
