// Stand-in for the Douban client's RequestGrantScope, written for this project: the scope names
// that OAuthDoubanProvider.addScope takes.
package com.fenberen.douban;

public class RequestGrantScope {
	public static final String BASIC_COMMON_SCOPE = "douban_basic_common";
	public static final String BASIC_NOTE_SCOPE = "community_basic_note";
	public static final String SHUO_READ_SCOPE = "shuo_basic_r";
	public static final String SHUO_WRITE_SCOPE = "shuo_basic_w";
	public static final String BOOK_READ_SCOPE = "book_basic_r";
	public static final String EVENT_READ_SCOPE = "event_basic_r";
	public static final String EVENT_WRITE_SCOPE = "event_basic_w";
	public static final String MAIL_READ_SCOPE = "douban_basic_mail_r";
	public static final String MAIL_WRITE_SCOPE = "douban_basic_mail_w";
	public static final String MOVIE_READ_SCOPE = "movie_basic_r";
	public static final String MUSIC_READ_SCOPE = "music_basic_r";
}
