package com.obravik.utils.drupal;

import com.obravik.model.BookedTeeTime;
import com.obravik.model.Course;
import com.obravik.model.TeeTime;
import com.obravik.model.User;
import com.obravik.utils.Tools;
import com.obravik.utils.json.JSONEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the booking site's services. Every call posts JSON and reads JSON back; a refusal
 * from the site, or a site that can't be reached, throws.
 */
public class DrupalUtility {

	/**
	 * The site's address. The system property "obravik.site" points the app at another one.
	 */
	public static final String SITE = "http://www.obravik.example";

	/**
	 * The cookie of the session that the last sign-in opened, until logout ends it.
	 */
	private static String sessionCookie;

	public static String getSiteUrl() {
		return System.getProperty("obravik.site", SITE);
	}

	private static JSONObject post(String service, JSONObject json, String cookie) throws Exception {
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(getSiteUrl() + "/api/" + service);
			httpPost.setEntity(new JSONEntity(json));
			if (cookie != null) httpPost.setHeader("Cookie", cookie);
			HttpResponse response = httpClient.execute(httpPost);
			String result = Tools.convertStreamToString(response.getEntity().getContent());
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new IOException(service + ": " + response.getStatusLine() + " " + result);
			}
			return new JSONObject(result);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	private static String cookie(User user) {
		return user.sessionName + "=" + user.sessid;
	}

	public static User signinWithUsername(String username, String password) throws Exception {
		JSONObject json = new JSONObject();
		json.put("username", username);
		json.put("password", password);
		JSONObject result = post("user/login", json, null);
		User user = new User();
		user.uid = result.getJSONObject("user").getLong("uid");
		user.sessionName = result.getString("session_name");
		user.sessid = result.getString("sessid");
		sessionCookie = cookie(user);
		return user;
	}

	/**
	 * Ends the session of the last sign-in on the site. With none open there is nothing to end.
	 */
	public static void logout() throws Exception {
		if (sessionCookie != null) {
			post("user/logout", new JSONObject(), sessionCookie);
			sessionCookie = null;
		}
	}

	/**
	 * The site's courses, with every column that DatabaseAdapter.updateCourse writes. imageUrl is
	 * the address of the course's picture; its thumbnail is beside it under "thmb_" + imageName.
	 */
	public static ArrayList<Course> getCourses() throws Exception {
		JSONArray list = post("courses", new JSONObject(), null).getJSONArray("courses");
		ArrayList<Course> courses = new ArrayList<Course>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject obj = list.getJSONObject(i);
			Course course = new Course();
			course.courseId = obj.getLong("course_id");
			course.name = obj.getString("course_name");
			course.address = obj.getString("address");
			course.city = obj.getString("city");
			course.has18holes = obj.getBoolean("has_18_holes");
			course.hasDrivingRange = obj.getBoolean("has_driving_range");
			course.hasInstruction = obj.getBoolean("has_instruction");
			course.hasRestaurant = obj.getBoolean("has_restaurant");
			course.imageName = obj.getString("image_name");
			course.imageUrl = obj.getString("image_url");
			course.lastModified = obj.getLong("last_modified");
			course.latitude = obj.getDouble("latitude");
			course.longitude = obj.getDouble("longitude");
			course.longDescription = obj.getString("long_description");
			course.phone = obj.getString("phone");
			course.reservationFee = obj.getDouble("reservation_fee");
			course.stateInCountry = obj.getString("state_in_country");
			course.summary = obj.getString("summary");
			course.terms = obj.getString("terms");
			course.zip = obj.getString("zip");
			courses.add(course);
		}
		return courses;
	}

	/**
	 * The course's tee times, one list a day, today first.
	 */
	public static ArrayList<ArrayList<TeeTime>> getTeeTimes(long courseId) throws Exception {
		JSONObject json = new JSONObject();
		json.put("course_id", courseId);
		JSONArray days = post("teetimes", json, null).getJSONArray("days");
		ArrayList<ArrayList<TeeTime>> timesByDay = new ArrayList<ArrayList<TeeTime>>();
		for (int i = 0; i < days.length(); i++) {
			JSONArray day = days.getJSONArray(i);
			ArrayList<TeeTime> times = new ArrayList<TeeTime>();
			for (int j = 0; j < day.length(); j++) {
				JSONObject obj = day.getJSONObject(j);
				TeeTime teeTime = new TeeTime();
				teeTime.teeTimeId = obj.getString("id");
				teeTime.courseId = courseId;
				teeTime.courseName = obj.getString("course_name");
				teeTime.date = new Date(obj.getLong("time"));
				teeTime.price = obj.getDouble("price");
				int places = obj.getInt("players");
				teeTime.onePlayer = places >= 1;
				teeTime.twoPlayers = places >= 2;
				teeTime.threePlayers = places >= 3;
				teeTime.fourPlayers = places >= 4;
				teeTime.fivePlayers = places >= 5;
				times.add(teeTime);
			}
			timesByDay.add(times);
		}
		return timesByDay;
	}

	/**
	 * Books the tee time for that many players as the user and returns the confirmation id.
	 */
	public static String bookTeeTime(User user, TeeTime teeTime, int players) throws Exception {
		JSONObject json = new JSONObject();
		json.put("teetime_id", teeTime.teeTimeId);
		json.put("players", players);
		return post("booking/book", json, cookie(user)).getString("confirmation_id");
	}

	public static ArrayList<BookedTeeTime> getBookedTeeTimes(User user) throws Exception {
		JSONArray bookings = post("booking/list", new JSONObject(), cookie(user)).getJSONArray("bookings");
		ArrayList<BookedTeeTime> times = new ArrayList<BookedTeeTime>();
		for (int i = 0; i < bookings.length(); i++) {
			JSONObject obj = bookings.getJSONObject(i);
			BookedTeeTime booked = new BookedTeeTime();
			booked.confirmationId = obj.getString("confirmation_id");
			booked.courseName = obj.getString("course_name");
			booked.date = new Date(obj.getLong("time"));
			booked.players = obj.getInt("players");
			times.add(booked);
		}
		return times;
	}

	public static void cancelTeeTime(User user, String confirmationId) throws Exception {
		JSONObject json = new JSONObject();
		json.put("confirmation_id", confirmationId);
		post("booking/cancel", json, cookie(user));
	}
}
