package com.solmenix.retail.models;

/**
 * Class for representing a coupon object we get from the server when checking for eligible
 * coupons.
 */

public final class CouponRef {
    /**
     * This -1 is kept when the JSON has no couponId field.
     */
    private Integer couponId = -1;

    public final Integer getCouponId() {
        return couponId;
    }
}
