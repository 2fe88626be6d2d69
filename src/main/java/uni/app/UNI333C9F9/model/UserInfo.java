/*
 * Parses, serializes and formats a user's profile: id, phone, nickname and avatar.
 */
package uni.app.UNI333C9F9.model;

import org.json.JSONObject;

import uni.app.UNI333C9F9.util.JsonValues;

public class UserInfo {
    public long id;
    public String phone = "";
    public String nickname = "";
    public String avatar = "";

    public static UserInfo fromJson(JSONObject o) {
        UserInfo u = new UserInfo();
        if (o == null) return u;
        u.id = o.optLong("id", 0L);
        u.phone = JsonValues.optString(o, "phone", "");
        u.nickname = JsonValues.optString(o, "nickname", "");
        u.avatar = JsonValues.optString(o, "avatar", "");
        return u;
    }

    /**
     * Returns the nested userInfo object of a login response, or null when the input is null or
     * holds no object under that key.
     */
    public static JSONObject fromLoginData(JSONObject o) {
        if (o == null) return null;
        return o.optJSONObject("userInfo");
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            o.put("phone", phone);
            o.put("nickname", nickname);
            o.put("avatar", avatar);
        } catch (Exception ignored) {}
        return o;
    }

    public static String idLine(UserInfo u) {
        // An id of zero or below, including the default, displays as --.
        return (u == null || u.id <= 0L) ? "--" : String.valueOf(u.id);
    }

    public static String displayName(UserInfo u) {
        if (u == null) return "微圈快截图用户";
        if (u.nickname != null && !u.nickname.isEmpty()) return u.nickname;
        if (u.phone != null && !u.phone.isEmpty()) {
            // An 11-character phone keeps its first three and last four characters, e.g.
            // 12345678901 becomes 123****8901. Other lengths are shown unmasked.
            if (u.phone.length() == 11) {
                return u.phone.substring(0, 3) + "****" + u.phone.substring(7);
            }
            return u.phone;
        }
        return "微圈快截图用户";
    }
}
