package com.pelrevo.app.service.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The options a start of the core VPN is given. enable picks the tunnel (FlVpnService) over the
 * proxy alone (CommonService); the tunnel takes its address ("172.19.0.1/30") and DNS server from
 * here. The options in force are kept as JSON.
 */
public final class VpnOptions implements Parcelable {
    public final boolean enable;
    public final String ipv4Address;
    public final String dnsServerAddress;

    public VpnOptions(boolean enable, String ipv4Address, String dnsServerAddress) {
        this.enable = enable;
        this.ipv4Address = ipv4Address;
        this.dnsServerAddress = dnsServerAddress;
    }

    public String toJson() {
        try {
            return new JSONObject()
                    .put("enable", enable)
                    .put("ipv4Address", ipv4Address)
                    .put("dnsServerAddress", dnsServerAddress)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static VpnOptions fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            return new VpnOptions(o.getBoolean("enable"), o.getString("ipv4Address"), o.getString("dnsServerAddress"));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Written and read in one order: enable, address, DNS server.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(enable ? 1 : 0);
        dest.writeString(ipv4Address);
        dest.writeString(dnsServerAddress);
    }

    public static final Creator<VpnOptions> CREATOR = new Creator<VpnOptions>() {
        @Override
        public VpnOptions createFromParcel(Parcel in) {
            return new VpnOptions(in.readInt() != 0, in.readString(), in.readString());
        }

        @Override
        public VpnOptions[] newArray(int size) {
            return new VpnOptions[size];
        }
    };
}
