/*
 * Keeps course records in a local SQLite file and maps its rows to Course objects and back.
 * createDataBase runs first: if the file at DB_PATH cannot be opened, it lets the helper create
 * the file and then overwrites it with a bundled asset. open() must run next to set mDb, the
 * handle that every query, insert, update and transaction method uses, and close() releases that
 * handle along with the helper's own. Courses are matched by course_id rather than by the local id
 * column, and each read method uses the same 22-column projection, read by fixed index.
 */
package com.obravik.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.obravik.model.Course;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The helper opens the file named DB_NAME at version 1, which is the same file open() later opens
 * directly.
 */
public class DatabaseAdapter extends SQLiteOpenHelper {
	
	/**
	 * This must name the same file the helper creates for DB_NAME, so the constructor takes it
	 * from the context's database path. createDataBase makes the file through the helper and then
	 * overwrites it at this path.
	 */
	private static String DB_PATH;
	private static String DB_NAME = "obravik.db";
	
	private static final String TABLE_COURSES = "courses";
	/**
	 * Set only by open(), so every course and transaction method needs open() to have run first.
	 */
	private SQLiteDatabase mDb;
	private Context mCtx;
	
	/**
	 * The column order here matches the projection and the cursor indexes 0 to 21 used by the read
	 * methods, and each flag is a TINYINT holding 1 or 0. id is the local autoincrement key, while
	 * course_id is the value used by every lookup, update and delete.
	 */
	private static final String CREATE_COURSES_TABLE
    = "create table " + TABLE_COURSES + " (id integer primary key autoincrement, " +
      "course_id integer, "+ "course_name varchar(255), "+ "address varchar(255), "+
      "city varchar(255), "+ "has_18_holes TINYINT, "+ "has_driving_range TINYINT, "+
      "has_instruction TINYINT, "+ "has_restaurant TINYINT, "+ "image_name varchar(255), "+
      "image_url varchar(255),"+ "is_favourite TINYINT, "+ "last_modified long, "+
      "latitude double, "+ "longitude double, "+ "long_description varchar(255), "+
      "phone varchar(255), "+ "reservation_fee double, "+ "state_in_country varchar(255)," +
      "summary varchar(255), "+ "terms varchar(255), "+"zip varchar(255)"+")";

	public void createDataBase() {
    	// Existence is tested by trying to open the file, not by checking the path.
    	boolean dbExist = checkDataBase();
    	if(!dbExist){
        	// Lets the helper create the empty file, running onCreate, so the copy below writes
        	// over an existing database file.
        	this.getReadableDatabase();
        	try {
    			copyDataBase();
    		} catch (IOException e) {
        		e.printStackTrace();
        		// A copy failure is rethrown as an unchecked Error, so callers need no catch but
        		// cannot go on with the setup.
        		throw new Error("Error copying database");
        	}
    	}
    }
	private boolean checkDataBase() {
		SQLiteDatabase checkDB = null;
    	try{
    		String myPath = DB_PATH + DB_NAME;
    		// The file is opened read-write, so an existing but unwritable file is treated the
    		// same as a missing one and gets copied over.
    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    		
    	}catch(SQLiteException e){
    		//database does't exist yet.
    	}
    	if(checkDB != null){
    		checkDB.close();
    	}
    	// True only when the open succeeded; the probe handle is closed before returning.
    	return checkDB != null ? true : false;
	}
	
