/*
 * Creates demo vehicles from bundled sample SMS data. Each one gets fixed settings, is registered
 * with the vehicle list, and has its messages stored with back-dated timestamps. Raw resource
 * files are read as blocks: a country line, a languages line, then content lines up to a blank
 * line. The "country (languages)" labels are offered as choices, and a chosen label selects the
 * block whose messages are loaded. A separate parser reads per-country coordinate lists for
 * recovery mode, and a flag in the "vehicle_list" preferences records that the default sample was
 * added.
 */
package com.dalsalix.m1move;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalsalix.m1move.sms.SmsStorageHelper;
import com.dalsalix.m1move.sms.DalsalixSmsMessage;
import com.dalsalix.map.type.PointLatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

public class SampleVehicle {

    /**
     * Boolean flag in the "vehicle_list" preferences; isDefaultSampleAdded reads it with a default
     * of false until setDefaultSampleAdded writes true.
     */
    public static final String SAMPLE_ADDED_KEY = "sample_added";
    /**
     * Fixed id used only by addDefaultSampleVehicle; samples picked from a list get a fresh id
     * from getNextVehicleId instead.
     */
    public static final String VEHICLE_ID_SAMPLE = "0";

    private static SharedPreferences getListSharedPreferences(Context context) {
        return context.getSharedPreferences("vehicle_list", Context.MODE_PRIVATE);
    }

