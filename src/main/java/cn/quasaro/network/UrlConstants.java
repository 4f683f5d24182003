/*
 * Holds the server endpoint addresses used by the network layer. Each one appends a relative path
 * to a single base address, so changing BaseURL moves every endpoint together.
 */
package cn.quasaro.network;

public class UrlConstants {

    /**
     * Ends with a slash, so each path below is appended without a leading one; for example
     * LOGIN_TOKEN becomes the base followed by user/login.
     */
    public static final String BaseURL = "https://api.forecast.example/mdsx/api/";

    //登录--获取token
    public static final String LOGIN_TOKEN = BaseURL + "user/login";
    //登录--获取验证码
    public static final String LOGIN_CODE = BaseURL + "user/code";
    //登录--验证验证码
    public static final String LOGIN_VERIFY = BaseURL + "user/verify";

    //数据同步
    public static final String SYNC = BaseURL + "user/sync" ;

    //免验证码获取token
    public static final String STARTUPTOKEN = BaseURL + "user/startup/token" ;

    /**
     * Shares the user/startup prefix with STARTUPTOKEN.
     */
    public static final String STARTUPCODE = BaseURL + "user/startup/code" ;


    //用户行为上报
    public static final String PAGEVIEW = BaseURL + "user/pageview" ;

    //应用定制
    public static final String LAYOUT = BaseURL + "user/layout/beta" ;

    //应用版本更新
    public static final String VERSION_UPDATE = BaseURL + "version/check";

    //应用版本整包更新下载
    public static final String VERSION_DOWNLOAD = BaseURL + "app/down/android";


    //反馈提交
    public static final String FEEDBACK = BaseURL + "setting/feedback";

    //闪退提交
    public static final String CRASH = BaseURL + "setting/crash";

    //用户偏好设置
    public static final String USER_PREFERENCE = BaseURL + "user/preference" ;
}
