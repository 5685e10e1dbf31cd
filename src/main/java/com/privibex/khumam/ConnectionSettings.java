/*
 * Three static checks that each return a constant true, taking no input and reading no state.
 */
package com.privibex.khumam;

/**
 * The app's connection settings. The app has no screen or stored value that changes them, so
 * each keeps its default, which allows.
 */
public class ConnectionSettings {
    
    public static boolean isAllowed() {
        return true;
    }
    
    public static boolean isCachingEnabled() {
        return true;
    }
    
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
    
}
