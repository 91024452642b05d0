package com.lanvazo;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class UserProfile {
    public String user_id;
    public String user_type;
    public String user_status;
    public String created;
    public String email;
    public List<UserAttribute> attributes = new ArrayList<>();

    //    Grants the permissions of each registered user.
    public boolean commitUser(SharedPreferences.Editor prefsEditor) {
        String PREFIX_LABEL = "";
        boolean noAdsPermission = false;
        // A null or non-numeric user_id throws before any key is written.
        prefsEditor.putInt("PGB_USER_ID", Integer.parseInt(user_id));
        // A revoked external-link permission is cleared; a profile that has it sets it again below.
        prefsEditor.remove("PERMISSION_external-link");

        if (attributes.size() > 0) {
            for (int i = 0; i < attributes.size(); i++) {
                // Type 0 maps to PERMISSION_, any other value to BADGE_.
                if (attributes.get(i).type == 0) {
                    PREFIX_LABEL = "PERMISSION_";
                } else {
                    PREFIX_LABEL = "BADGE_";
                }
                if (PREFIX_LABEL.concat(attributes.get(i).name).equals("PERMISSION_no-ads")){
                    noAdsPermission = true;
                }
                prefsEditor.putBoolean(PREFIX_LABEL.concat(attributes.get(i).name), true);
            }
        }
        // Clears a stale no-ads grant when this profile lacks it; earlier badges stay true.
        if (!noAdsPermission){
            prefsEditor.remove("PERMISSION_no-ads");
        }
        // Returns whether the preference write succeeded.
        return prefsEditor.commit();
    }

    public boolean hasAttribute(SharedPreferences facade, String attributekey) {
        // A key never written reads as false.
        boolean testValue = facade.getBoolean(attributekey, false);
        return testValue;
    }
}
