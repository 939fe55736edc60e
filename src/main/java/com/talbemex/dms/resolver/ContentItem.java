package com.talbemex.dms.resolver;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.StringUtils;
import com.talbemex.dms.payload.Payload;

import org.json.JSONObject;

/**
 *  The ContentItem class represents presentable data from a resolve for a single watermark payload
 *  <p>
 *  {@link #mTitle} is the primary title of the item
 *  <p>
 *  {@link #mSubTitle} is an optional sub-title
 *  <p>
 *  {@link #mThumbnailUrl} is an optional URL for a thumbnail image
 *  <p>
 *  {@link #mContent} is the content from a resolve
 *  <p>
 *  {@link #mActionToken} is an optional action token
 */
public class ContentItem {

    private final String mTitle;
    private final String mSubTitle;
    private final String mThumbnailUrl;
    private final String mContent;
    private final String mActionToken;
    private final boolean mSynthesizedContent;
    private final Category mCategory;
    /**
     * Not final because the JSON constructor may swap in a payload built from the obscured path.
     */
    private Payload mPayload;

    private static final String Json_Field_Title = "Title";
    private static final String Json_Field_Subtitle = "Subtitle";
    private static final String Json_Field_Image = "Image";
    private static final String Json_Field_Content = "Content";
    private static final String Json_Field_Description = "Description";
    private static final String Json_Field_ActionToken = "ActionToken";
    private static final String SMART_LABEL_TITLE = "SmartLabel";

    /**
     * isInactiveContent needs the content to equal this exact string.
     */
    private static final String INACTIVE_PAYLOAD_URL = "http://www.talbemex.com/m/inactive-watermark";

    /**
     *  Enum for defining classifications of resolved data.
     */
    public enum Category {

        /**
         * Content type from a regular resolve
         */
        Default,

        /**
         * Content type for a Smart Label
         */
        SmartLabel
    }

    /**
     *  Constructor for the {@link ContentItem}
     *
     * @param title Title of the {@link ContentItem}
     * @param subtitle Subtitle of the {@link ContentItem}
     * @param thumbnailUrl Optional thumbnail image URL for the {@link ContentItem}
     * @param content Content from the resolve of the {@link ContentItem}
     * @param actionToken Optional action token (url) of the {@link ContentItem}
     * @param payload Payload object resulting in this ContentItem
     */
    public ContentItem(String title, String subtitle, String thumbnailUrl, String content, String actionToken, Payload payload) {
        mTitle = title;
        mSubTitle = subtitle;
        mThumbnailUrl = thumbnailUrl;
        mContent = content;
        mActionToken = actionToken;
        mSynthesizedContent = false;
        mPayload = payload;
        // Computed last because it reads mTitle.
        mCategory = determineCategory();
    }

    /**
     * Constructor for the {@link ContentItem}
     *
     * @param title Title of the {@link ContentItem}
     * @param subTitle Subtitle of the {@link ContentItem}
     * @param thumbnailUrl Optional thumbnail image URL for the {@link ContentItem}
     * @param content Content from the resolve of the {@link ContentItem}
     * @param actionToken Optional action token (url) of the {@link ContentItem}
     * @param synthesizedContent Set to true if this content came from something other than a normal resolve
     * @param payload Payload object resulting in this ContentItem
     */
    public ContentItem(String title, String subTitle, String thumbnailUrl, String content, String actionToken, boolean synthesizedContent, Payload payload) {
        mTitle = title;
        mSubTitle = subTitle;
        mThumbnailUrl = thumbnailUrl;
        mContent = content;
        mActionToken = actionToken;
        mSynthesizedContent = synthesizedContent;
        mPayload = payload;
        mCategory = determineCategory();
    }

