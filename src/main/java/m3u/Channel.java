package m3u;

import A3.h_2;
import A3.p_2;

import D3.g_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import n3.F_2;
import n3.q_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Channel {
    public static final Companion companion = new Companion(null);

    private final int backendId;

    private final String group;
    private final String logo;
    private final String name;
    private final String streamKey;
    private final String tvgId;
    private final String url;

    public Channel(String name, String url, String group, String logo, String tvgId, int backendId, String streamKey) {
        p_2.e(name, "name");
        p_2.e(url, "url");
        p_2.e(group, "group");
        p_2.e(logo, "logo");
        p_2.e(tvgId, "tvgId");
        p_2.e(streamKey, "streamKey");
        this.name = name;
        this.url = url;
        this.group = group;
        this.logo = logo;
        this.tvgId = tvgId;
        this.backendId = backendId;
        this.streamKey = streamKey;
    }

    public Channel(String name, String url, String group, String logo, String tvgId, int backendId, String streamKey, int mask, h_2 marker) {
        this(name, url, group, logo, (mask & 16) != 0 ? "" : tvgId, (mask & 32) != 0 ? 0 : backendId, (mask & 64) != 0 ? "" : streamKey);
    }

    public static Channel copy(Channel channel, String name, String url, String group, String logo, String tvgId, int backendId, String streamKey, int mask, Object obj) {
        return channel.copy((mask & 1) != 0 ? channel.name : name, (mask & 2) != 0 ? channel.url : url, (mask & 4) != 0 ? channel.group : group, (mask & 8) != 0 ? channel.logo : logo, (mask & 16) != 0 ? channel.tvgId : tvgId, (mask & 32) != 0 ? channel.backendId : backendId, (mask & 64) != 0 ? channel.streamKey : streamKey);
    }

    public final Channel copy(String name, String url, String group, String logo, String tvgId, int backendId, String streamKey) {
        p_2.e(name, "name");
        p_2.e(url, "url");
        p_2.e(group, "group");
        p_2.e(logo, "logo");
        p_2.e(tvgId, "tvgId");
        p_2.e(streamKey, "streamKey");
        return new Channel(name, url, group, logo, tvgId, backendId, streamKey);
    }

    public final int getBackendId() {
        return this.backendId;
    }

    public final String getGroup() {
        return this.group;
    }

    public final String getLogo() {
        return this.logo;
    }

    public final String getName() {
        return this.name;
    }

    public final String getStreamKey() {
        return this.streamKey;
    }

    public final String getTvgId() {
        return this.tvgId;
    }

    public final String getUrl() {
        return this.url;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject put = new JSONObject().put("name", this.name).put("url", this.url).put("group", this.group).put("logo", this.logo).put("tvgId", this.tvgId).put("backendId", this.backendId).put("streamKey", this.streamKey);
        p_2.d(put, "put(...)");
        return put;
    }

    @Override
    public String toString() {
        return "Channel(name=" + this.name + ", url=" + this.url + ", group=" + this.group + ", logo=" + this.logo + ", tvgId=" + this.tvgId + ", backendId=" + this.backendId + ", streamKey=" + this.streamKey + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Channel)) {
            return false;
        }
        Channel channel = (Channel) obj;
        if (!p_2.a(this.name, channel.name)) {
            return false;
        }
        if (!p_2.a(this.url, channel.url)) {
            return false;
        }
        if (!p_2.a(this.group, channel.group)) {
            return false;
        }
        if (!p_2.a(this.logo, channel.logo)) {
            return false;
        }
        if (!p_2.a(this.tvgId, channel.tvgId)) {
            return false;
        }
        if (this.backendId != channel.backendId) {
            return false;
        }
        if (!p_2.a(this.streamKey, channel.streamKey)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return this.streamKey.hashCode() + ((Integer.hashCode(this.backendId) + ((this.tvgId.hashCode() + ((this.logo.hashCode() + ((this.group.hashCode() + ((this.url.hashCode() + (this.name.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    public static final class Companion {
        public Companion(h_2 marker) {
            this();
        }

        private Companion() {
        }

        public final Channel fromJson(JSONObject jsonObject) {
            p_2.e(jsonObject, "obj");
            String name = jsonObject.optString("name");
            p_2.d(name, "optString(...)");
            String url = jsonObject.optString("url");
            p_2.d(url, "optString(...)");
            String group = jsonObject.optString("group");
            p_2.d(group, "optString(...)");
            String logo = jsonObject.optString("logo");
            p_2.d(logo, "optString(...)");
            String tvgId = jsonObject.optString("tvgId");
            p_2.d(tvgId, "optString(...)");
            int backendId = jsonObject.optInt("backendId");
            String streamKey = jsonObject.optString("streamKey");
            p_2.d(streamKey, "optString(...)");
            return new Channel(name, url, group, logo, tvgId, backendId, streamKey);
        }

        public final List<Channel> fromJsonArray(JSONArray jsonArray) throws JSONException {
            p_2.e(jsonArray, "arr");
            Iterable indices = g_2.q(0, jsonArray.length());
            ArrayList arrayList = new ArrayList(q_2.t(indices, 10));
            Iterator iterator = indices.iterator();
            while (iterator.hasNext()) {
                int index = ((F_2) iterator).c();
                Companion companion = Channel.companion;
                JSONObject jsonObject = jsonArray.getJSONObject(index);
                p_2.d(jsonObject, "getJSONObject(...)");
                arrayList.add(companion.fromJson(jsonObject));
            }
            return arrayList;
        }

        public final JSONArray toJsonArray(List<Channel> list) throws JSONException {
            p_2.e(list, "channels");
            JSONArray jsonArray = new JSONArray();
            Iterator it = list.iterator();
            while (it.hasNext()) {
                jsonArray.put(((Channel) it.next()).toJson());
            }
            return jsonArray;
        }
    }
}
