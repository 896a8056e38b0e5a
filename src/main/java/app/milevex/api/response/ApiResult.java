/*
 * Filled by Gson; missing keys leave success false and the strings null.
 */
package app.milevex.api.response;

/** The API's answer to a download request. */
public class ApiResult {
    public boolean success;
    public String action;
    public String url;
}
