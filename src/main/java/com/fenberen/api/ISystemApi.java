/*
 * Declares queries for client version, system properties, adverts and a URL, plus reporting calls
 * that return nothing.
 */
package com.fenberen.api;

import com.fenberen.iMusicException;
import com.fenberen.model.AdvItem;
import com.fenberen.model.ClientVersion;
import com.fenberen.model.SystemProperties;

import java.io.IOException;
import java.util.ArrayList;

public interface ISystemApi {

    ClientVersion queryClientVersion() throws IOException, iMusicException;

    SystemProperties querySystemProperties() throws IOException, iMusicException;

    ArrayList<AdvItem> queryAdvs(int userId) throws IOException, iMusicException;

    String queryUrl() throws IOException, iMusicException;

    /**
     * report and reportUserAction declare no checked exceptions, so callers need no try block.
     */
    void report(String type, String content);

    void reportUserAction(String type, String content, String source);

    /**
     * Declares only IOException, not iMusicException.
     */
    void reportBug(String text) throws IOException;
}
