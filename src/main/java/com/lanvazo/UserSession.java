package com.lanvazo;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class UserSession {
    //    JavaBean for the json api, while there are some methods, data is the value for this adapter
    public String UserId;
    public String Token;
    public String Email;
    public String UserStatus;
    public List<Privilege> Privileges = new ArrayList<>();

    //    Grants the permissions of each registered user.
    public void commitPermissions(SharedPreferences.Editor prefsEditor) {
        // A null or non-numeric UserId throws here, before anything is committed.
        prefsEditor.putInt("PGB_USER_ID", Integer.parseInt(UserId));
        // The external-link permission of an earlier session is cleared with the user id; a
        // session that has it sets it again below.
        prefsEditor.remove("PERMISSION_external-link");
        // The user id is committed even when there are no privileges.
        prefsEditor.commit();

        if (Privileges.size() > 0) {
            String PREFIX_PERMISSION = "";
            for (Privilege permission : Privileges) {
                PREFIX_PERMISSION = permission.Type;
                PREFIX_PERMISSION = PREFIX_PERMISSION.concat("_");
                // e.g. Type "PERMISSION" and Name "no-ads" set key PERMISSION_no-ads.
                PREFIX_PERMISSION = PREFIX_PERMISSION.concat(permission.Name);
                prefsEditor.putBoolean(PREFIX_PERMISSION, true);
            }
            prefsEditor.commit();
        }
    }
}
