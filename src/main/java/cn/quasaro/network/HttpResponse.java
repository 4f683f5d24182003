package cn.quasaro.network;

/**
 * Result of an ApiCaller call: the HTTP status (0 when the request failed) and the body.
 */
public class HttpResponse {

    private int code;
    private String content;

    public HttpResponse(int code, String content) {
        this.code = code;
        this.content = content;
    }

    public int getCode() {
        return code;
    }

    public String getContent() {
        return content;
    }
}
