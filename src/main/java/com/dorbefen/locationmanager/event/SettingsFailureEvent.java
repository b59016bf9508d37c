/*
 * Immutable pair of a source and a message that describe a failed settings check, with no
 * behavior.
 */
package com.dorbefen.locationmanager.event;

/**
 * Posted on EventBus when the settings check fails.
 */
public class SettingsFailureEvent {
    private final String source;
    private final String message;

    public SettingsFailureEvent(String source, String message) {
        this.source = source;
        this.message = message;
    }

    public String getSource() {
        return source;
    }

    public String getMessage() {
        return message;
    }
}
