/*
 * Stores the signed-in user's name, id, organisation and password, an overriding cloud base URL,
 * the last AV configuration as JSON, and a per-install id, all in one private SharedPreferences
 * file. A single instance owns that file and is built from the Context given to the first
 * getInstance call; later calls ignore their Context. Login state comes solely from a non-empty
 * stored user name, which FantagManager and UserRepository both check.
 */
package com.braromex.svcapture.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class PreferenceManager {

    private static volatile PreferenceManager INSTANCE;
    private SharedPreferences sharedPreferences;

    private static final String PREF_NAME = "BraroMex";

    private static final String PREF_USER_NAME = "user_name";
    private static final String PREF_USER_ID = "user_id";
    private static final String PREF_ORGANIZATION_ID = "organization_id";
    private static final String PREF_USER_PASSWORD = "user_password";
    private static final String PREF_LAST_AV_LIST = "last_av_list";
    private static final String PREF_USER_CLOUD_URL = "overriddenBaseCloudURL";
    private static final String PREF_INSTALL_ID = "install_id";

    public static PreferenceManager getInstance(Context context) {
        if (INSTANCE == null){
            synchronized (PreferenceManager.class){
                if (INSTANCE == null)  {
                    INSTANCE = new PreferenceManager(context);
                }
            }
        }
        return INSTANCE;
    }

    private PreferenceManager(Context context){
          sharedPreferences = context.
                  getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each key is written by its own synchronous commit, so four separate disk writes happen in
     * this order.
     */
    public void saveUserPrefence(String userName, String userId, String organizationId, String password){
        sharedPreferences.edit().putString(PREF_USER_NAME,userName).commit();
        sharedPreferences.edit().putString(PREF_USER_ID,userId).commit();
        sharedPreferences.edit().putString(PREF_ORGANIZATION_ID,organizationId).commit();
        sharedPreferences.edit().putString(PREF_USER_PASSWORD,password).commit();
    }

    /**
     * Clears the user fields and the overridden URL but keeps the install id and the cached AV
     * configuration, so both survive a sign-out.
     */
    public void logOut(){
        sharedPreferences.edit().remove(PREF_USER_ID).commit();
        sharedPreferences.edit().remove(PREF_ORGANIZATION_ID).commit();
        sharedPreferences.edit().remove(PREF_USER_NAME).commit();
        sharedPreferences.edit().remove(PREF_USER_PASSWORD).commit();
        sharedPreferences.edit().remove(PREF_USER_CLOUD_URL).commit();
    }

    /**
     * A null or empty user name counts as signed out, whatever the other keys hold.
     */
    public boolean isUserLoggedIn(){
        return !TextUtils.isEmpty(getUserName());
    }

    public String getUserName(){
        return sharedPreferences.getString(PREF_USER_NAME, null);
    }

    public String getUserId(){
        return sharedPreferences.getString(PREF_USER_ID, null);
    }

    public String getOrganizationId(){
        return sharedPreferences.getString(PREF_ORGANIZATION_ID, null);
    }

    /**
     * Unlike the other getters, a missing password reads as an empty string rather than null.
     */
    public String getPassword(){
        return sharedPreferences.getString(PREF_USER_PASSWORD, "");
    }

    /**
     * Generates a random UUID on the first call and persists it, so later calls return the same
     * value until the app's data is cleared.
     */
    public String getInstallId(){
        if (!sharedPreferences.contains(PREF_INSTALL_ID)) {
            sharedPreferences.edit().putString(PREF_INSTALL_ID, UUID.randomUUID().toString()).commit();
        }
        return sharedPreferences.getString(PREF_INSTALL_ID, null);
    }

    public String getLastAVConfiguration(){
        return sharedPreferences.getString(PREF_LAST_AV_LIST, null);
    }

    /**
     * Uses apply, which queues the write asynchronously, whereas the user fields are written with
     * synchronous commit.
     */
    public void saveLastAVConfiguration(String lastAVConfiguration){
        sharedPreferences.edit().putString(PREF_LAST_AV_LIST, lastAVConfiguration).apply();
    }

    public void saveOverriddenBaseCloudURL(String baseCloudURL) {
        sharedPreferences.edit().putString(PREF_USER_CLOUD_URL, baseCloudURL).commit();
    }

    /**
     * Returns null when no override was saved or after logOut removed it.
     */
    public String getOverriddenBaseCloudURL() {
        return sharedPreferences.getString(PREF_USER_CLOUD_URL,null);
    }
}
