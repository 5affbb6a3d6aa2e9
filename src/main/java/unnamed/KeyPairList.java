/*
 * Holds an ordered list of source and destination key pairs and converts it to and from a JSON
 * array of {"sk": ..., "dk": ...} objects. toJson gives an empty string for an empty or null list.
 * fromJson never throws: empty or malformed input gives an empty or partly filled list. addPair
 * skips pairs where either key is empty, but fromJson keeps the empty strings it uses for missing
 * keys.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * sk/dk 成对 KEY 的列表
 *
 */
public final class KeyPairList {
    /**
     * KEY 对列表
     */
    public List<KeyPair> pairs = new ArrayList<>();

    /**
     * @see #pairs
      */
    public final List<KeyPair> getPairs () {
        return this.pairs;
    }

    /**
     * 成对的源 KEY 和目标 KEY 的二元关系实体类
     */
    public final static class KeyPair {
        /**
         * 源 KEY
         */
        public String sourceKey;

        /**
         * 目标 KEY
         */
        public String destKey;

        public KeyPair(String sourceKey, String destKey) {
            this.sourceKey = sourceKey;
            this.destKey = destKey;
        }

        /**
         * @see #sourceKey
         */
        public final String getSourceKey() {
            return this.sourceKey;
        }

        /**
         * @see #destKey
          */
        public final String getDestKey() {
            return this.destKey;
        }
    }

    /**
     * 把list中的数据转换成Json
     * @return 返回Json格式的字符串，列表为空时返回空串
     */
    public final String toJson() {
        // A null or empty list gives "" rather than "[]", and fromJson maps "" back to an empty
        // list.
        if (this.pairs == null || this.pairs.size() == 0) {
            return "";
        }

        JSONArray array = new JSONArray();
        for (int i = 0; i < this.pairs.size(); i++) {
            KeyPair pair = this.pairs.get(i);
            try {
                JSONObject object = new JSONObject();
                object.put("sk", pair.getSourceKey());
                object.put("dk", pair.getDestKey());
                // A pair whose put fails is left out, and the remaining pairs are still written.
                array.put(object);
            } catch (JSONException ignored) {
            }
        }

        return array.toString();
    }

    /**
     * 从Json解析出列表
     *
     * @param json json数据
     */
    public static KeyPairList fromJson(final String json) {
        if (TextUtils.isEmpty(json)) {
            return new KeyPairList();
        }

        KeyPairList result = new KeyPairList();
        try {
            // Pairs read before a parse failure stay in the result. For example, if the second
            // element is not an object, the list keeps only the first pair.
            JSONArray array = new JSONArray(json);

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // A missing key becomes an empty string, so {"sk":"a"} gives a pair ("a", "").
                String sk = object.optString("sk", "");
                String dk = object.optString("dk", "");

                KeyPair pair = new KeyPair(sk, dk);
                result.pairs.add(pair);
            }
        } catch (Throwable e) {
            // 数据格式出错
        }

        return result;
    }

    /**
     * 添加至 Key 对列表，任一为空时忽略
     * @param sourceKey 源 KEY
     * @param destKey 目标 KEY
     */
    public final void addPair(String sourceKey, String destKey) {
        if (TextUtils.isEmpty(sourceKey) || TextUtils.isEmpty(destKey)) {
            return;
        }

        pairs.add(new KeyPair(sourceKey, destKey));
    }
}
