package com.fenberen.api;

import com.fenberen.iMusicException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Takes the same clientType, version and deviceType strings as GetHomeModules in IRadioApi.
 */
public interface ITaskApi {
    /**
     * 获取任务中心任务集合
     */
    ArrayList<HashMap<String, Object>> GetHomeTasks(int userId, String clientType, String version, String deviceType) throws IOException, iMusicException;
}
