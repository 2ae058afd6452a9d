package com.fenberen.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenberen.AppTestBase;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.Friend;
import com.fenberen.model.PlayList;
import com.fenberen.model.User;

import java.util.ArrayList;

import org.junit.Test;

/** The api classes against the web API stand-in. */
public class ApiStandInTest extends AppTestBase {

	@Test
	public void loginThenTheUsersProfile() throws Exception {
		IUserApi users = iMusicApplication.getInstance().getUserApi();
		User me = users.login(IMSI);
		assertEquals(1, me.getUserId());
		iMusicApplication.getInstance().setUser(me);
		assertEquals("阿杰", users.queryUserInfoById(2).getNickName());
		try {
			users.login("xiaoyu", "wrong");
			throw new AssertionError("a wrong password logs in");
		} catch (iMusicException e) {
			assertTrue(e.getDesc().length() > 0);
		}
	}

	@Test
	public void searchFiltersByTheKeyword() throws Exception {
		iMusicApplication.getInstance().setUser(iMusicApplication.getInstance().getUserApi().login(IMSI));
		PlayList found = iMusicApplication.getInstance().getSearchApi().queryFromServer("稻香", 1);
		assertEquals(1, found.getSize());
		assertEquals("稻香", found.getTrack(0).getTitle());
	}

	@Test
	public void aFollowIsThenListed() throws Exception {
		IUserApi users = iMusicApplication.getInstance().getUserApi();
		iMusicApplication.getInstance().setUser(users.login(IMSI));
		assertTrue(users.follow(1, 3));
		ArrayList<Friend> followed = users.queryFollowers(1, 1, 20);
		boolean listed = false;
		for (Friend f : followed) {
			listed |= f.getUser().getUserId() == 3;
		}
		assertTrue(listed);
	}
}
