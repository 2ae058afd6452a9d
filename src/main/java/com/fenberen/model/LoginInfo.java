package com.fenberen.model;

import java.util.ArrayList;

/**
 * The login entries and the random/timestamp the login has to sign.
 */
public class LoginInfo {

	private ArrayList<Login> list;
	private String random4Login;
	private String timestamp4Login;

	public ArrayList<Login> getList() {
		return list;
	}

	public void setList(ArrayList<Login> list) {
		this.list = list;
	}

	public String getRandom4Login() {
		return random4Login;
	}

	public void setRandom4Login(String random4Login) {
		this.random4Login = random4Login;
	}

	public String getTimestamp4Login() {
		return timestamp4Login;
	}

	public void setTimestamp4Login(String timestamp4Login) {
		this.timestamp4Login = timestamp4Login;
	}
}
