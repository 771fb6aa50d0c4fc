/*
 * Static helpers for the app's screens and network code: dip-to-pixel conversion, URL fetching, a
 * file cache of downloaded images, course distance, text formatting, tee time filtering and card
 * number checking. Pixel conversions read the static density, so it must be assigned first. The
 * image cache methods all build the path cacheDir/obravik/fileName, so a file written by
 * saveImageInPhone is the one checkIfImageExists and getImageFromPhone find. Being static
 * synchronized, these methods and the legacy folder cleanup share the Tools class lock and never
 * run at once.
 */
package com.obravik.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;

import com.obravik.R;
import com.obravik.model.Course;
import com.obravik.model.TeeTime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Tools {

    /**
     * Pixels per dip; it stays 0 until a caller sets it, and until then both conversions return 0.
     */
    public static float density;

    public static float dipFloatToPixel(float dip) {
        return (density * dip);
    }

    public static int dipToPixel(float dip) {
        // Rounds to the nearest whole pixel, e.g. density 1.5 and 3 dip give 4.5, which Math.round
        // takes to 5.
        return Math.round(density * dip);
    }


    /**
     * An empty string comes back when the package is not found.
     */
    public static String getVersionName(PackageManager pkgManager) {
        String version = "";
        try {
            PackageInfo packageInfo = pkgManager.getPackageInfo("com.obravik", PackageManager.GET_META_DATA);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Lines are decoded as UTF-8 and joined without their line breaks, so two lines "a" and "b"
     * give "ab". A null stream gives an empty string, and the stream is closed even when reading
     * throws.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        String line = "";
        if (is == null) return line;
        StringBuilder total = new StringBuilder();
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            while ((line = rd.readLine()) != null) {
                total.append(line);
            }
        } finally {
            is.close();
        }
        return total.toString();
    }

    public static void createMenu(Menu menu) {
        // (group, id, order, "text"), then the icon
        menu.add(0, 0, 0, "Tee Times").setIcon(R.drawable.course_icon);
        // MenuItem.getItemId reports these ids 0, 1 and 2 when an item is chosen.
        menu.add(0, 1, 1, "Guide").setIcon(R.drawable.guide_icon);
        menu.add(0, 2, 2, "Account").setIcon(R.drawable.account_icon);
    }

    /**
     * The caller owns the returned stream and must close it; any failure, including a malformed
     * URL, is thrown to the caller.
     */
    public static InputStream getImageFromWeb(String url) throws Exception {
        Log.i("COURSEPARSE", "Getting course image:" + url);
        return (InputStream) fetch(url);
    }

    private static Object fetch(String address) throws Exception {
        URL url = new URL(address);
        return url.getContent();
    }

    /**
     * Deletes the obravik folder at the root of external storage and the files directly inside it.
     * If any child is a non-empty directory, that child and therefore the folder stay in place.
     * Any exception is printed and swallowed, so cleanup never fails the caller.
     */
    public static synchronized void removeLegacyImagesFolder() {
        File directory = Environment.getExternalStorageDirectory();
        File obravikFolder = new File(directory + "/obravik/");
        try {
            if (obravikFolder.exists()) {
                Log.i("CourseActivity", "Legacy images folder exists.  Deleting...");
                for (File child : obravikFolder.listFiles())
                    child.delete();
                obravikFolder.delete();
            } else {
                Log.i("CourseActivity", "Legacy images folder does not exist.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static synchronized void saveImageInPhone(Context context, InputStream inputStream, String fileName) {
        File directory = context.getCacheDir();
        File obravikFolder = new File(directory + "/obravik/");
        obravikFolder.mkdirs();

        File imageFile = new File(directory + "/obravik/", fileName);

        OutputStream output = null;
        try {
            output = new FileOutputStream(imageFile);

            // transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int size = 0;
            // read returns -1 at the end of the stream, which ends the loop; each pass writes only
            // the size bytes actually read, since the last chunk is usually shorter than 1024.
            while ((size = inputStream.read(buffer)) > 0) {
                output.write(buffer, 0, size);
            }

            // Close the streams
            output.close();
            // The caller's stream is closed here, or in the catch when the copy fails.
            inputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                if (output != null) output.close();
            } catch (IOException e) {
            }
            try {
                inputStream.close();
            } catch (Exception e) {
            }
            // A partial file would pass checkIfImageExists as saved.
            imageFile.delete();
        }
    }

    public static synchronized Bitmap getImageFromPhone(Context context, String fileName) {
        // decodeFile returns null when the file is missing or can't be decoded, so callers get
        // null rather than an exception.
        return BitmapFactory.decodeFile(context.getCacheDir() + "/obravik/" + fileName);
    }

    public static synchronized boolean checkIfImageExists(Context context, String fileName) {
        File checkImage = new File(context.getCacheDir() + "/obravik/" + fileName);
        // Only existence is checked, not whether the file decodes.
        return checkImage.exists();
    }

    public static double metersToMiles(float meters) {
        double miles = meters * 0.000621371192;
        // Rounds to one decimal through the "#.#" pattern, e.g. 1609 m is 0.99979 miles, formatted
        // "1" and returned as 1.0, while 500 m gives 0.3. Double.valueOf parses the formatted
        // text, so the default locale must format with a period, as the English locale from
        // setDefaultLanguage does.
        DecimalFormat df = new DecimalFormat("#.#");
        return Double.valueOf(df.format(miles));
    }

    /**
     * Returns null when fetching or decoding fails, and the stream is closed in every case.
     */
    public static Drawable loadImageFromUrl(String url) {
        Drawable d = null;
        InputStream is = null;
        try {
            is = (InputStream) fetch(url);
            d = Drawable.createFromStream(is, "src");
        } catch (Exception ex) {
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException ex) {
            }
        }
        return d;
    }

    public static double getGPSDistance(Course course) {
        double dist = 0.0;
        float[] results = new float[1];
        try {
            // A latitude of exactly 0 is taken as no known position and yields 0.0, as does any
            // exception. Otherwise distanceBetween writes meters into results[0], which
            // metersToMiles turns into miles.
            if (Session.userLatitude != 0) {
                Location.distanceBetween(Session.userLatitude, Session.userLongitude, course.latitude, course.longitude, results);
                dist = metersToMiles(results[0]);
            }
        } catch (Exception ex) {
        }
        return dist;
    }

    public static String shortenState(String stateName) {
        // Matching ignores case, so "New York" and "NEW YORK" both give "NY". A name not in the
        // chain, including an abbreviation such as "NY" itself, returns an empty string.
        String state = stateName.toLowerCase();
        return (state.equals("alaska") ? "AK"
                : state.equals("alabama") ? "AL"
                : state.equals("arkansas") ? "AR"
                : state.equals("arizona") ? "AZ"
                : state.equals("california") ? "CA"
                : state.equals("colorado") ? "CO"
                : state.equals("connecticut") ? "CT"
                : state.equals("district of columbia") ? "DC"
                : state.equals("delaware") ? "DE"
                : state.equals("florida") ? "FL"
                : state.equals("georgia") ? "GA"
                : state.equals("hawaii") ? "HI"
                : state.equals("iowa") ? "IA"
                : state.equals("idaho") ? "ID"
                : state.equals("illinois") ? "IL"
                : state.equals("indiana") ? "IN"
                : state.equals("kansas") ? "KS"
                : state.equals("kentucky") ? "KY"
                : state.equals("louisiana") ? "LA"
                : state.equals("massachusetts") ? "MA"
                : state.equals("maine") ? "ME"
                : state.equals("maryland") ? "MD"
                : state.equals("marshall islands") ? "MH"
                : state.equals("michigan") ? "MI"
                : state.equals("minnesota") ? "MN"
                : state.equals("missouri") ? "MO"
                : state.equals("mississippi") ? "MS"
                : state.equals("montana") ? "MT"
                : state.equals("north carolina") ? "NC"
                : state.equals("north dakota") ? "ND"
                : state.equals("nebraska") ? "NE"
                : state.equals("new hampshire") ? "NH"
                : state.equals("new jersey") ? "NJ"
                : state.equals("new mexico") ? "NM"
                : state.equals("nevada") ? "NV"
                : state.equals("ohio") ? "OH"
                : state.equals("oklahoma") ? "OK"
                : state.equals("oregon") ? "OR"
                : state.equals("pennsylvania") ? "PA"
                : state.equals("rhode island") ? "RI"
                : state.equals("south carolina") ? "SC"
                : state.equals("south dakota") ? "SD"
                : state.equals("tennessee") ? "TN"
                : state.equals("texas") ? "TX"
                : state.equals("utah") ? "UT"
                : state.equals("vermont") ? "VT"
                : state.equals("virginia") ? "VA"
                : state.equals("washington") ? "WA"
                : state.equals("wisconsin") ? "WI"
                : state.equals("west virginia") ? "WV"
                : state.equals("wyoming") ? "WY"
                : state.equals("new york") ? "NY" : "");
    }

    public static ArrayList<TeeTime> getTimesBiggerThanToday(ArrayList<TeeTime> times) {
        Date today = new Date();
        ArrayList<TeeTime> filteredTimes = new ArrayList<TeeTime>();
        for (TeeTime teetime : times) {
            // Keeps only times strictly after the current moment; one equal to now is dropped, and
            // the input list is left unchanged.
            if (today.compareTo(teetime.date) < 0) filteredTimes.add(teetime);
        }
        return filteredTimes;
    }

    public static CharSequence[] getPlayersList(TeeTime teetime) {
        ArrayList<String> list = new ArrayList<String>();
        // Labels follow 1 to 5 player order and include only the flags set to true; with none set
        // the array is empty.
        if (teetime.onePlayer) list.add("1 Player");
        if (teetime.twoPlayers) list.add("2 Players");
        if (teetime.threePlayers) list.add("3 Players");
        if (teetime.fourPlayers) list.add("4 Players");
        if (teetime.fivePlayers) list.add("5 Players");
        String[] result = new String[list.size()];
        int i = 0;
        for (String str : list) result[i++] = str;
        return result;
    }

    public static boolean validateCardNumber(String ccNumber) {
        int sum = 0, digit = 0;
        boolean digits = false;
        byte bytes[] = null;
        try {
            bytes = ccNumber.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        char[] chars = new String(bytes).toCharArray();
        int length = ccNumber.length();
        // Only 13 to 19 characters, all digits, pass; spaces or dashes fail the digit check.
        if (length < 13 || length > 19) return false;
        // Luhn check: double every second digit from the right
        for (int i = length - 1; i > -1; i--) {
            if (!Character.isDigit(chars[i])) return false;
            digit = chars[i] - '0';
            // digits starts false, so the rightmost digit is added as is and every second digit
            // going left is doubled.
            if (digits == true) {
                digit = digit * 2;
                if (digit > 9) {
                    // For a doubled value from 10 to 18 this equals the sum of its two digits,
                    // e.g. 8 doubles to 16, and 16 % 10 + 1 gives 7.
                    digit = digit % 10 + 1;
                }
            }
            digits = (digits == true) ? false : true;
            sum += digit;
        }
        if (sum % 10 == 0) return true;
        return false;
    }

    /**
     * Forces English resources whatever the device language. Locale.setDefault also changes the
     * locale used by later formatting such as the DecimalFormat in metersToMiles.
     */
    public static void setDefaultLanguage(Resources res) {
        String languageToLoad = "en"; // your language
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
