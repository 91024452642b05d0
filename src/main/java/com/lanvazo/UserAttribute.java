/*
 * Builds attributes from labels, typing a label as a permission (0) when it is in permissions and
 * as a badge (1) otherwise. UserProfile.commitUser turns type 0 into the PERMISSION_ key prefix.
 */
package com.lanvazo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.google.gson.Gson;

/**
 * A user's permission or badge, serializable to JSON.
 */
public class UserAttribute
{

    public static String []  permissions = { "no-ads", "external-link" };
    public String reference;
    public String name;
    public int type; //  0 P = permission  1 B = badge

    /**
     * "no-ads" yields type 0, and any other label, such as a badge name, yields type 1; reference
     * stays null.
     */
    public static UserAttribute getAttribute(String label){
        Set permissionSet = new HashSet(Arrays.asList(permissions));
        UserAttribute permissionObject = new UserAttribute();
        permissionObject.name = label;
        permissionObject.type =  permissionSet.contains(label)? 0:1 ;
        return permissionObject;
    }

    public String toJson() {
    Gson json = new Gson();
    return json.toJson(this);
}
  }
