/*
 * Gson TypeToken subclass that fixes an ArrayList of Review as the type GetVisitsResult parses the
 * visits response into.
 */
package com.lanvazo.tasks;

import com.google.gson.reflect.TypeToken;
import com.lanvazo.Review;

import java.util.ArrayList;

class GetVisitsTypeToken extends TypeToken<ArrayList<Review>> {

    GetVisitsResult result;

    GetVisitsTypeToken (GetVisitsResult result) {
        super();
        this.result = result;
    }
}
