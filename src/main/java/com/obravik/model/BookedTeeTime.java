package com.obravik.model;

import java.util.Date;

/**
 * A tee time that the signed-in user has booked on the site.
 */
public class BookedTeeTime {
	public String confirmationId;
	public String courseName;
	public Date date;
	public int players;
}
