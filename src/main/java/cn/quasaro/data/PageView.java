package cn.quasaro.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of page views sent to the server: {token, phoneNumber, logView:[[epochMillis, product, title],...]}.
 */
public class PageView {
    private String token;
    private String phoneNumber;
    /**
     * Starts empty, so entries can be added at once.
     */
    private List<String[]> logView = new ArrayList<>();

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public List<String[]> getLogView() {
        return logView;
    }

    public void setLogView(List<String[]> logView) {
        this.logView = logView;
    }
}
