/*
 * Reads the settings resource once, in the constructor, and copies four keys into the public
 * Settings, which other code reads and may overwrite at run time.
 */
package com.wellaren.manager;

import android.content.Context;

import com.nigerian.gospel.music.R;
import com.wellaren.util.ErrorLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Reads the app's settings from res/raw/settings.properties. */
public final class ConfigManager {
    public final Settings settings = new Settings();

    public ConfigManager(Context context) {
        Properties properties = new Properties();
        try (InputStream in = context.getResources().openRawResource(R.raw.settings)) {
            properties.load(in);
        } catch (IOException ex) {
            ErrorLogger.log(ex);
        }
        settings.PrimaryBgColor = properties.getProperty("PrimaryBgColor");
        settings.ActionBarBgColor = properties.getProperty("ActionBarBgColor");
        // Long.parseLong throws NumberFormatException for a missing or non-numeric ForumModuleId,
        // so construction fails in that case; the string keys simply stay null.
        settings.ForumModuleId = Long.parseLong(properties.getProperty("ForumModuleId"));
        settings.ForumUrl = properties.getProperty("ForumUrl");
    }

    public static final class Settings {
        public String PrimaryBgColor;
        public String ActionBarBgColor;
        public long ForumModuleId;
        public String ForumUrl;
    }
}
