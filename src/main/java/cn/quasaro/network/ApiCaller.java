/*
 * Builds each server call as a method, URL, content type and body, then sends it through the
 * single Request method. Form bodies are URL-encoded key=value pairs joined by '&'. Calls tied to
 * a user add the phone number and the token from SharedPreferenceUtils. GET calls carry any fields
 * in the query string and pass no body. Request catches every exception, so callers detect a
 * failure by code 0 rather than by catching.
 */
package cn.quasaro.network;

import android.content.Context;

import com.alibaba.fastjson.JSON;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import cn.quasaro.data.PageView;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.SharedPreferenceUtils;

/**
 * Calls of the app server. Every call returns a response, never null: the HTTP status and body,
 * or code 0 and the exception message when the request fails.
 */
public class ApiCaller {

    /**
     * The stated charset matches the UTF-8 bytes that Request writes for the body.
     */
    private static final String FORM = "application/x-www-form-urlencoded; charset=UTF-8";

    public static HttpResponse SendLoginCode(String phoneNumber) {
        return Request(RequestMethod.POST, UrlConstants.LOGIN_CODE, FORM, "phoneNumber=" + Converter.URLEncoder(phoneNumber));
    }

    public static HttpResponse StartupWithCode(Map<String, String> params) {
        return Request(RequestMethod.POST, UrlConstants.STARTUPCODE, FORM, Form(params));
    }

    public static HttpResponse StartupWithToken(Map<String, String> params) {
        return Request(RequestMethod.POST, UrlConstants.STARTUPTOKEN, FORM, Form(params));
    }

    public static HttpResponse GetVersion() {
        return Request(RequestMethod.GET, UrlConstants.VERSION_UPDATE, null, null);
    }

    /**
     * The user is identified by the phone number stored in SharedPreferenceUtils.phoneNum.
     */
    public static HttpResponse SubmitFeedback(Context context, String content) {
        return Request(RequestMethod.POST, UrlConstants.FEEDBACK, FORM,
                UserFields(SharedPreferenceUtils.phoneNum) + "&content=" + Converter.URLEncoder(content));
    }

    public static HttpResponse SubmitPageView(PageView pageView) {
        // Sent as JSON rather than as a form, with fastjson serialising the bean's properties.
        return Request(RequestMethod.POST, UrlConstants.PAGEVIEW, "application/json; charset=UTF-8", JSON.toJSONString(pageView));
    }

    public static HttpResponse SyncPreference(String phoneNumber) {
        // A GET, so the user fields travel in the query string, as in
        // USER_PREFERENCE?phoneNumber=...&token=...
        return Request(RequestMethod.GET, UrlConstants.USER_PREFERENCE + "?" + UserFields(phoneNumber), null, null);
    }

    public static HttpResponse SubmitPreference(String phoneNumber, String preference) {
        return Request(RequestMethod.POST, UrlConstants.USER_PREFERENCE, FORM,
                UserFields(phoneNumber) + "&preference=" + Converter.URLEncoder(preference));
    }

    /**
     * phoneNumber and the signed-in token, as form fields.
     */
    private static String UserFields(String phoneNumber) {
        // The token is read at call time, so a token stored after sign-in is used by the next
        // call.
        return "phoneNumber=" + Converter.URLEncoder(phoneNumber) + "&token=" + Converter.URLEncoder(SharedPreferenceUtils.token);
    }

    private static String Form(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The separator goes before every pair except the first. For example, {a=1, b=x y}
            // gives a=1&b=x+y, because URLEncoder turns a space into '+'. Pairs follow the map's
            // iteration order. An empty map gives "".
            if (sb.length() > 0) sb.append('&');
            sb.append(Converter.URLEncoder(entry.getKey())).append('=').append(Converter.URLEncoder(entry.getValue()));
        }
        return sb.toString();
    }

    /**
     * Sends the body (POST only) and reads the answer, from the error stream for status >= 400.
     */
    private static HttpResponse Request(RequestMethod method, String url, String contentType, String body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(Downloader.TIMEOUT);
            conn.setReadTimeout(Downloader.TIMEOUT);
            conn.setRequestMethod(method.name());
            // Only POST writes a body. GET callers pass null for both the content type and the
            // body, and neither is touched.
            if (method == RequestMethod.POST) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                // A POST needs a non-null body. A null one throws here and comes back as code 0
                // through the catch below.
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // For status 400 and above, getInputStream would throw, so the error stream is read
            // instead to keep the server's error text. getErrorStream can return null, for example
            // when there is no error body, and then the content is "".
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String content = in == null ? "" : IOUtils.toString(in, "UTF-8");
            conn.disconnect();
            return new HttpResponse(code, content);
        } catch (Exception ex) {
            // String.valueOf turns a null exception message into the text "null", so content is
            // never null.
            return new HttpResponse(0, String.valueOf(ex.getMessage()));
        }
    }
}
