package com.solmenix.retail.models;

/**
 * Class for representing a coupon claim result returned from the server.
 */

public final class CouponClaimResult {
}
