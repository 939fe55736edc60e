package app.consent.web;

/**
 * The consent groups read from the consent cookie, as a JSON object of group id to status, e.g. {"C1":1,"C2":0}.
 * Null when the cookie holds no groups.
 */
public class CookieGroups {
    public String groups;
}