    /**
     * When Title is empty, Description is used instead, and the title is null if both are missing.
     * Subtitle and thumbnail become "" when empty, while content and action token stay null when
     * absent.
     */
    ContentItem(JSONObject payoff, Payload payload) {
        //in the case where the payoff has a "Description", but does not have a "Title", we'll use "Description".
        String description = payoff.optString(Json_Field_Description, null);
        String title = payoff.optString(Json_Field_Title);
        title = StringUtils.isFieldEmpty(title) ? description : title;
        String subTitle = payoff.optString(Json_Field_Subtitle);
        String thumbnailUrl = payoff.optString(Json_Field_Image);

        mTitle = title;
        mContent = payoff.optString(Json_Field_Content, null);
        mActionToken = payoff.optString(Json_Field_ActionToken, null);
        mSubTitle = StringUtils.isFieldEmpty(subTitle) ? "" : subTitle;
        mThumbnailUrl = StringUtils.isFieldEmpty(thumbnailUrl) ? "" : thumbnailUrl;
        mSynthesizedContent = false;
        mPayload = payload;

        // Requires a non-null payload. A SmartLabel item whose payload is not already obscured
        // gets a new Payload from the obscured path; the other constructors never replace the
        // payload.
        CpmBase smartPayload = new CpmBase(payload.getPayloadString());
        if (SMART_LABEL_TITLE.equals(mTitle) && !smartPayload.isObscured()) {
            mPayload = new Payload(smartPayload.getObscuredCpmPath(true));
        }

        mCategory = determineCategory();
    }

    /**
     * Exact, case-sensitive match on the stored title "SmartLabel". A null title gives Default.
     */
    private Category determineCategory() {
        Category category = Category.Default;

        if (mTitle != null && mTitle.equals(SMART_LABEL_TITLE)) {
            category = Category.SmartLabel;
        }

        return category;
    }

    /**
     * Gets the title for this content item
     *
     * @return Title of the {@link ContentItem}. Will return localized string of "Smart Label" if the
     * content is meant to be a Smart Label.
     *
     * @see ResolvedContent#getContentItemsForCategory(Category)
     * @see Category
     */
    public String getTitle() {
        // The stored value is kept unchanged so the category check still sees "SmartLabel"; only
        // the returned title is localized.
        if (mTitle != null && mTitle.equals(SMART_LABEL_TITLE)) {
            return SdkInitProvider.getAppContext().getResources().getString(R.string.title_smart_label);
        }
        return mTitle;
    }

    /**
     * Gets the sub-title for this content item
     *
     * @return Sub-title of the {@link ContentItem}. Can be null if not set
     */
    public String getSubTitle() {
        // Null only through the public constructors; items built from JSON hold "" instead.
        return mSubTitle;
    }

    /**
     * Gets the thumbnail image URL for this content item
     *
     * @return Thumbnail image URL for the {@link ContentItem}.  Can be null if not set
     */
    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    /**
     * Gets the content for this content item
     *
     * @return Content for the {@link ContentItem}
     */
    public String getContent() {
        return mContent;
    }

    /**
     * Gets the action token (url) for this content item
     *
     * @return Action token URL for the {@link ContentItem}
     *
     * @deprecated Use {@link #getContent()} instead.
     */
    @Deprecated
    public String getActionToken() {
        return mActionToken;
    }

    /**
     * The payload resulting in this content
     *
     * @return payload value
     */
    public String getPayload() {
        // Null when the item was created without a payload.
        return mPayload != null ? mPayload.getPayloadString() : null;
    }

    /**
     * Returns true if this content is not from a regular resolve, but was synthesized from another
     * method.
     *
     * @return True if synthesized, false otherwise
     */
    public boolean isSynthesizedContent() {
        return mSynthesizedContent;
    }

    /**
     * Helper method to determine if this content item represents an inactive payload.
     * @return True if payload is considered to be inactive (as denoted by resolve server)
     */
    public boolean isInactiveContent() {
        return mContent != null && mContent.compareTo(INACTIVE_PAYLOAD_URL) == 0;
    }

    /**
     * Returns the category (type) of this {@link ContentItem}
     * @return {@link Category} of this object.
     */
    public Category getCategory() {
        return mCategory;
    }
}
