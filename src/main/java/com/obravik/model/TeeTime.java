package com.obravik.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One tee time of a course as the site serves it. The player flags tell which party sizes can
 * still book it. Tee times sort by their date.
 */
public class TeeTime implements Serializable, Comparable<TeeTime> {
	private static final long serialVersionUID = 1L;

	public String teeTimeId;
	public long courseId;
	public String courseName;
	public Date date;
	public double price;
	public boolean onePlayer;
	public boolean twoPlayers;
	public boolean threePlayers;
	public boolean fourPlayers;
	public boolean fivePlayers;

	public int compareTo(TeeTime another) {
		return date.compareTo(another.date);
	}
}
