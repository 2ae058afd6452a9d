package com.fenberen.api;

import com.fenberen.iMusicException;
import com.fenberen.model.RingStatus;

import java.io.IOException;

public interface IRingApi {

    RingStatus queryRingStatus(int cid) throws IOException, iMusicException;

    int queryRandomKey() throws IOException, iMusicException;

    /**
     * Here cid is a String, while queryRingStatus takes it as an int.
     */
    int orderRing(String cid) throws IOException, iMusicException;

    int subscribeRing(String cid) throws IOException, iMusicException;
}
