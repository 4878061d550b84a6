package com.quarotor.branded.helper;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;

public class Utility {

    /**
     * Name of the setting that points the app at the station's site.
     */
    public static final String BASE_URL_SETTING = "base_url";

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /**
     * Whether this build is the multi-station radioPup variant.
     */
    public static boolean isRadiopup() {
        return BrandedApplication.getContext().getResources().getBoolean(R.bool.is_radiopup);
    }

    /**
     * The station site's base URL, without a trailing slash: the stored setting, else the build's.
     */
    public static String buildBaseUrl(Context context) {
        String baseUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(BASE_URL_SETTING, context.getString(R.string.base_url));
        return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }
}
