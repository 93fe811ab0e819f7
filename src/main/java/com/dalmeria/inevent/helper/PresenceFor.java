package com.dalmeria.inevent.helper;

/**
 * What a presence list is taken for. Stored by name in Enrollment rows.
 */
public enum PresenceFor {
    UNDEFINED, EVENT, LECTURE
}
