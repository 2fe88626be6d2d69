/*
 * Sends a synchronous GET and hands the JSON result to UserInfo.fromJson, with no caching or
 * checks of its own.
 */
package uni.app.UNI333C9F9.service;

import uni.app.UNI333C9F9.api.ApiClient;
import uni.app.UNI333C9F9.model.UserInfo;

/**
 * 用户服务：负责用户资料读取。
 */
public final class UserService {

    private final ApiClient api;

    public UserService(ApiClient api) { this.api = api; }

    public UserInfo getProfile() {
        return UserInfo.fromJson(api.getJsonSync("/api/app/user/profile"));
    }
}