	private void copyDataBase() throws IOException{
    	// The asset opened here is copied byte for byte over the file the helper just created.
    	InputStream myInput = mCtx.getAssets().open("obravik.mp3");
    	
    	// path to the just created empty db
    	String outFileName = DB_PATH + DB_NAME;

    	//Open the empty db as the output stream
    	OutputStream myOutput = new FileOutputStream(outFileName);

    	//transfer bytes from the input file to the output file
    	byte[] buffer = new byte[1024];
    	int length;
    	// read returns -1 at the end of the stream, so only a positive count continues the loop;
    	// each chunk is at most 1024 bytes.
    	while ((length = myInput.read(buffer))>0){
    		myOutput.write(buffer, 0, length);
    	}

    	//Close the streams
    	myOutput.flush();
    	myOutput.close();
    	myInput.close();
	}
	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_COURSES_TABLE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table with all stored courses and recreates it empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_COURSES);
		onCreate(db);
	}
	
	public DatabaseAdapter(Context ctx){
		// onUpgrade compares the stored version against the 1 passed here.
		super(ctx,DB_NAME,null,1);
		this.mCtx = ctx;
		// DB_PATH ends with a slash, so DB_PATH + DB_NAME gives the full file path. Because the
		// field is static, each new instance overwrites it.
		DB_PATH = ctx.getDatabasePath(DB_NAME).getParent() + "/";
	}
	
	public synchronized DatabaseAdapter open() throws SQLException {
        // Opens a second handle directly on the file rather than through getWritableDatabase, so
        // the copied file is used as it stands.
        mDb = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        return this;
    }
	
	/**
	 * Transaction calls go to mDb under SQLite's rule: endTransaction commits only if
	 * setTransactionSuccessful was called after beginTransaction, and otherwise rolls back.
	 */
	public void beginTransaction(){
		mDb.beginTransaction();
	}
	
	public void endTransaction(){
		mDb.endTransaction();
	}
	
	public void setTransactionSuccessful(){
		mDb.setTransactionSuccessful();
	}
	
	public synchronized void close() {
        try{
        	// Exceptions are swallowed, so close() can be called even if open() never ran and mDb
        	// is null.
        	mDb.close();
        }catch(Exception e){
        	//Nothing to do here.
        }
        // The helper's own handle, which createDataBase opens.
        super.close();
     }
	
	/*
	 * COURSE METHODS
	 */
	
	public void insertOrUpdateCourse(Course course){
		// Upsert keyed on course_id: a found row is updated, and otherwise a new row is inserted.
		Course dbCourse = findCourseById(course.courseId);
		if (dbCourse==null){
			insertCourse(course);
		}else{
			updateCourse(course);
		}
	}
	
	public void updateAllCourses(ArrayList<Course> courses){
		try{
			// All inserts and updates share one transaction. If any course throws, finally ends
			// the transaction without success and every change in the batch is rolled back.
			beginTransaction();
			for (Course course : courses) {
				Course dbCourse = findCourseById(course.courseId);
				if (dbCourse==null){
					insertCourse(course);
				}else{
					updateCourse(course);
				}
			}
			// Reached only after the whole loop has finished.
			setTransactionSuccessful();
		}finally{
			endTransaction();
		}
	}
	
	public Course findCourseById(long courseId){
		Cursor cur = null;
		Course course = null;
		try{
			// The id is concatenated into the selection. If several rows share a course_id, only
			// the first is read.
			cur = mDb.query(TABLE_COURSES, new String[] {
					"id", 
					"course_id", 
					"course_name", 
					"address", 
					"city", 
					"has_18_holes", 
					"has_driving_range",
					"has_instruction",
					"has_restaurant",
					"image_name",
					"image_url",
					"is_favourite",
					"last_modified",
					"latitude",
					"longitude",
					"long_description",
					"phone",
					"reservation_fee",
					"state_in_country",
					"summary",
					"terms",
					"zip"
					}, 
					"course_id="+courseId, 
					null, null, null, null, null);
			if (cur!=null){
				// No matching row leaves course null, which is how callers such as
				// insertOrUpdateCourse detect a missing course.
				if (cur.getCount()>0){
					cur.moveToFirst();
					course = new Course();
					course.id = cur.getInt(0);
					course.courseId = cur.getInt(1);
					course.name = cur.getString(2);
					course.address = cur.getString(3);
					course.city = cur.getString(4);
					// A flag is true only when the stored value is exactly 1.
					course.has18holes = (cur.getInt(5)==1) ? true: false; 
					course.hasDrivingRange = (cur.getInt(6)==1) ? true: false;
					course.hasInstruction = (cur.getInt(7)==1) ? true: false;
					course.hasRestaurant = (cur.getInt(8)==1) ? true: false;
					course.imageName = cur.getString(9);
					course.imageUrl = cur.getString(10);
					course.isFavourite = (cur.getInt(11)==1) ? true: false;
					course.lastModified = cur.getLong(12);
					course.latitude = cur.getDouble(13);
					course.longitude = cur.getDouble(14);
					course.longDescription = cur.getString(15);
					course.phone = cur.getString(16);
					course.reservationFee = cur.getDouble(17);
					course.stateInCountry = cur.getString(18);
					course.summary = cur.getString(19);
					course.terms = cur.getString(20);
					course.zip = cur.getString(21);
				}
			}
		}catch(Exception e){
			// Any read error also returns null, the same result as no match.
			System.out.println();
		}finally{
			if (cur!=null){
				cur.close();
			}
		}
		return course;
	}
	
	/**
	 * Returns the new row id from SQLiteDatabase.insert, or -1 on error.
	 */
	public long insertCourse(Course course) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("course_id", course.courseId);
        initialValues.put("course_name", course.name);
        initialValues.put("address", course.address);
        initialValues.put("city", course.city);
        // ContentValues stores a boolean as 1 or 0, which matches the ==1 checks in the read
        // methods.
        initialValues.put("has_18_holes", course.has18holes);
        initialValues.put("has_driving_range", course.hasDrivingRange);
        initialValues.put("has_instruction", course.hasInstruction);
        initialValues.put("has_restaurant", course.hasRestaurant);
        initialValues.put("image_name", course.imageName);
        initialValues.put("image_url", course.imageUrl);
        initialValues.put("is_favourite", course.isFavourite);
        initialValues.put("last_modified", course.lastModified);
        initialValues.put("latitude", course.latitude);
        initialValues.put("longitude", course.longitude);
        initialValues.put("long_description", course.longDescription);
        initialValues.put("phone", course.phone);
        initialValues.put("reservation_fee", course.reservationFee);
        initialValues.put("state_in_country", course.stateInCountry);
        initialValues.put("summary", course.summary);
        initialValues.put("terms", course.terms);
        initialValues.put("zip", course.zip);

        return mDb.insert(TABLE_COURSES, null, initialValues);
    }
	
	/**
	 * is_favourite is left out, so refreshing a course keeps the user's favourite flag. Returns
	 * the number of rows changed, which is 0 if the course_id is absent.
	 */
	public long updateCourse(final Course course) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("course_id", course.courseId);
        initialValues.put("course_name", course.name);
        initialValues.put("address", course.address);
        initialValues.put("city", course.city);
        initialValues.put("has_18_holes", course.has18holes);
        initialValues.put("has_driving_range", course.hasDrivingRange);
        initialValues.put("has_instruction", course.hasInstruction);
        initialValues.put("has_restaurant", course.hasRestaurant);
        initialValues.put("image_name", course.imageName);
        initialValues.put("image_url", course.imageUrl);
        initialValues.put("last_modified", course.lastModified);
        initialValues.put("latitude", course.latitude);
        initialValues.put("longitude", course.longitude);
        initialValues.put("long_description", course.longDescription);
        initialValues.put("phone", course.phone);
        initialValues.put("reservation_fee", course.reservationFee);
        initialValues.put("state_in_country", course.stateInCountry);
        initialValues.put("summary", course.summary);
        initialValues.put("terms", course.terms);
        initialValues.put("zip", course.zip);

        return mDb.update(TABLE_COURSES, initialValues, 
        				  "course_id="+course.courseId, null);
    }
	
	/**
	 * Returns every row. An empty table gives an empty list, because after moveToFirst on no rows
	 * isAfterLast is already true.
	 */
	public synchronized ArrayList<Course> fetchAllCourses() {
		ArrayList<Course> courses = new ArrayList<Course>();
		Cursor cur = mDb.query(TABLE_COURSES, 
						new String[] {"id", "course_id", "course_name", 
									  "address", "city", "has_18_holes", 
									  "has_driving_range", "has_instruction", "has_restaurant",
									  "image_name", "image_url", "is_favourite", "last_modified", 
									  "latitude", "longitude", "long_description", 
									  "phone", "reservation_fee", "state_in_country",
									  "summary", "terms", "zip"}, 
						null, null, null, null, null, null);
		try{
			// If an exception interrupts the loop, the stack trace is printed and the courses read
			// so far are returned.
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				Course course = new Course();
				course.id = cur.getInt(0);
				course.courseId = cur.getInt(1);
				course.name = cur.getString(2);
				course.address = cur.getString(3);
				course.city = cur.getString(4);
				course.has18holes = (cur.getInt(5)==1) ? true: false; 
				course.hasDrivingRange = (cur.getInt(6)==1) ? true: false;
				course.hasInstruction = (cur.getInt(7)==1) ? true: false;
				course.hasRestaurant = (cur.getInt(8)==1) ? true: false;
				course.imageName = cur.getString(9);
				course.imageUrl = cur.getString(10);
				course.isFavourite = (cur.getInt(11)==1) ? true: false;
				course.lastModified = cur.getLong(12);
				course.latitude = cur.getDouble(13);
				course.longitude = cur.getDouble(14);
				course.longDescription = cur.getString(15);
				course.phone = cur.getString(16);
				course.reservationFee = cur.getDouble(17);
				course.stateInCountry = cur.getString(18);
				course.summary = cur.getString(19);
				course.terms = cur.getString(20);
				course.zip = cur.getString(21);
				
				courses.add(course);
				cur.moveToNext();
			}
			return courses;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Runs before either return hands back the list, so the cursor is always closed.
			cur.close();
		}
		return courses;
	}
	
	/**
	 * Returns the number of rows whose course_id matched.
	 */
	public long updateCourseToFavourite(Long courseId, boolean isFavourite) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("is_favourite", isFavourite);
        return mDb.update(TABLE_COURSES, initialValues, "course_id="+courseId, null);
    }
	
	/**
	 * There is no selection, so every row loses its favourite flag; returns how many rows were
	 * changed.
	 */
	public long cleanFavouriteCourses() {
        ContentValues initialValues = new ContentValues();
        initialValues.put("is_favourite", false);
        return mDb.update(TABLE_COURSES, initialValues, null, null);
    }
	
	public ArrayList<Course> fetchFavouriteCourses(){
		ArrayList<Course> courses = new ArrayList<Course>();
		// Same projection and row mapping as fetchAllCourses, limited to rows whose flag is 1.
		Cursor cur = mDb.query(
				TABLE_COURSES, 
				new String[] {"id", "course_id", "course_name", 
							  "address", "city", "has_18_holes", 
							  "has_driving_range", "has_instruction", "has_restaurant",
							  "image_name", "image_url", "is_favourite", "last_modified", 
							  "latitude", "longitude", "long_description", 
							  "phone", "reservation_fee", "state_in_country",
							  "summary","terms", "zip"}, 
				"is_favourite=1", 
				null, null, null, null, null);
		try{
			cur.moveToFirst();
			while (!cur.isAfterLast()){
				Course course = new Course();
				course.id = cur.getInt(0);
				course.courseId = cur.getInt(1);
				course.name = cur.getString(2);
				course.address = cur.getString(3);
				course.city = cur.getString(4);
				course.has18holes = (cur.getInt(5)==1) ? true: false; 
				course.hasDrivingRange = (cur.getInt(6)==1) ? true: false;
				course.hasInstruction = (cur.getInt(7)==1) ? true: false;
				course.hasRestaurant = (cur.getInt(8)==1) ? true: false;
				course.imageName = cur.getString(9);
				course.imageUrl = cur.getString(10);
				course.isFavourite = (cur.getInt(11)==1) ? true: false;
				course.lastModified = cur.getLong(12);
				course.latitude = cur.getDouble(13);
				course.longitude = cur.getDouble(14);
				course.longDescription = cur.getString(15);
				course.phone = cur.getString(16);
				course.reservationFee = cur.getDouble(17);
				course.stateInCountry = cur.getString(18);
				course.summary = cur.getString(19);
				course.terms = cur.getString(20);
				course.zip = cur.getString(21);
				
				courses.add(course);
				cur.moveToNext();
			}
			return courses;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			cur.close();
		}
		return courses;
	}
	
	public ArrayList<Course> filterCourses(String searchText){
		ArrayList<Course> courses = new ArrayList<Course>();
		// Wraps the text for a substring LIKE, so "lake" becomes "%lake%" and matches "Blue Lake
		// Links", since SQLite LIKE ignores ASCII case. The pattern is passed as bind arguments,
		// and any % or _ the user types still acts as a wildcard.
		String pattern = "%"+searchText+"%";
		Cursor cur = mDb.query(
				TABLE_COURSES, 
				new String[] {"id", "course_id", "course_name", 
							  "address", "city", "has_18_holes", 
							  "has_driving_range", "has_instruction", "has_restaurant",
							  "image_name", "image_url", "is_favourite", "last_modified", 
							  "latitude", "longitude", "long_description", 
							  "phone", "reservation_fee", "state_in_country",
							  "summary","terms", "zip"}, 
				"course_name like ? OR long_description like ?", 
				new String[] {pattern, pattern}, null, null, null, null);
		try{
			cur.moveToFirst();
			while (!cur.isAfterLast()){
				Course course = new Course();
				course.id = cur.getInt(0);
				course.courseId = cur.getInt(1);
				course.name = cur.getString(2);
				course.address = cur.getString(3);
				course.city = cur.getString(4);
				course.has18holes = (cur.getInt(5)==1) ? true: false; 
				course.hasDrivingRange = (cur.getInt(6)==1) ? true: false;
				course.hasInstruction = (cur.getInt(7)==1) ? true: false;
				course.hasRestaurant = (cur.getInt(8)==1) ? true: false;
				course.imageName = cur.getString(9);
				course.imageUrl = cur.getString(10);
				course.isFavourite = (cur.getInt(11)==1) ? true: false;
				course.lastModified = cur.getLong(12);
				course.latitude = cur.getDouble(13);
				course.longitude = cur.getDouble(14);
				course.longDescription = cur.getString(15);
				course.phone = cur.getString(16);
				course.reservationFee = cur.getDouble(17);
				course.stateInCountry = cur.getString(18);
				course.summary = cur.getString(19);
				course.terms = cur.getString(20);
				course.zip = cur.getString(21);
				
				courses.add(course);
				cur.moveToNext();
			}
			return courses;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			cur.close();
		}
		return courses;
	}
	
	public ArrayList<Course> filterFavouriteCourses(String searchText){
		ArrayList<Course> courses = new ArrayList<Course>();
		String pattern = "%"+searchText+"%";
		// The parentheses make the favourite test apply to both the name and the description
		// match; without them a name match would be returned even when it is not a favourite.
		Cursor cur = mDb.query(
				TABLE_COURSES, 
				new String[] {"id", "course_id", "course_name", 
							  "address", "city", "has_18_holes", 
							  "has_driving_range", "has_instruction", "has_restaurant",
							  "image_name", "image_url", "is_favourite", "last_modified", 
							  "latitude", "longitude", "long_description", 
							  "phone", "reservation_fee", "state_in_country",
							  "summary","terms", "zip"}, 
				" (course_name like ? OR long_description like ?) AND is_favourite=1", 
				new String[] {pattern, pattern}, null, null, null, null); 
		try{
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				Course course = new Course();
				course.id = cur.getInt(0);
				course.courseId = cur.getInt(1);
				course.name = cur.getString(2);
				course.address = cur.getString(3);
				course.city = cur.getString(4);
				course.has18holes = (cur.getInt(5)==1) ? true: false; 
				course.hasDrivingRange = (cur.getInt(6)==1) ? true: false;
				course.hasInstruction = (cur.getInt(7)==1) ? true: false;
				course.hasRestaurant = (cur.getInt(8)==1) ? true: false;
				course.imageName = cur.getString(9);
				course.imageUrl = cur.getString(10);
				course.isFavourite = (cur.getInt(11)==1) ? true: false;
				course.lastModified = cur.getLong(12);
				course.latitude = cur.getDouble(13);
				course.longitude = cur.getDouble(14);
				course.longDescription = cur.getString(15);
				course.phone = cur.getString(16);
				course.reservationFee = cur.getDouble(17);
				course.stateInCountry = cur.getString(18);
				course.summary = cur.getString(19);
				course.terms = cur.getString(20);
				course.zip = cur.getString(21);
				
				courses.add(course);
				cur.moveToNext();
			}
			return courses;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			cur.close();
		}
		return courses;
	}
	
	public void deleteCourse(Course dbCourse){
		// Removes every row with this course_id.
		mDb.execSQL("delete from "+TABLE_COURSES+" where course_id="+dbCourse.courseId);
	}
}
