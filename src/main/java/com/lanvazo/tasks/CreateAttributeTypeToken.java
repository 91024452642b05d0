/*
 * Gson TypeToken subclass that fixes UserProfile as the type CreateAttributeResult parses into.
 */
package com.lanvazo.tasks;

import com.google.gson.reflect.TypeToken;
import com.lanvazo.UserProfile;

class CreateAttributeTypeToken extends TypeToken<UserProfile> {

    CreateAttributeResult result;

    CreateAttributeTypeToken(CreateAttributeResult result) {
        super();
        this.result = result;
    }
}
