/*
 * Keeps the Token Base64-encoded in private preferences; storing null removes it, and an empty
 * store loads null.
 */
package com.google.androidbrowserhelper.trusted;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;

/**
 * Stand-in for the browser helper library's token store: keeps the verified browser's Token in
 * the app's SharedPreferences.
 */
public class SharedPreferencesTokenStore implements TokenStore {
    private static final String KEY = "token";
    private final SharedPreferences prefs;

    public SharedPreferencesTokenStore(Context context) {
        prefs = context.getSharedPreferences("digicom_token_store", Context.MODE_PRIVATE);
    }

    @Override
    public void store(Token token) {
        if (token == null) {
            prefs.edit().remove(KEY).apply();
        } else {
            prefs.edit().putString(KEY, Base64.encodeToString(token.serialize(), Base64.NO_WRAP)).apply();
        }
    }

    @Override
    public Token load() {
        String stored = prefs.getString(KEY, null);
        return stored == null ? null : Token.deserialize(Base64.decode(stored, Base64.NO_WRAP));
    }
}
