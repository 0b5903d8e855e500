/*
 * Stores each pair in the private "credentials" preferences under keys built from the module id,
 * so module 1 uses token_1 and password_1 and modules never share a pair.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.data.forum.ForumAccountManager;

/** Keeps each forum account's token (its login name) and password across restarts. */
public final class CredentialStore {
    private final SharedPreferences preferences;

    public CredentialStore(Context context) {
        preferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
    }

    public String getToken(ForumAccountManager account) {
        // Returns null when nothing has been stored for this module.
        return preferences.getString("token_" + account.moduleId, null);
    }

    public String getPassword(ForumAccountManager account) {
        return preferences.getString("password_" + account.moduleId, null);
    }

    public void setToken(ForumAccountManager account, String token) {
        // apply writes to disk later, but a following get already sees the new value.
        preferences.edit().putString("token_" + account.moduleId, token).apply();
    }

    public void setPassword(ForumAccountManager account, String password) {
        preferences.edit().putString("password_" + account.moduleId, password).apply();
    }
}
