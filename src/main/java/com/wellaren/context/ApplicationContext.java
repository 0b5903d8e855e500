/*
 * Builds the app-wide objects once at start-up and shares them through public fields that
 * activities reach by casting getApplicationContext().
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

import com.wellaren.manager.AccountCache;
import com.wellaren.manager.ConfigManager;
import com.wellaren.manager.CredentialStore;

/** The app: its settings, the forum accounts and the stored credentials. */
public class ApplicationContext extends Application {
    public ConfigManager configManager;
    public AccountCache accountCache;
    public CredentialStore credentialStore;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco must be ready before any SimpleDraweeView is inflated.
        Fresco.initialize(this);
        configManager = new ConfigManager(this);
        // AccountCache needs the parsed settings, so ConfigManager is built first.
        accountCache = new AccountCache(configManager.settings);
        credentialStore = new CredentialStore(this);
    }
}
