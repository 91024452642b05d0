/*
 * Holds one message string, read and written directly through its public field.
 */
package com.lanvazo;

public class MessageResponse {
    public String message;

}
