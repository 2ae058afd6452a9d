/*
 * Declares ring-tone operations; every method may throw IOException or iMusicException.
 */
package com.fenberen.api;

import com.fenberen.iMusicException;
import com.fenberen.model.RingStatus;

import java.io.IOException;

public interface IRingApi {

    RingStatus queryRingStatus(int trackId) throws IOException, iMusicException;

    int queryRandomKey() throws IOException, iMusicException;

    int orderRing(String ringCode) throws IOException, iMusicException;

    /**
     * Takes the random key as a String, while queryRandomKey returns an int.
     */
    int subscribeRing(String randomKey) throws IOException, iMusicException;
}
