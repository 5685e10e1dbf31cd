package com.privibex.khumam;

/**
 * The cache service as its clients hold it. AudioCacheService implements it.
 */
public interface AudioCacheApi {
}
