/*
 * Stand-in for the voice server's configuration package (com.ibm.voice.server.common.config),
 * which cannot be had here. Only the members that the grammar compiler calls.
 */
package com.ibm.voice.server.common.config;

/**
 * A component's configuration values, read by key.
 */
public interface ConfigComponentService
{
    /** The value configured for the key, or null when there is none. */
    String get(String key);
}
