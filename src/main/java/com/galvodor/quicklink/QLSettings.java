/*
 * Keeps named settings as strings in a map and converts them to and from int, long, float, double,
 * boolean and holder types. Every typed setValue turns its value into text and ends in
 * setValue(String, String). Every typed getValue reads through getValue(String, QLString) and then
 * parses, so set, get, add and remove all use the same whitespace-stripped name. load parses a
 * channel's bytes as NUL-separated name/value pairs into the map, and save writes the map in that
 * same layout. Loading adds to or overwrites the existing entries rather than replacing the map.
 */
package com.galvodor.quicklink;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class QLSettings {

  /**
   * Each constant's value is the key stored in the map, so DEVICE_IMAGE_PROCESSING_EYES_TO_FIND
   * reads and writes the entry named DeviceImageProcessingEyesToUse.
   */
  static public final String DEVICE_CALIBRATE_ENABLED = "DeviceCalibrateEnabled";
  static public final String DEVICE_INTERPOLATE_ENABLED = "DeviceInterpolateEnabled";
  static public final String DEVICE_IMAGE_PROCESSING_ENABLED = "DeviceImageProcessingEnabled";
  static public final String DEVICE_IMAGE_PROCESSING_EYES_TO_FIND = "DeviceImageProcessingEyesToUse";
  static public final String DEVICE_IMAGE_PROCESSING_EYE_RADIUS_LEFT = "DeviceImageProcessingEyeRadiusLeft";
  static public final String DEVICE_IMAGE_PROCESSING_EYE_RADIUS_RIGHT = "DeviceImageProcessingEyeRadiusRight";
  static public final String DEVICE_GAIN_MODE = "DeviceGainMode";
  static public final String DEVICE_GAIN_VALUE = "DeviceGainValue";
  static public final String DEVICE_GAZE_POINT_FILTER_MODE = "DeviceGazePointFilterMode";
  static public final String DEVICE_GAZE_POINT_FILTER_VALUE = "DeviceGazePointFilterValue";
  static public final String DEVICE_LENS_FOCAL_LENGTH = "DeviceLensFocalLength";
  static public final String DEVICE_DOWNSAMPLE_SCALE_FACTOR = "DeviceDownsampleScaleFactor";
  static public final String DEVICE_DISTANCE = "DeviceDistance";

  // PRIVATE/HIDDEN MEMBERS
  private Map<String, String> m_settingsData;

  public QLSettings() {
    m_settingsData = new HashMap<String, String>();
  }

  public QLSettings(QLSettings settings) {
    // Copies the other object's entries into a new HashMap, so later puts and removes on either
    // object do not affect the other; the String values are shared, and String is immutable.
    m_settingsData = new HashMap<String, String>(settings.m_settingsData);
  }

  /**
   * Strips every whitespace character anywhere in the name, so "Device Gain\tValue" becomes
   * "DeviceGainValue" and addresses the same entry as the constant.
   */
  private String formatSettingName(String settingName) {

    if (settingName == null) {
      return new String();
    }

    // For the settings name, remove all whitespace
    return new String(settingName).replaceAll("\\s*", "");
  }

  /**
   * Creates the entry with an empty value only if it is missing; an existing entry keeps its
   * value, and both paths return true. A null name throws NullPointerException inside getValue.
   */
  public boolean add(String settingName) {

    // Return true if this setting name already exists
    QLString curValue = new QLString();
    if (getValue(settingName, curValue) == true) {
      return true;
    }

    return setValue(settingName, "");
  }

  /**
   * Removing a name that is not present is not an error: the map removal does nothing and the
   * method still returns true.
   */
  public boolean remove(String settingName) {

    // Check parameters
    if (settingName == null) {
      throw new java.lang.NullPointerException();
    }

    settingName = formatSettingName(settingName);

    m_settingsData.remove(settingName);

    return true;
  }

  /**
   * Stores the decimal text, for example 42 becomes "42", which getValue(String, QLInt) parses
   * back with Integer.parseInt.
   */
  public boolean setValue(String settingName, int settingValue) {
    return setValue(settingName, Integer.toString(settingValue));
  }

  public boolean setValue(String settingName, QLInt settingValue) {

    // Check parameters
    if (settingValue == null) {
      throw new java.lang.NullPointerException();
    }

    return setValue(settingName, settingValue.get());
  }

  public boolean setValue(String settingName, long settingValue) {
    return setValue(settingName, Long.toString(settingValue));
  }

  public boolean setValue(String settingName, QLLong settingValue) {

    // Check parameters
    if (settingValue == null) {
      throw new java.lang.NullPointerException();
    }

    return setValue(settingName, settingValue.get());
  }

  public boolean setValue(String settingName, float settingValue) {
    return setValue(settingName, Float.toString(settingValue));
  }

  public boolean setValue(String settingName, QLFloat settingValue) {

    // Check parameters
    if (settingValue == null) {
      throw new java.lang.NullPointerException();
    }

    return setValue(settingName, settingValue.get());
  }

  public boolean setValue(String settingName, double settingValue) {
    return setValue(settingName, Double.toString(settingValue));
  }

  public boolean setValue(String settingName, QLDouble settingValue) {

    // Check parameters
    if (settingValue == null) {
      throw new java.lang.NullPointerException();
    }

    return setValue(settingName, Double.toString(settingValue.get()));
  }

  public boolean setValue(String settingName, boolean settingValue) {
    return setValue(settingName, Boolean.toString(settingValue));
  }

  public boolean setValue(String settingName, QLBoolean settingValue) {

    // Check parameters
    if (settingValue == null) {
      throw new java.lang.NullPointerException();
    }

    return setValue(settingName, settingValue.get());
  }

  public boolean setValue(String settingName, QLString settingValue) {

    // Check parameters
    if (settingValue == null) {
      throw new java.lang.NullPointerException();
    }

    return setValue(settingName, settingValue.get());
  }

  /**
   * Every setValue overload ends here. Both arguments must be non-null, the name is stripped of
   * whitespace, and put replaces any previous value, so the method returns true or throws.
   */
  public boolean setValue(String settingName, String settingValue) {

    // Check parameters
    if ((settingName == null) || (settingValue == null)) {
      throw new java.lang.NullPointerException();
    }

    settingName = formatSettingName(settingName);
    m_settingsData.put(settingName, settingValue);

    return true;
  }

  /**
   * Returns false and leaves settingValue untouched when the name is missing. If the stored text
   * is not a valid int, including the empty value that add stores, Integer.parseInt throws
   * NumberFormatException, and settingValue is also left unchanged.
   */
  public boolean getValue(String settingName, QLInt settingValue) {

    if (settingValue == null) {
      throw new java.lang.NullPointerException();
    }

    QLString curValue = new QLString();

    if (getValue(settingName, curValue) == false) {
      return false;
    }

    settingValue.set(Integer.parseInt(curValue.get()));
    return true;
  }

  public boolean getValue(String settingName, QLLong settingValue) {

    if (settingValue == null) {
      throw new java.lang.NullPointerException();
    }

    QLString curValue = new QLString();

    if (getValue(settingName, curValue) == false) {
      return false;
    }

    settingValue.set(Long.parseLong(curValue.get()));
    return true;
  }

  public boolean getValue(String settingName, QLFloat settingValue) {

    if (settingValue == null) {
      throw new java.lang.NullPointerException();
    }

    QLString curValue = new QLString();

    if (getValue(settingName, curValue) == false) {
      return false;
    }

    settingValue.set(Float.parseFloat(curValue.get()));
    return true;
  }

  public boolean getValue(String settingName, QLDouble settingValue) {

    if (settingValue == null) {
      throw new java.lang.NullPointerException();
    }

    QLString curValue = new QLString();

    if (getValue(settingName, curValue) == false) {
      return false;
    }

    settingValue.set(Double.parseDouble(curValue.get()));
    return true;
  }

  public boolean getValue(String settingName, QLBoolean settingValue) {

    if (settingValue == null) {
      throw new java.lang.NullPointerException();
    }

    QLString curValue = new QLString();

    if (getValue(settingName, curValue) == false) {
      return false;
    }

    // Boolean.parseBoolean never throws: any text other than "true" in any letter case, including
    // the empty value from add, yields false.
    settingValue.set(Boolean.parseBoolean(curValue.get()));
    return true;
  }

  /**
   * Resets the holder to "" before the lookup, so on a missing name the caller's holder is cleared
   * and false is returned. The typed getters rely on that false to leave their own outputs alone.
   */
  public boolean getValue(String settingName, QLString settingValue) {

    // Check parameters
    if ((settingName == null) || (settingValue == null)) {
      throw new java.lang.NullPointerException();
    }

    settingValue.set("");

    settingName = formatSettingName(settingName);
    if (!m_settingsData.containsKey(settingName)) {
      // Do nothing
      return false;
    }

    settingValue.set(m_settingsData.get(settingName));

    return true;
  }

  public int size() {
    return m_settingsData.size();
  }

  public void clear() {
    m_settingsData.clear();
  }

  /**
   * Fills a buffer sized to the channel's length with a single read, then decodes the whole buffer
   * with the platform default charset. Non-ASCII text only round-trips if save ran with the same
   * default.
   */
  public int load(FileChannel fc) throws IOException {

    // Check the filestream
    if (fc == null) {
      throw new NullPointerException();
    }

    // Read the file into a byte buffer
    ByteBuffer byteBuffer = ByteBuffer.allocate((int) fc.size());
    int bytesRead = fc.read(byteBuffer);
    byteBuffer.rewind();

    importNamesAndValuesFromIo(new String(byteBuffer.array(), Charset.defaultCharset()));

    return bytesRead;
  }

  public int save(FileChannel fc) throws IOException {

    // Check the filestream
    if (fc == null) {
      throw new NullPointerException();
    }

    String saveString = exportNamesAndValuesForIo();
    ByteBuffer byteBuffer = ByteBuffer.wrap(saveString.getBytes(Charset.defaultCharset()));

    // Write the byte buffer to the file
    return fc.write(byteBuffer);
  }

  /**
   * Parses alternating NUL-terminated names and values. Tracing "a\0b\0c\0d\0": the name is "a"
   * and the value "b", then searchFrom rests on the NUL at 3. The increment moves it to 4 for "c"
   * and "d", and at 8 no NUL is found, so the method returns. A trailing name without a terminated
   * value is dropped.
   */
  void importNamesAndValuesFromIo(String filestreamData) {

    // Seed the search with 'before' the beginning of the data
    int searchFrom = -1;
    int searchTo;
    String settingName, settingValue;

    do {
      searchFrom++;
      searchTo = filestreamData.indexOf('\0', searchFrom);

      // If the search-to index was not found, then there is no terminating
      // NULL after the last setting name (or there is no value). Either way,
      // the end of the data has been reached.
      if (searchTo < 0) {
        return;
      }

      settingName = filestreamData.substring(searchFrom, searchTo);

      // Search for the end of the setting value (line)
      searchFrom = searchTo + 1;
      searchTo = filestreamData.indexOf('\0', searchFrom);

      // If the search-to index was not found, then there is no terminating
      // NULL after the last setting value. Either way, the end of the data
      // has been reached.
      if (searchTo < 0) {
        return;
      }

      settingValue = filestreamData.substring(searchFrom, searchTo);

      // Names from the data are stored as read, without formatSettingName.
      m_settingsData.put(settingName, settingValue);

      // Left on the value's terminator because the next pass starts with searchFrom++. searchTo is
      // non-negative here, so the loop only ends through the returns above.
      searchFrom = searchTo;
    } while (searchFrom >= 0);
  }

  /**
   * Emits name\0value\0 for each entry, the layout importNamesAndValuesFromIo parses. Entries
   * follow HashMap iteration order, so their order in saved data is not defined.
   */
  String exportNamesAndValuesForIo() {
    StringBuilder builtString = new StringBuilder();

    for (Map.Entry<String, String> mapEntry : m_settingsData.entrySet()) {
      builtString.append(mapEntry.getKey());
      builtString.append('\0');
      builtString.append(mapEntry.getValue());
      builtString.append('\0');
    }

    return builtString.toString();
  }

  String exportNamesForIo() {
    StringBuilder builtString = new StringBuilder();

    for (Map.Entry<String, String> mapEntry : m_settingsData.entrySet()) {
      builtString.append(mapEntry.getKey());
      builtString.append('\0');
    }

    return builtString.toString();
  }
}
