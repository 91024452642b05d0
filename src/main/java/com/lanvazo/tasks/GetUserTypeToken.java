/*
 * Gson TypeToken subclass that fixes UserProfile as the type GetUserResult parses into.
 */
package com.lanvazo.tasks;

import com.google.gson.reflect.TypeToken;
import com.lanvazo.UserProfile;

class GetUserTypeToken extends TypeToken<UserProfile> {

    GetUserResult result;

    GetUserTypeToken (GetUserResult result) {
        super();
        this.result = result;
    }
}
