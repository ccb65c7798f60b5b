/*
 * Parses a message page eagerly. The constructor reads the code, -1 when absent, and builds the
 * item list. Each MsgItem keeps its JSON object and reads a field on every getter call. A missing
 * data object or items array gives an empty list rather than null, so callers can loop without
 * checks.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A page of messages: {"code":0,"data":{"items":[{"title","content","date","type","url"}]}}. */
public class MsgListResponse {
    private final int code;
    private final MsgListData data;

    public MsgListResponse(JSONObject json) {
        code = json.optInt("code", -1);
        data = new MsgListData(json.optJSONObject("data"));
    }

    public int getCode() {
        return code;
    }

    public MsgListData getData() {
        return data;
    }

    public static class MsgListData {
        private final List<MsgItem> items = new ArrayList<MsgItem>();

        MsgListData(JSONObject json) {
            JSONArray array = json == null ? null : json.optJSONArray("items");
            // Because the null check sits in the loop condition, a missing array runs the loop
            // zero times.
            for (int i = 0; array != null && i < array.length(); i++) {
                items.add(new MsgItem(array.optJSONObject(i)));
            }
        }

        public List<MsgItem> getItems() {
            return items;
        }

        public static class MsgItem {
            private final JSONObject json;

            MsgItem(JSONObject json) {
                this.json = json;
            }

            public String getTitle() {
                // Fields absent from an item read as empty strings; type reads as 0.
                return json.optString("title");
            }

            public String getContent() {
                return json.optString("content");
            }

            public String getDate() {
                return json.optString("date");
            }

            public int getType() {
                return json.optInt("type");
            }

            public String getUrl() {
                return json.optString("url");
            }
        }
    }
}
