package com.talbemex.dms.readers;

import java.util.HashMap;
import java.util.Set;

/**
 * Container class for {@link BaseReader} options. All members are constants to be used as keys
 * to values specified in static instances of this class. Intended use is to instantiate an instance
 * of this class and call the {@code setValue(String key, String value)} method for as many options
 * as are needed. The instance is then passed into the constructor of the reader.
 *
 */
@SuppressWarnings("WeakerAccess")
public class ReaderOptions {

    /**
     * Every option value is stored as a String. Integer values are converted on entry and parsed
     * back by getIntegerValue.
     */
    private final HashMap<String, String> mEntries = new HashMap<>();

    /**
     * Option key for the interval at which the barcode reader attempts to decode inverted barcodes.
     */
    public static final String InvertedBarcodeInterval = "InvertedReadInterval";

    /**
     * Option key for extended read range.
     */
    public static final String ExtendedReadRange = "ExtendedReadRange";

    /**
     * Server to use for image recognition queries. Select either IR_Server_Production or
     * IR_Server_Labs. See also {@link #ImageRecognitionKey}.
     *
     * @deprecated This has been deprecated in this library.
     */
    @Deprecated
    public static final String ImageRecognitionServer = "ImageRecognitionServer";

    /**
     * @see #ImageRecognitionServer
     * @deprecated This has been deprecated in this library.
     */
    @Deprecated
    public static final String IR_Server_Labs = "IR_Server_Labs";

    /**
     * @see #ImageRecognitionServer
     * @deprecated This has been deprecated in this library.
     */
    @Deprecated
    public static final String IR_Server_Production = "IR_Server_Production";

    /**
     * Option key for the image recognition API key used with the {@link #ImageRecognitionServer}.
     *
     * @deprecated This has been deprecated in this library.
     */
    @Deprecated
    public static final String ImageRecognitionKey = "ImageRecognitionKey";

    /**
     * Retrieve all the keys that have been added.
     *
     * @return a Set of String keys
     */
    public Set<String> getKeys() {
        // This returns the map's live key view, so it reflects later setValue calls. Removing a
        // key through it also removes the entry.
        return mEntries.keySet();
    }

    /**
     * Returns the value associated with the key.  Null is returned if there is no value for the
     * specified key.
     *
     * @param key a key from the {@link ReaderOptions} string constants.
     * @return the requested String or null for missing keys.
     */
    public String getValue(String key) {
        return mEntries.get(key);
    }

    /**
     * Adds key value with string data to a collection for use with creating readers.
     * Calling this with an existing key will overwrite the existing value.
     *
     * @param key   a key from the {@code ReaderOptions} string constants.
     * @param value the string value to be associated with the key.
     */
    public void setValue(String key, String value) {
        // HashMap accepts a null value. A key set to null reads back as absent in isOptionPresent
        // and isOptionSet.
        mEntries.put(key, value);
    }

    /**
     * Adds key value with numeric data to a collection for use with creating {@link BaseReader}
     * objects.  Calling this with and existing key will overwrite the existing value.
     *
     * @param key   a key from the {@code ReaderOptions} string constants.
     * @param value the numeric value to be associated with the key.
     */
    public void setValue(String key, int value) {
        // For example, 250 is stored as "250". The integer form is equivalent to setValue(key,
        // "250").
        mEntries.put(key, Integer.toString(value));
    }

    /**
     * Finds out if the specified option is in the collection.
     *
     * @param optionsEx the {@code ReaderOptions} object to search or null.
     * @param optionKey String representing the key to search for.
     * @return true is the key is in the collection, false if not.
     */
    public static boolean isOptionPresent(ReaderOptions optionsEx, String optionKey) {
        // A null options object is treated as having no options, so this returns false instead of
        // throwing.
        return null != optionsEx && optionsEx.getValue(optionKey) != null;
    }

    /**
     * Determines if an option is set to the passed in string test value.
     *
     * @param optionsEx     the {@code ReaderOptions} object to search or null.
     * @param optionKey     the name of the option to search for.
     * @param optionTestVal the value used to see if the {@code optionKey} is set to this value
     * @return true if the constants match
     */
    public static boolean isOptionSet(ReaderOptions optionsEx, String optionKey, String optionTestVal) {
        if (null != optionsEx) {
            String optionVal = optionsEx.getValue(optionKey);
            // The comparison is exact and case-sensitive, so "1" matches but " 1" and "true" do
            // not. optionTestVal must not be null when the key has a value, because
            // compareTo(null) throws NullPointerException.
            return (null != optionVal && (optionVal.compareTo(optionTestVal) == 0));
        }
        return false;
    }

    /**
     * Returns the integer value for the key given. If the key does not exist or the value it
     * contains is not an integer, exceptValue is passed back.
     *
     * @param optionsEx   options containing the key and integer
     * @param optionKey   the key to look up
     * @param exceptValue the value to return if key is not found or is not a integer
     * @return the integer value associated with the key
     */
    public static int getIntegerValue(ReaderOptions optionsEx, String optionKey, int exceptValue) {
        if (null != optionsEx) {
            String lookupValue = optionsEx.getValue(optionKey);
            if (null != lookupValue) {
                try {
                    // "42" gives 42, and "-7" gives -7. "", "4.2", "0x10" and values beyond the
                    // int range fail to parse and leave exceptValue unchanged.
                    exceptValue = (Integer.parseInt(lookupValue));
                } catch (NumberFormatException ignored) {
                    // if not an integer, pass back exceptValue
                }
            }
        }
        // This also returns exceptValue for null options or a missing key.
        return exceptValue;
    }

}
