package com.obravik.model;

/**
 * The account used on the site. The session fields come from the site's sign-in and are sent
 * with the calls that need the signed-in user.
 */
public class User {
	public String username;
	public String password;
	public boolean loggedIn;
	public long uid;
	public String sessionName;
	public String sessid;
}
