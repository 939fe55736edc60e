package com.talbemex.dms.internal;

/**
 * For internal use only
 */
@SuppressWarnings("unused")
public class DataDictionaryInternal {
    // Signal Strength
    public static final String SignalStrength = "_SignalStrength";

    // Message Correlation
    public static final String MessageCorrelation = "_MessageCorrelation";

    // Watermark Category
    public static final String WatermarkCategory = "Reader";
    /**
     * Reader holds the same key string as WatermarkCategory, so both constants select the same
     * entry.
     */
    public static final String Reader = "Reader";

    // Last Image (Y plane) DES data
    public static final String BlockLocations = "_BlockLocations";
    /**
     * These keys are matched by exact string, so changing a value changes which entry a lookup
     * finds.
     */
    public static final String NumMarks = "_NumMarks";
    public static final String MarkLocationArray = "_MarkLocationArray";
    public static final String WatermarkType = "_WatermarkType";
    public static final String CenterX = "_CenterX";
    public static final String CenterY = "_CenterY";
    public static final String FineLocationX = "_FineLocationX";
    public static final String FineLocationY = "_FineLocationY";
    public static final String CoarseScale = "_CoarseScale";
    public static final String FineScale = "_FineScale";
    public static final String PayloadId = "_PayloadId";
    /**
     * DES Version number
     */
    public static final String DESVersion = "_DESVersion";

    public static final String PixelFormat = "_PixelFormat";

    // SmartCamera
    /**
     * Time to read in microseconds
     */
    public static final String TimeToReadMicroseconds = "_TimeToReadMicroseconds";

    /**
     * Json object of features to read settings
     */
    @Deprecated
    public static final String ImageRec_Server_Json = "IR_Server_Json";

    // Scheduler Data
    /**
     * Cumulative read time entry of the scheduler data
     */
    public static final String Cumulative_Read_Time = "_CumulativeReadTime";

    /**
     * A prefix string to use with DataDictionary calls to access the Cumulative_Read_Time category
     */
    public static final String Scheduler_Data = "Scheduler_";

    /**
     * Prefix for sub values of image Elapsed_Time scheduler data in the DataDictionary
     */
    public static final String Elapsed_Time = "Elapsed_";

    // YUV Category
    /**
     * YUV Category.
     */
    public static final String Category_Luma = "Luma";

    /**
     * YUV Category.
     */
    public static final String Category_Chroma = "Chroma";
}
