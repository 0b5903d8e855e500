/*
 * Keeps one ForumAccountManager per module id and fills it from the forum server at
 * settings.ForumUrl: loadForumConfig sets its forumConfig and loadUser sets its user. The token
 * and password pair is one for the whole cache, not one per module. setCredentials must come
 * before loadUser or signOut, which send the pair, while the config and statistics calls send
 * nothing. IOException and JSONException reach the caller, except in signOut, which logs them.
 */
package com.wellaren.manager;

import com.wellaren.data.forum.ForumAccountManager;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.remote.api.ForumApiClient;
import com.wellaren.remote.api.ServiceResult;
import com.wellaren.util.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * One account per forum module, kept, and the credentials that the next sign-in uses. Config, user, sign-out
 * and statistics come from the forum server at the settings' ForumUrl.
 */
public final class AccountCache {
    /**
     * token is the login name; loadUser and signOut send it as the "name" form field.
     */
    public String token;
    public String password;
    private final Map<Long, ForumAccountManager> accounts = new HashMap<>();
    private final ConfigManager.Settings settings;

    public AccountCache(ConfigManager.Settings settings) {
        this.settings = settings;
    }

    /**
     * Creates an account on first request and keeps it, so all callers for an id share one object
     * and see fields set by others. It is synchronized because it is reached from both the main
     * thread and the worker thread.
     */
    public synchronized ForumAccountManager getAccount(long moduleId) {
        ForumAccountManager account = accounts.get(moduleId);
        if (account == null) {
            account = new ForumAccountManager(moduleId);
            accounts.put(moduleId, account);
        }
        return account;
    }

    /**
     * Both must be non-null; empty strings still count as credentials.
     */
    public boolean hasCredentials() {
        return token != null && password != null;
    }

    public void setCredentials(String token, String password) {
        this.token = token;
        this.password = password;
    }

    public void loadForumConfig(long moduleId) throws IOException, JSONException {
        ServiceResult<JSONObject> result = client().call("config");
        // A failed answer leaves the account's earlier forumConfig in place.
        if (result.success) {
            ForumAccountManager.ForumConfig config = new ForumAccountManager.ForumConfig();
            config.guestMemberList = result.data.optString("guestMemberList", null);
            config.registrationEnabled = result.data.optString("registrationEnabled", null);
            config.messagingEnabled = result.data.optString("messagingEnabled", null);
            config.conversationEnabled = result.data.optString("conversationEnabled", null);
            config.guestSearchEnabled = result.data.optString("guestSearchEnabled", null);
            config.hideMemberList = result.data.optString("hideMemberList", null);
            getAccount(moduleId).forumConfig = config;
        }
    }

    /** Signs in with the cached credentials; on success the account's user is set. Null without credentials. */
    public ServiceResult<JSONObject> loadUser(long moduleId) throws IOException, JSONException {
        if (!hasCredentials()) {
            return null;
        }
        ServiceResult<JSONObject> result = client().call("signin", "name", token, "password", password);
        if (result.success) {
            ForumAccountManager.User user = new ForumAccountManager.User();
            // getString throws when id or name is missing, so the user is left unset and the
            // exception reaches the caller.
            user.userId = result.data.getString("id");
            user.userName = result.data.getString("name");
            user.avatarUrl = result.data.optString("avatarUrl", null);
            getAccount(moduleId).user = user;
        }
        // Failed answers are returned too, so the caller can show their message.
        return result;
    }

    /** True when the server ended a session of the cached credentials' member. */
    public boolean signOut(long moduleId) {
        try {
            // Without a pair no request is sent and the result is false; this method changes
            // neither the credentials nor the account.
            return hasCredentials() && client().call("signout", "name", token, "password", password).success;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }

    public ServiceResult<ForumStatistics> getStatistics(long moduleId) throws IOException, JSONException {
        ServiceResult<JSONObject> answer = client().call("statistics");
        ServiceResult<ForumStatistics> result = new ServiceResult<>();
        result.success = answer.success;
        result.message = answer.message;
        // Counts are copied whenever data is present, even on a failed answer; for example, data
        // {"totalOnline": 4} gives totalOnline 4 and leaves the other five null.
        if (answer.data != null) {
            result.data = new ForumStatistics();
            result.data.totalThreads = count(answer.data, "totalThreads");
            result.data.totalPosts = count(answer.data, "totalPosts");
            result.data.totalMembers = count(answer.data, "totalMembers");
            result.data.activeMembers = count(answer.data, "activeMembers");
            result.data.totalOnline = count(answer.data, "totalOnline");
            result.data.guestOnline = count(answer.data, "guestOnline");
        }
        return result;
    }

    private static Long count(JSONObject data, String name) throws JSONException {
        // isNull is true for an absent key as well as for a JSON null.
        return data.isNull(name) ? null : data.getLong(name);
    }

    private ForumApiClient client() {
        // A new client is built per call, so a ForumUrl changed in the settings takes effect on
        // the next request.
        return new ForumApiClient(settings.ForumUrl);
    }
}
