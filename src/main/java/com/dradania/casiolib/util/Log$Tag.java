/*
 * Renaming a constant changes the tag under which its lines appear in logcat.
 */
package com.dradania.casiolib.util;

/**
 * Log tags of the library. The constant name is the logcat tag.
 */
public enum Log$Tag {
    BLUETOOTH,
    OTHER
}
