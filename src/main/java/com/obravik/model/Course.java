package com.obravik.model;

/**
 * A golf course as stored in the courses table of the bundled database.
 */
public class Course {
	public int id;
	public long courseId;
	public String name;
	public String address;
	public String city;
	public boolean has18holes;
	public boolean hasDrivingRange;
	public boolean hasInstruction;
	public boolean hasRestaurant;
	public String imageName;
	public String imageUrl;
	public boolean isFavourite;
	public long lastModified;
	public double latitude;
	public double longitude;
	public String longDescription;
	public String phone;
	public double reservationFee;
	public String stateInCountry;
	public String summary;
	public String terms;
	public String zip;
}
