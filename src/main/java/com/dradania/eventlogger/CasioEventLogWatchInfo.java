/*
 * Holds one watch's identity and connection status in a thread-safe map, and converts it to and
 * from a JSON string. The constructor seeds identifier, name and an UNKNOWN state, and the setters
 * update the state and an optional reason. serialize writes the state as its description text and
 * fromJson reads it back through fromValue(String), so both sides must share the same keys and
 * descriptions.
 */
package com.dradania.eventlogger;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class CasioEventLogWatchInfo {

    private static final String KEY_NAME = "name";
    private static final String KEY_IDENTIFIER = "identifier";
    private static final String KEY_CONNECTION_STATE = "connection_state";
    private static final String KEY_CONNECTION_REASON = "connection_reason";

    /**
     * A null identifier or name is stored as an empty string because the backing ConcurrentHashMap
     * rejects null values; the reason stays absent until it is set.
     */
    public CasioEventLogWatchInfo(String identifier, String name) {
        mInfo.put(KEY_IDENTIFIER, identifier != null ? identifier : "");
        mInfo.put(KEY_NAME, name != null ? name : "");
        setConnectionState(ConnectionState.UNKNOWN);
    }

    public String getIdentifier() {
        return (String) mInfo.get(KEY_IDENTIFIER);
    }

    public String getName() {
        return (String) mInfo.get(KEY_NAME);
    }

    public ConnectionState getConnectionState() {
        return (ConnectionState) mInfo.get(KEY_CONNECTION_STATE);
    }

    public String getConnectionReason() {
        return (String) mInfo.get(KEY_CONNECTION_REASON);
    }

    /**
     * Passing null throws NullPointerException because the map does not accept null values.
     */
    public void setConnectionState(ConnectionState state) {
        mInfo.put(KEY_CONNECTION_STATE, state);
    }

    /**
     * A null reason is ignored and keeps any earlier reason; once a reason is set, it can be
     * replaced but not removed.
     */
    public void setConnectionReason(String reason) {
        if(reason != null) mInfo.put(KEY_CONNECTION_REASON, reason);
    }

    //region Enum

    public enum ConnectionState {
        UNKNOWN(-1, "Unknown"),
        DISCONNECTED(0, "Disconnected"),
        CONNECTING(1, "Connecting"),
        CONNECTED(2, "Connected");

        private final int mValue;
        private final String mDesc;

        ConnectionState(int value, String desc) {
            mValue = value;
            mDesc = desc;
        }

        public int getValue() {
            return mValue;
        }

        public String getDesc() {
            return mDesc;
        }

        /**
         * Numbers outside -1 to 2 throw IllegalArgumentException, unlike the text lookup below,
         * which falls back to UNKNOWN.
         */
        public static ConnectionState fromValue(int value) {
            switch(value) {
                case -1:
                    return UNKNOWN;
                case 0:
                    return DISCONNECTED;
                case 1:
                    return CONNECTING;
                case 2:
                    return CONNECTED;
                default:
                    throw new IllegalArgumentException();
            }
        }

        /**
         * Matches the description exactly and case-sensitively, so null or unmatched text such as
         * "connected" yields UNKNOWN.
         */
        public static ConnectionState fromValue(String desc) {
            if(desc != null) {
                if(desc.equals(UNKNOWN.mDesc)) return UNKNOWN;
                if(desc.equals(DISCONNECTED.mDesc)) return DISCONNECTED;
                if(desc.equals(CONNECTING.mDesc)) return CONNECTING;
                if(desc.equals(CONNECTED.mDesc)) return CONNECTED;
            }
            return UNKNOWN;
        }
    }

    //endregion

    //region Serialize

    static CasioEventLogWatchInfo fromJson(JSONObject json) {
        CasioEventLogWatchInfo info = null;
        if(json != null) {
            try {
                // getString throws if identifier, name or connection_state is missing; the catch
                // then swallows it and the method returns null.
                CasioEventLogWatchInfo parsed = new CasioEventLogWatchInfo(json.getString(KEY_IDENTIFIER), json.getString(KEY_NAME));
                parsed.setConnectionState(ConnectionState.fromValue(json.getString(KEY_CONNECTION_STATE)));
                // isNull is true for both an absent key and an explicit JSON null, so the reason
                // is optional. For example,
                // {"identifier":"A","name":"B","connection_state":"Connected"} parses to CONNECTED
                // with a null reason.
                if(!json.isNull(KEY_CONNECTION_REASON)) {
                    parsed.setConnectionReason(json.getString(KEY_CONNECTION_REASON));
                }
                info = parsed;
            }
            catch(Exception exc) {
                // ignore this exc.
            }
        }
        return info;
    }

    public String serialize() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_IDENTIFIER, this.getIdentifier());
            json.put(KEY_NAME, this.getName());
            // Writes the description rather than the number because fromJson restores the state
            // from the text.
            json.put(KEY_CONNECTION_STATE, this.getConnectionState().getDesc());
            if(mInfo.containsKey(KEY_CONNECTION_REASON))
                json.put(KEY_CONNECTION_REASON, this.getConnectionReason());
        }
        catch(Exception exc) {
            exc.printStackTrace();
        }
        // If a put failed, the JSON holds only the keys written before the exception.
        return CasioEventLoggerUtils.cutTabCr(json.toString());
    }

    //endregion

    private final ConcurrentHashMap mInfo = new ConcurrentHashMap();
}
