package app.consent.web;

/**
 * Told by the consent page whether the consent banner is to be shown.
 */
public interface BannerListener {
    void onBannerResult(boolean showBanner, boolean error);
}
