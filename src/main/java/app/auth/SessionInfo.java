/*
 * Holds a parsed session's strings, all starting empty; getToken turns a null token into "".
 */
package app.auth;

import app.ui.AppUtils;

public class SessionInfo {
    public String token = "";
    public String identity = "";
    public String expiration = "";
    public String error = "";

    public String getToken() {
        return AppUtils.nonNullOrEmpty(token);
    }
}
