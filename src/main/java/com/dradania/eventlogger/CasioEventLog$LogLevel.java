/*
 * fromJson reads levels back with valueOf, so an unknown stored name throws
 * IllegalArgumentException.
 */
package com.dradania.eventlogger;

/**
 * Level of an event log entry. It is stored by name.
 */
public enum CasioEventLog$LogLevel {
    DEBUG
}
