package com.talbemex.dms.readers;

import java.util.HashMap;
import java.util.Set;

/**
 * Container class for {@link BaseReader} options. It extends {@link ReaderOptions} and provides
 * support for extended data types.
 *
 */
public class ReaderOptionsExtended extends ReaderOptions {

    /**
     * Byte values live in their own map, separate from the String entries of the base class.
     * getValue never sees them, and a key may hold both kinds at once.
     */
    private final HashMap<String, byte[]> mEntriesEx = new HashMap<String, byte[]>();

    @Override
    public Set<String> getKeys() {
        // This returns only keys set with byte arrays. Keys holding String or int values are not
        // included.
        return mEntriesEx.keySet();
    }

    /**
     * Returns the byte array associated with the key.  Null is returned if there is no value for
     * the specified key.
     *
     * @param key the key for the data to extract.
     * @return the requested byte array for the key.
     */
    public byte[] getValueBytes(String key) {
        return mEntriesEx.get(key);
    }

    /**
     * Adds the byte array to the collection.  Calling this with an existing key replaces the
     * existing value.
     *
     * @param key   the key for the data being passed in.
     * @param value the byte array containing the data.
     */
    public void setValue(String key, byte[] value) {
        // The array reference is stored as given, so later changes by the caller are visible
        // through getValueBytes.
        mEntriesEx.put(key, value);
    }

    /**
     * Looks up the byte array stored for the specified option.
     *
     * @param options   the {@code ReaderOptionsExtended} object to search or null.
     * @param optionKey the key to search for.
     * @return the byte array for the key, or null if the options or the key are missing.
     */
    public static byte[] isOptionSet(ReaderOptionsExtended options, String optionKey) {
        if (null != options) {
            // Despite its name, this returns the stored array rather than a boolean. It returns
            // null when options is null or the key has no byte value.
            return options.getValueBytes(optionKey);
        }
        return null;
    }

}
