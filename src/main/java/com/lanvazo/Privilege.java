/*
 * Plain data for one privilege; UserSession joins Type and Name with an underscore into a
 * preference key.
 */
package com.lanvazo;

public class Privilege {

   public int PrivilegeId;
   public String Name;
   public String Type ;

}
