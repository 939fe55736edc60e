/*
 * Decodes a base64 payload into product fields. createPayloadInfo wraps the payload in a CpmBase,
 * accepts only image payloads with protocol "KE" and type "WOM1", and passes "version.value" to
 * the native getPayloadInfo, which answers with JSON. parseJson reads that JSON into a new
 * instance through the private constructor, which sets every field once, and the getters only read
 * them. getSgtin and getFilterValueAsString derive formatted values from the stored fields. The
 * native methods depend on the "Utils" library that the static block loads when the class is first
 * initialised.
 */
package com.talbemex.dms.internal.payload;

import android.util.Log;

import com.talbemex.dms.imported.CpmBase;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadInfo {
    /**
     * Returns the empty string for every instance; no field feeds it.
     */
    public String getDescription() {
        return "";
    }
    private static final String TAG = PayloadInfo.class.getName();

    /**
     * Null when the JSON section holding the value was not present; upce, gtin14 and databar are
     * also null when their JSON value is empty.
     */
    private String mUpce;
    private String mGtin14;
    private String mSerialNumber;
    private String mCompanyPrefix;
    private String mItemReference;
    private String mIndicatorDigit;
    /**
     * Holds -1 when the payload had no sgtin section.
     */
    private int mFilterValue;
    private String mExtraData;
    private String mExtraDataType;
    private String mDatabar;

    private String mSellBy;
    private String mCount;
    private String mWeightInLbRange1;
    private String mWeightInLbRange2;
    private String mWeightInKgRange1;
    private String mWeightInKgRange2;
    private String mPrice;

    static {
        // Runs once, at class initialisation, and must succeed before either native method can be
        // called; if the library cannot be loaded, initialisation fails with an
        // UnsatisfiedLinkError.
        System.loadLibrary("Utils");
    }

    public String getUpce() { return mUpce; }
    public String getGtin14() { return mGtin14; }
    public String getSerialNumber() { return mSerialNumber; }
    public String getCompanyPrefix() { return mCompanyPrefix; }
    public String getItemReference() { return mItemReference; }
    public String getIndicatorDigit() { return mIndicatorDigit; }
    public int getFilterValue() { return mFilterValue; }
    public String getExtraData() { return mExtraData; }
    public String getExtraDataType() { return mExtraDataType; }
    public String getDatabar() { return mDatabar; }
    public String getSellBy() { return mSellBy; }
    public String getCount() { return mCount; }
    public String getWeightInLbRange1() { return mWeightInLbRange1; }
    public String getWeightInLbRange2() { return mWeightInLbRange2; }
    public String getWeightInKgRange1() { return mWeightInKgRange1; }
    public String getWeightInKgRange2() { return mWeightInKgRange2; }
    public String getPrice() { return mPrice; }

    public String getFilterValueAsString() {
        // -1 is the marker parseJson sets when there is no sgtin, so it maps to null; a value of 3
        // gives "3".
        int raw = mFilterValue;
        return (raw == -1 ? null : String.valueOf(raw));
    }

    public String getSgtin() {
        String sgtin = null;
        // Builds prefix.indicator+reference.serial: prefix "0614141", indicator "1", reference
        // "23456" and serial "789" give "0614141.123456.789". The result is null whenever
        // has_sgtin was not 1, because those parts stay null.
        if (mCompanyPrefix != null && mIndicatorDigit != null && mSerialNumber != null){
            sgtin = String.format("%s.%s%s.%s", mCompanyPrefix, mIndicatorDigit, mItemReference, mSerialNumber);
        }
        return sgtin;
    }

    public static PayloadInfo createPayloadInfo(String base64Payload) {
        PayloadInfo info = null;
        CpmBase cpmBase = new CpmBase(base64Payload);
        // A payload that is not an image, or whose protocol or type string differs, yields null
        // without calling native code.
        if (cpmBase.isImage() &&
                cpmBase.getProtocol().equals("KE") &&
                cpmBase.getTypeString().equals("WOM1")) {
            // Version and value are joined by a dot, so version 2 and value "AB" become "2.AB".
            String payloadString = String.format("%s.%s", cpmBase.getVersion(), cpmBase.getValue());
            String json = getPayloadInfo(payloadString);
            // A null answer from the native decoder leaves info null, and null is returned.
            if (json != null) {
                info = parseJson(json);
            }
        }
        return info;
    }

    static String convertUpceToGtin14(String upce) {
        // Package-private wrapper that lets callers in this package reach the private native
        // conversion.
        return upceToGtin14(upce);
    }

    private static native String getPayloadInfo(String payloadString);
    private static native String upceToGtin14(String upce);

    private static PayloadInfo parseJson(String json) {
        PayloadInfo info = null;

        try {
            // getString, getInt and getJSONObject throw JSONException on a missing key or a wrong
            // type, so one absent required field aborts the whole parse; null is then returned
            // after logging.
            JSONObject jsonObj = new JSONObject(json);

            String upce = jsonObj.getString("upce");
            // Only these three top-level strings turn empty into null; strings read from the
            // nested objects below are kept as given, even when empty.
            if (upce.isEmpty()){
                upce = null;
            }

            String gtin14 = jsonObj.getString("gtin14");
            if (gtin14.isEmpty()){
                gtin14 = null;
            }

            String databar = jsonObj.getString("databar");
            if (databar.isEmpty()){
                databar = null;
            }

            String extraData = null;
            String extraDataType = null;
            int hasExtraData = jsonObj.getInt("has_extra_data");
            // Only the value 1 reads the nested "spid" object; any other value leaves both
            // extra-data fields null.
            if (hasExtraData == 1) {
                JSONObject spidObj = jsonObj.getJSONObject("spid");
                extraData = spidObj.getString("extra_data");
                extraDataType = spidObj.getString("extra_data_type");
            }

            String serialNumber = null;
            String companyPrefix = null;
            String itemRef = null;
            String indicatorDigit = null;
            int filterValue = -1;
            int hasSgtin = jsonObj.getInt("has_sgtin");
            // The same has-flag rule applies here: without 1, the sgtin strings stay null and
            // filterValue keeps -1.
            if (hasSgtin == 1) {
                JSONObject sgtinObj = jsonObj.getJSONObject("sgtin");
                serialNumber = sgtinObj.getString("serial_number");
                companyPrefix = sgtinObj.getString("company_prefix");
                itemRef = sgtinObj.getString("item_reference");
                indicatorDigit = sgtinObj.getString("indicator_digit");
                filterValue = sgtinObj.getInt("filter_value");
            }

            String sellBy = null, count = null, weightInLbRange1 = null, weightInLbRange2 = null, weightInKgRange1 = null, weightInKgRange2 = null, price = null;
            int hasExpandedFresh = jsonObj.getInt("has_expanded_fresh");
            // Without 1, all seven fresh-item fields stay null; with 1, each of the seven keys
            // must be present, or the parse fails.
            if (hasExpandedFresh == 1) {
                JSONObject freshObject = jsonObj.getJSONObject("expanded_fresh");
                sellBy = freshObject.getString("sell_by");
                count = freshObject.getString("count");
                weightInLbRange1 = freshObject.getString("weight_in_lb_range_1");
                weightInLbRange2 = freshObject.getString("weight_in_lb_range_2");
                weightInKgRange1 = freshObject.getString("weight_in_kg_range_1");
                weightInKgRange2 = freshObject.getString("weight_in_kg_range_2");
                price = freshObject.getString("price");
            }

            info = new PayloadInfo(	upce,
                    gtin14,
                    serialNumber,
                    companyPrefix,
                    itemRef,
                    indicatorDigit,
                    filterValue,
                    extraData,
                    extraDataType,
                    databar,
                    sellBy,
                    count,
                    weightInLbRange1,
                    weightInLbRange2,
                    weightInKgRange1,
                    weightInKgRange2,
                    price);
        } catch (JSONException e) {
            // The log line carries the whole JSON text, which helps show which key or type was
            // wrong.
            Log.d(TAG, "Invalid json format: " + json);
        }

        return info;
    }

    /**
     * The arguments are positional and all of the same type except filterValue, so the order used
     * in parseJson must match this list exactly.
     */
    private PayloadInfo(	String upce,
                            String gtin14,
                            String serialNumber,
                            String companyPrefix,
                            String itemReference,
                            String indicatorDigit,
                            int filterValue,
                            String extraData,
                            String extraDataType,
                            String databar,
                            String sellBy,
                            String count,
                            String weightInLbRange1,
                            String weightInLbRange2,
                            String weightInKgRange1,
                            String weightInKgRange2,
                            String price )
    {
        mUpce = upce;
        mGtin14 = gtin14;
        mSerialNumber = serialNumber;
        mCompanyPrefix = companyPrefix;
        mItemReference = itemReference;
        mIndicatorDigit = indicatorDigit;
        mFilterValue = filterValue;
        mExtraData = extraData;
        mExtraDataType = extraDataType;
        mDatabar = databar;

        mSellBy = sellBy;
        mCount = count;
        mWeightInLbRange1 = weightInLbRange1;
        mWeightInLbRange2 = weightInLbRange2;
        mWeightInKgRange1 = weightInKgRange1;
        mWeightInKgRange2 = weightInKgRange2;
        mPrice = price;
    }
}
