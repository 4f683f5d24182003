/*
 * Holds the signed-in user's identity and session token as read from the startup answer. The salt
 * kept here is needed to read encoded bodies, so it must be set before such a body is handled.
 * PageView carries a token and phoneNumber under the same names.
 */
package cn.quasaro.data;

/**
 * The signed-in user, as the "UserInfo" value of the startup answer.
 */
public class LogonUserInfo {
    /**
     * Key material for the encoded data bodies.
     */
    private String salt;
    private String phoneNumber;
    /**
     * Null until set, so a fresh instance has no session.
     */
    private String token;
    private String title;
    private String userName;

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
