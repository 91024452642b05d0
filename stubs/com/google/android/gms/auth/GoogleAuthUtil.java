// Stand-in for Google Play services auth (play-services-auth): issues tokens for accounts on the device and keeps them in a registry the stand-in server checks.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GoogleAuthUtil {
    /** Live tokens and the account email each names. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private GoogleAuthUtil() {
    }

    /** A new token naming the account; the account must be on the device (AccountManager). */
    public static String getToken(Context context, Account account, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (account == null || account.name == null || account.name.isEmpty()
                || !Arrays.asList(AccountManager.get(context).getAccountsByType(account.type)).contains(account)) {
            throw new GoogleAuthException("BadUsername");
        }
        String token = "standin-" + account.name + "-" + UUID.randomUUID();
        TOKENS.put(token, account.name);
        return token;
    }

    /** Withdraws a token; the stand-in server then refuses it. */
    public static void clearToken(Context context, String token)
            throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
        if (token != null) TOKENS.remove(token);
    }

    /** Stand-in hook for the stand-in server (not in the real library): the email of a live token, else null. */
    public static String accountForToken(String token) {
        return token == null ? null : TOKENS.get(token);
    }
}
