package com.obravik.utils;

import android.content.SharedPreferences;

import com.obravik.model.User;

/**
 * Keeps the user in the shared preferences.
 */
public class PrefUtils {

	public static void saveUser(SharedPreferences prefs, User user) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("username", user.username);
		editor.putString("password", user.password);
		editor.putBoolean("loggedIn", user.loggedIn);
		editor.putLong("uid", user.uid);
		editor.putString("sessionName", user.sessionName);
		editor.putString("sessid", user.sessid);
		editor.commit();
	}

	/**
	 * Returns null when no user is saved.
	 */
	public static User retrieveUser(SharedPreferences prefs) {
		if (!prefs.contains("username")) return null;
		User user = new User();
		user.username = prefs.getString("username", "");
		user.password = prefs.getString("password", "");
		user.loggedIn = prefs.getBoolean("loggedIn", false);
		user.uid = prefs.getLong("uid", 0);
		user.sessionName = prefs.getString("sessionName", null);
		user.sessid = prefs.getString("sessid", null);
		return user;
	}

	public static void cleanUser(SharedPreferences prefs) {
		prefs.edit().clear().commit();
	}
}
