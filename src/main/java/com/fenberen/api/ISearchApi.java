/*
 * Declares keyword searches over several sources that return a PlayList, plus radio search and
 * input suggestions.
 */
package com.fenberen.api;

import com.fenberen.iMusicException;
import com.fenberen.model.Keyword;
import com.fenberen.model.PlayList;
import com.fenberen.model.RadioInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public interface ISearchApi {

    /**
     * The four source-specific lookups declare no checked exceptions, unlike queryFromServer.
     */
    PlayList queryFromLocal(String keyword);

    PlayList queryFromBuffer(String keyword);

    PlayList queryFromLocalMusic(String keyword);

    PlayList queryFromFavorites(String keyword);

    /**
     * The only PlayList query that takes a page number for paging; it can throw IOException or
     * iMusicException.
     */
    PlayList queryFromServer(String keyword, int page) throws IOException, iMusicException;

    /**
     * 搜索电台相关结果。
     *
     * @param userId   用户ID
     * @param keyword  关键字
     * @param start    开始位置
     * @param rows     显示条数
     */
    ArrayList<RadioInfo> searchRadioList(int userId, String keyword, int start, int rows)
            throws IOException, iMusicException;

    /**
     * 搜索框的输入提示：与关键字匹配的搜索词。出错时返回空列表，不抛出异常。
     *
     * @param keyword 已输入的文字
     */
    List<Keyword> queryKeyword(String keyword);
}
