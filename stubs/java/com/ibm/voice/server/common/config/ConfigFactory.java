/*
 * Stand-in for the voice server's configuration package (com.ibm.voice.server.common.config),
 * which cannot be had here. The configuration values are the JVM's system properties of the same
 * key; a key that is not set gives null.
 */
package com.ibm.voice.server.common.config;

public class ConfigFactory
{
    public static ConfigComponentService getConfigComponent()
    {
        return new ConfigComponentService() {
            public String get(String key)
            {
                return System.getProperty(key);
            }
        };
    }
}