    private static void addSampleVehicle(VehicleList context, String sample_car_name, String id, String[] sampleMessages) {
        // Index 0 must be the newest message, and the array must not be empty or this throws. The
        // status is the text after the first ':'; with no ':', indexOf gives -1, so the whole
        // message is used.
        String status = sampleMessages[0].substring(sampleMessages[0].indexOf(':') + 1);
        // create vehicle preferences
        SharedPreferences vehiclePref = context.getSharedPreferences("vehicle_settings_" + id, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = vehiclePref.edit();
        edit.putString("name", sample_car_name);
        // fake vehicle number not a real phone number
        edit.putString("number", "+1234567890");
        // do not start live tracking for the sample
        edit.putBoolean("livetracking", false);
        edit.putString("fuelcapacity", "40.0");
        edit.putString("fuelconsumtionrate", "10.0");
        // commit writes synchronously, so the settings are stored before the id is registered and
        // the list data updated.
        edit.commit();
        // register this vehicle with the list, so it is selected and loaded properly
        context.addNewId(id);
        // Passes the newest message's status and the message count to the list entry.
        VehicleList.updateVehicleData(context, id, status, sampleMessages.length, true);

        // put the message in the sms storage
        long date = (System.currentTimeMillis() - (2 * 60 * 60 * 1000L + 7 * 60 * 1000) * sampleMessages.length);
        // Walks from the last index down to 0 while the date grows, so the stored order matches
        // the rule that index 0 is newest.
        for (int i = sampleMessages.length - 1; i >= 0; --i) {
            final String sampleText = sampleMessages[i];

            DalsalixSmsMessage sms = new DalsalixSmsMessage();
            sms.date = new Date(date);
            sms.content = sampleText;
            SmsStorageHelper.Instance().insert(sms, id);
            // advance the date to the next message
            date += (2 * 60 * 60 * 1000L + 7 * 60 * 1000);
        }
    }

    /**
     * Same as addSampleVehicle, but also marks the vehicle as a recovery-mode sample and stores
     * the country label that was picked.
     */
    private static void addRecoverySampleVehicle(VehicleList context, String sample_car_name, String id, String[] sampleMessages, String country) {
        String status = sampleMessages[0].substring(sampleMessages[0].indexOf(':') + 1);
        // create vehicle preferences
        SharedPreferences vehiclePref = context.getSharedPreferences("vehicle_settings_" + id, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = vehiclePref.edit();
        edit.putString("name", sample_car_name);
        // fake vehicle number not a real phone number
        edit.putString("number", "+1234567890");
        // do not start live tracking for the sample
        edit.putBoolean("livetracking", false);
        edit.putString("fuelcapacity", "40.0");
        edit.putString("fuelconsumtionrate", "10.0");
        edit.putBoolean("recmodesample", true);
        edit.putString("recmodecountry", country);
        edit.commit();
        // register this vehicle with the list, so it is selected and loaded properly
        context.addNewId(id);
        VehicleList.updateVehicleData(context, id, status, sampleMessages.length, true);

        // put the message in the sms storage
        long date = (System.currentTimeMillis() - (2 * 60 * 60 * 1000L + 7 * 60 * 1000) * sampleMessages.length);
        for (int i = sampleMessages.length - 1; i >= 0; --i) {
            final String sampleText = sampleMessages[i];

            DalsalixSmsMessage sms = new DalsalixSmsMessage();
            sms.date = new Date(date);
            sms.content = sampleText;
            SmsStorageHelper.Instance().insert(sms, id);
            // advance the date to the next message
            date += (2 * 60 * 60 * 1000L + 7 * 60 * 1000);
        }
    }

    public static void addDefaultSampleVehicle(VehicleList context) {
        String sample_car_name = context.getString(R.string.sample_car_name);
        // id is fixed, so we do not add two vehicles
        String id = VEHICLE_ID_SAMPLE;
        // The string array must list the newest message first, because its element 0 supplies the
        // status.
        String[] sampleMessages = context.getResources().getStringArray(R.array.sample_messages);
        addSampleVehicle(context, sample_car_name, id, sampleMessages);

        // Set sample added
        setDefaultSampleAdded(context);
    }

    public static boolean isDefaultSampleAdded(Context context) {
        final SharedPreferences listSharedPreferences = getListSharedPreferences(context);
        return listSharedPreferences.getBoolean(SAMPLE_ADDED_KEY, false);
    }

    public static void setDefaultSampleAdded(Context context) {
        final SharedPreferences listSharedPreferences = getListSharedPreferences(context);
        listSharedPreferences.edit().putBoolean(SAMPLE_ADDED_KEY, true).commit();
    }

    /**
     * On an IOException nothing is added. If selectedName matches no block, the list stays empty
     * and get(0) throws, so the name must come from getSampleVehicleList.
     */
    public static void addSampleVehicleFromList(VehicleList context, String selectedName) {
        ArrayList<String> nameAndMessages = new ArrayList<String>();
        try {
            parseSmsSampleFile(context, ParseMode.MESSAGES, nameAndMessages, selectedName);
        } catch (IOException e) {
            e.printStackTrace();
            // something went wrong, let's not crash
            return;
        }
        // The first content line of the matched block is the vehicle name, and the remaining lines
        // are its messages.
        String sampleName = nameAndMessages.get(0);
        // shift first item out
        nameAndMessages.remove(0);
        // A new id per call lets several list samples exist side by side, unlike the fixed default
        // id.
        String id = context.getNextVehicleId();

        String[] sampleMessages = new String[nameAndMessages.size()];
        nameAndMessages.toArray(sampleMessages);

        addSampleVehicle(context, sampleName, id, sampleMessages);
    }

    public static void addRecoverySampleVehicleFromList(VehicleList context, String selectedName) {
        ArrayList<String> nameAndMessages = new ArrayList<String>();
        try {
            parseRecoverySmsSampleFile(context, ParseMode.MESSAGES, nameAndMessages, selectedName);
        } catch (IOException e) {
            e.printStackTrace();
            // something went wrong, let's not crash
            return;
        }
        // Reverse the recovery messages so the last message of the file
        // becomes the first (latest) entry.
        String sampleName = nameAndMessages.remove(0);
        Collections.reverse(nameAndMessages);
        String id = context.getNextVehicleId();

        String[] sampleMessages = new String[nameAndMessages.size()];
        nameAndMessages.toArray(sampleMessages);

        // selectedName is the full "country (languages)" label, and it is stored as the recovery
        // country.
        addRecoverySampleVehicle(context, sampleName, id, sampleMessages, selectedName);
    }


    /**
     * Returns one label per block in file order, or sorted by String order if asked. On a read
     * error it returns whatever labels were read before the error, possibly none.
     */
    public static String[] getSampleVehicleList(Context context, boolean sort) {
        ArrayList<String> nameList = new ArrayList<String>();
        try {
            parseSmsSampleFile(context, ParseMode.NAMES, nameList, null);
        } catch (IOException e) {
            e.printStackTrace();
            // something went wrong, let's not crash
        }
        String[] retVal = new String[nameList.size()];
        nameList.toArray(retVal);
        if (sort) {
            Arrays.sort(retVal);
        }
        return retVal;
    }

    public static String[] getRecoverySampleVehicleList(Context context, boolean sort) {
        ArrayList<String> nameList = new ArrayList<String>();
        try {
            parseRecoverySmsSampleFile(context, ParseMode.NAMES, nameList, null);
        } catch (IOException e) {
            e.printStackTrace();
            // something went wrong, let's not crash
        }
        String[] retVal = new String[nameList.size()];
        nameList.toArray(retVal);
        if (sort) {
            Arrays.sort(retVal);
        }
        return retVal;
    }
    /**
     * skipLines strips this character if it starts a line.
     */
    public final static String UTF8_BOM = "\uFEFF";

    /**
     * In NAMES mode every block's label is appended to out. In MESSAGES mode only the content
     * lines of the first block whose label equals selectedName are appended, and parsing stops
     * there.
     */
    private static void parseSmsSampleFile(Context context, ParseMode mode, ArrayList<String> out, String selectedName) throws IOException {
        // "Unicode" is Java's alias for UTF-16, which reads the byte order from a leading BOM.
        InputStreamReader streamReader = new InputStreamReader(context.getResources().openRawResource(R.raw.sms_samples_utf16), "Unicode");
        BufferedReader reader = new BufferedReader(streamReader);
        boolean isContinues = true;
        while (isContinues) {
            // skip empty lines and remove UTF8 BOM header
            String countryName = skipLines(reader, true);
            // at the end of file countryName will be null
            if (countryName == null) {
                break;
            }
            String languages = reader.readLine();
            // A country line "A" followed by a languages line "b, c" gives the label "A (b, c)",
            // which must match selectedName exactly.
            String uiValue = countryName + " (" + languages + ")";
            if (mode == ParseMode.NAMES) {
                out.add(uiValue);
            } else if (mode == ParseMode.MESSAGES) {
                // In this mode selectedName must not be null.
                if (selectedName.equals(uiValue)) {
                    String line = reader.readLine();
                    // Content ends at the first blank line or at end of file.
                    while (line != null && line.length() > 0) {
                        out.add(line);
                        String linehex = String.format("%040x", new BigInteger(line.getBytes("Unicode")));
                        System.out.println(linehex);
                        line = reader.readLine();
                    }
                    // we found our samples, no need to continue
                    isContinues = false;
                }
            }
            // Consumes the rest of the current block through its blank line, so the next skipLines
            // call starts at the next block.
            if (isContinues) {
                // not the one we're looking for
                skipLines(reader, false);
            }
        }
        try {
            reader.close();
            streamReader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same block format and modes as parseSmsSampleFile, but the file is decoded as ISO-8859-1.
     */
    private static void parseRecoverySmsSampleFile(Context context, ParseMode mode, ArrayList<String> out, String selectedName) throws IOException {
        // Input stream reader object for Recovery mode SMS sample
        InputStreamReader streamReader = new InputStreamReader(context.getResources().openRawResource(R.raw.recovery_sms_sample), "ISO-8859-1");
        BufferedReader reader = new BufferedReader(streamReader);
        boolean isContinues = true;
        while (isContinues) {
            String countryName = skipLines(reader, true);
            if (countryName == null) {
                break;
            }
            String languages = reader.readLine();
            String uiValue = countryName + " (" + languages + ")";
            if (mode == ParseMode.NAMES) {
                out.add(uiValue);
            } else if (mode == ParseMode.MESSAGES) {
                if (selectedName.equals(uiValue)) {
                    String line = reader.readLine();
                    while (line != null && line.length() > 0){
                        out.add(line);
                        line = reader.readLine();
                    }
                    isContinues = false;
                }
            }
            if (isContinues) {
                skipLines(reader, false);
            }
        }
        try {
            reader.close();
            streamReader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends to out one point list per coordinate line of the block whose country line matches
     * selectedName. Blocks here have no languages line.
     */
    public static void ParseRecoveryOwnLocationFile(Context context, ArrayList<ArrayList<PointLatLng>> out, String selectedName) throws IOException {
        // Input stream reader object for Recovery mode own location file
        InputStreamReader streamReader = new InputStreamReader(context.getResources().openRawResource(R.raw.recovery_own_location), "ISO-8859-1");
        BufferedReader reader = new BufferedReader(streamReader);
        ArrayList<PointLatLng> set = new ArrayList<PointLatLng>();
        boolean isContinues = true;
        while (isContinues) {
            String countryName = skipLines(reader, true);
            if (countryName == null) {
                break;
            }
            // Compares the bare country line, ignoring case, not a "country (languages)" label.
            if (countryName.equalsIgnoreCase(selectedName)) {
                // This first line only decides whether the loop runs; its content is not parsed.
                String line = reader.readLine();
                while (line != null && line.length() > 0){
                    set = new ArrayList<PointLatLng>();
                    line = reader.readLine();
                    // A blank line or end of file ends the block.
                    if (line == null || line.length() <= 0){
                        break;
                    }
                    // each line holds "x,lat,lng" entries separated by ';'
                    String[] stringSet = line.split(";");
                    for (String s : stringSet) {
                        String[] points = s.split(",");
                        // Entries without exactly three fields are dropped. The first field is not
                        // used, and fields 1 and 2 become latitude and longitude.
                        if (points.length == 3){
                            PointLatLng latLng = PointLatLng.Zero();
                            latLng.setLat(Double.parseDouble(points[1]));
                            latLng.setLng(Double.parseDouble(points[2]));
                            set.add(latLng);
                        }
                    }
                    // A line "p,1.5,2.5;q,3,4" becomes one list of two points: (1.5, 2.5) and (3,
                    // 4).
                    out.add(set);
                }
                isContinues = false;
            }
            if (isContinues) {
                skipLines(reader, false);
            }
        }
        try {
            reader.close();
            streamReader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With toSkipEmpty true, returns the first non-empty line, or null at end of file. With false,
     * reads past all non-empty lines and returns the blank line or null.
     */
    private static String skipLines(BufferedReader in, boolean toSkipEmpty) throws IOException {
        String line = in.readLine();
        // Only the first line read in each call is checked for a leading BOM.
        if (line != null && line.startsWith(UTF8_BOM)) {
            line = line.substring(1);
        }
        if (toSkipEmpty) {
            while (line != null && line.length() == 0) {
                line = in.readLine();
            }
        } else {
            while (line != null && line.length() > 0) {
                line = in.readLine();
            }
        }
        return line;
    }

    /**
     * Chooses whether the sample parsers collect block labels or a block's content lines.
     */
    private enum ParseMode {
        NAMES, MESSAGES
    }
}
