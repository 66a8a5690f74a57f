/*
 * Immutable playlist channel record with value equality and a JSON round trip. Channels are built
 * directly or by the M3U parser, and the defaulting constructor fills tvgId, backendId and
 * streamKey according to mask bits. toJson writes all seven fields under fixed keys, and the
 * companion's fromJson reads the same keys back, using empty strings and zero for absent keys. The
 * list helpers apply these per-element conversions in order.
 */
package m3u;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.IntIterator;
import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Channel {
    /**
     * Singleton holder for the JSON factory methods, reached as Channel.companion.
     */
    public static final Companion companion = new Companion(null);

    /**
     * Zero when built by the parser, when the defaulting constructor's bit 32 is set, or when the
     * JSON key is missing.
     */
    private final int backendId;

    private final String group;
    private final String logo;
    private final String name;
    /**
     * Empty unless it is supplied explicitly; the parser always leaves it at the default.
     */
    private final String streamKey;
    private final String tvgId;
    private final String url;

    /**
     * Every string argument is checked and rejected if null, so no field ever holds null;
     * backendId accepts any int.
     */
    public Channel(String name, String url, String group, String logo, String tvgId, int backendId, String streamKey) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(group, "group");
        Intrinsics.checkNotNullParameter(logo, "logo");
        Intrinsics.checkNotNullParameter(tvgId, "tvgId");
        Intrinsics.checkNotNullParameter(streamKey, "streamKey");
        this.name = name;
        this.url = url;
        this.group = group;
        this.logo = logo;
        this.tvgId = tvgId;
        this.backendId = backendId;
        this.streamKey = streamKey;
    }

    /**
     * Default-argument bridge: mask bit 16 replaces tvgId with an empty string, bit 32 replaces
     * backendId with 0, and bit 64 replaces streamKey with an empty string. Name, url, group and
     * logo are always passed through. For example, mask 96 keeps the given tvgId and defaults the
     * last two fields.
     */
    public Channel(String name, String url, String group, String logo, String tvgId, int backendId, String streamKey, int mask, DefaultConstructorMarker marker) {
        this(name, url, group, logo, (mask & 16) != 0 ? "" : tvgId, (mask & 32) != 0 ? 0 : backendId, (mask & 64) != 0 ? "" : streamKey);
    }

    /**
     * Each set mask bit from 1 to 64 keeps the matching field of channel, in the order name, url,
     * group, logo, tvgId, backendId, streamKey; a clear bit takes the argument instead. For
     * example, mask 126 replaces only the name.
     */
    public static Channel copy(Channel channel, String name, String url, String group, String logo, String tvgId, int backendId, String streamKey, int mask, Object marker) {
        return channel.copy((mask & 1) != 0 ? channel.name : name, (mask & 2) != 0 ? channel.url : url, (mask & 4) != 0 ? channel.group : group, (mask & 8) != 0 ? channel.logo : logo, (mask & 16) != 0 ? channel.tvgId : tvgId, (mask & 32) != 0 ? channel.backendId : backendId, (mask & 64) != 0 ? channel.streamKey : streamKey);
    }

    /**
     * Returns a new instance and leaves the receiver unchanged, since every field is final.
     */
    public final Channel copy(String name, String url, String group, String logo, String tvgId, int backendId, String streamKey) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(group, "group");
        Intrinsics.checkNotNullParameter(logo, "logo");
        Intrinsics.checkNotNullParameter(tvgId, "tvgId");
        Intrinsics.checkNotNullParameter(streamKey, "streamKey");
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

    /**
     * backendId is stored as a JSON number and every other field as a string, under the same keys
     * that fromJson reads.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("name", this.name).put("url", this.url).put("group", this.group).put("logo", this.logo).put("tvgId", this.tvgId).put("backendId", this.backendId).put("streamKey", this.streamKey);
        Intrinsics.checkNotNullExpressionValue(json, "put(...)");
        return json;
    }

    @Override
    public String toString() {
        return "Channel(name=" + this.name + ", url=" + this.url + ", group=" + this.group + ", logo=" + this.logo + ", tvgId=" + this.tvgId + ", backendId=" + this.backendId + ", streamKey=" + this.streamKey + ")";
    }

    /**
     * Two channels are equal only when all seven fields match; this must stay in step with
     * hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Channel)) {
            return false;
        }
        Channel channel = (Channel) obj;
        if (!Intrinsics.areEqual(this.name, channel.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.url, channel.url)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.group, channel.group)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.logo, channel.logo)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.tvgId, channel.tvgId)) {
            return false;
        }
        if (this.backendId != channel.backendId) {
            return false;
        }
        if (!Intrinsics.areEqual(this.streamKey, channel.streamKey)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the fields with the multiplier 31, as
        // ((((((name*31+url)*31+group)*31+logo)*31+tvgId)*31+backendId)*31+streamKey, and int
        // overflow simply wraps around. It uses exactly the fields that equals compares.
        return this.streamKey.hashCode() + ((Integer.hashCode(this.backendId) + ((this.tvgId.hashCode() + ((this.logo.hashCode() + ((this.group.hashCode() + ((this.url.hashCode() + (this.name.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        /**
         * optString and optInt do not throw for a missing key: a missing string gives an empty
         * string, and a missing or non-numeric backendId gives 0. So any object yields a channel.
         */
        public final Channel fromJson(JSONObject jsonObject) {
            Intrinsics.checkNotNullParameter(jsonObject, "obj");
            String name = jsonObject.optString("name");
            Intrinsics.checkNotNullExpressionValue(name, "optString(...)");
            String url = jsonObject.optString("url");
            Intrinsics.checkNotNullExpressionValue(url, "optString(...)");
            String group = jsonObject.optString("group");
            Intrinsics.checkNotNullExpressionValue(group, "optString(...)");
            String logo = jsonObject.optString("logo");
            Intrinsics.checkNotNullExpressionValue(logo, "optString(...)");
            String tvgId = jsonObject.optString("tvgId");
            Intrinsics.checkNotNullExpressionValue(tvgId, "optString(...)");
            int backendId = jsonObject.optInt("backendId");
            String streamKey = jsonObject.optString("streamKey");
            Intrinsics.checkNotNullExpressionValue(streamKey, "optString(...)");
            return new Channel(name, url, group, logo, tvgId, backendId, streamKey);
        }

        /**
         * Converts elements by index in array order. getJSONObject throws JSONException when an
         * element is not an object, so one bad entry fails the whole call.
         */
        public final List<Channel> fromJsonArray(JSONArray jsonArray) throws JSONException {
            Intrinsics.checkNotNullParameter(jsonArray, "arr");
            Iterable indices = RangesKt.until(0, jsonArray.length());
            ArrayList channels = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
            Iterator iterator = indices.iterator();
            while (iterator.hasNext()) {
                int index = ((IntIterator) iterator).nextInt();
                JSONObject jsonObject = jsonArray.getJSONObject(index);
                Intrinsics.checkNotNullExpressionValue(jsonObject, "getJSONObject(...)");
                channels.add(Channel.companion.fromJson(jsonObject));
            }
            return channels;
        }

        /**
         * Keeps the list order; an empty list gives an empty array.
         */
        public final JSONArray toJsonArray(List<Channel> channels) throws JSONException {
            Intrinsics.checkNotNullParameter(channels, "channels");
            JSONArray jsonArray = new JSONArray();
            Iterator it = channels.iterator();
            while (it.hasNext()) {
                jsonArray.put(((Channel) it.next()).toJson());
            }
            return jsonArray;
        }
    }
}
