/*
 * Keeps a local record of credentials and login times in the app-named private SharedPreferences.
 * A successful login writes the credential pair and the password under fixed keys and appends a
 * timestamped entry to a JSON list. A later check passes only when that list, pruned of entries
 * more than 30 whole days old, still holds the user and the stored pair matches exactly. All state
 * lives in preferences, so separate instances built from the same context read and write the same
 * data.
 */
package com.braromex.svcapture.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.braromex.svcapture.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Use this class to:
 * 1) Mark a successful login (and save username/password locally)
 * 2) Update the time last access for a user
 * 3) Query some user to determine if they have recently used the application and can login
 */
public class CachedLogin {

    private Gson gson;
    private String cachedLoginPreferenceIdentifier;
    private String lastPassKey;
    private String loginPrefix;
    private SharedPreferences sharedPreferences;

    /**
     * All three keys are fixed strings, so every instance shares one credential slot, one password
     * slot and one login list.
     */
    public CachedLogin(Context context) {
        this.cachedLoginPreferenceIdentifier = "CACHED_LOGIN_PREFERENCE_IDENTIFIER";
        this.loginPrefix = "login-";
        this.lastPassKey = "last-used-password";
        this.sharedPreferences =
                context.getSharedPreferences(context.getString(R.string.app_name),
                        Context.MODE_PRIVATE);
        this.gson = new Gson();
    }

    /**
     * The single credential slot is overwritten, so only the most recently marked username can
     * pass validUserAndPass; the login list only grows here, and a user who logs in twice gets two
     * entries.
     */
    public void markSuccessfulLogin(String username, String password) {
        sharedPreferences.edit().putString(loginPrefix,
                gson.toJson(new KeyValue(username, password))).apply();
        sharedPreferences.edit().putString(lastPassKey, password).apply();
        List<Login> logins = recentLogins();
        logins.add(new Login(username, new Date()));
        saveRecentLogins(logins);
    }

    /**
     * Empty or null input fails at once; otherwise the recency check runs first and prunes stale
     * entries before the credentials are compared.
     */
    public boolean hasRecentValidLogin(String username, String password) {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            return false;
        }
        return recentLogin(username) && validUserAndPass(username, password);
    }

    /**
     * Both fields must match exactly, and TextUtils.equals treats two nulls as equal.
     */
    private boolean validUserAndPass(String username, String password) {
        String val = sharedPreferences.getString(loginPrefix, null);
        if (TextUtils.isEmpty(val)) {
            return false;
        }
        KeyValue keyValue = gson.fromJson(val, KeyValue.class);
        return TextUtils.equals(keyValue.key, username) && TextUtils.equals(keyValue.value, password);
    }

    /**
     * Returns the last password marked, or null if none was ever stored.
     */
    public String password() {
        return sharedPreferences.getString(lastPassKey, null);
    }

    /**
     * After pruning, the first list entry for the user is used; since entries are appended, that
     * is the oldest one kept. DateUtils truncates, so a login 30 days and 23 hours old gives 30
     * and still passes.
     */
    private Boolean recentLogin(String username) {
        clearExpiredLogins();

        List<Login> logins = recentLogins();

        if (logins == null || logins.isEmpty()) {
            return false;
        }

        Date date = null;

        for (Login login : logins) {
            if (TextUtils.equals(login.userName, username)) {
                date = login.date;
                break;
            }
        }

        if (date == null) {
            return false;
        }

        // Logins older than 30 days count as expired
        return DateUtils.daysFromDate(date) <= 30;
    }

    /**
     * Rewrites the list keeping only entries at most 30 whole days old; an empty or absent list is
     * left untouched.
     */
    private void clearExpiredLogins() {
        List<Login> logins = recentLogins();
        if (logins == null || logins.isEmpty()) {
            return;
        }
        List<Login> validLogins = new ArrayList<>();
        for (Login login : logins) {
            if (DateUtils.daysFromDate(login.date) <= 30) {
                validLogins.add(login);
            }
        }
        saveRecentLogins(validLogins);
    }

    /**
     * A missing or empty preference yields a fresh mutable list, so callers can add to it
     * directly.
     */
    private List<Login> recentLogins() {
        String wrappedValue =
                sharedPreferences.getString(cachedLoginPreferenceIdentifier, null);

        if (TextUtils.isEmpty(wrappedValue)) {
            return new ArrayList<>();
        }

        // Gson type
        final Type listType = new TypeToken<List<Login>>() {
        }.getType();

        // The TypeToken carries the generic element type so Gson rebuilds Login objects rather
        // than plain maps.
        return gson.fromJson(wrappedValue, listType);
    }

    private void saveRecentLogins(List<Login> logins) {
        String wrappedValue = gson.toJson(logins);
        sharedPreferences.edit()
                .putString(cachedLoginPreferenceIdentifier, wrappedValue).apply();
    }

    /**
     * Gson serialises these public fields by name, so renaming them stops lists already stored
     * from mapping back onto them.
     */
    class Login {
        public String userName;
        public Date date;

        public Login(String username, Date date) {
            this.userName = username;
            this.date = date;
        }
    }

    /**
     * Holds the username in key and the password in value, stored as one JSON object in the
     * credential slot.
     */
    class KeyValue {
        public String key;
        public String value;

        public KeyValue(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }


}
