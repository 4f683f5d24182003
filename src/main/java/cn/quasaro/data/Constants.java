/*
 * Shared integer and long constants: result codes where zero means success and each negative value
 * marks a distinct failure, one network error code, and millisecond durations.
 */
package cn.quasaro.data;

public class Constants {
    public static final int SUCCESS = 0;
    public static final int Account_NOT_EXIST = -1;
    public static final int Account_Locked = -2;
    public static final int Account_Deleted = -3;
    public static final int TOKEN_EXPIRED = -21;
    public static final int CODE_NOT_EXIST = -11;
    public static final int CODE_EXPIRED = -12;
    public static final int CODE_NOT_CORRECT = -13;

    public static final int errorCode_NoNetwork = 1025;

    public static final long PLAY_INTERVAL = 1000;
    /**
     * 1000 * 60 * 60 gives 3,600,000 ms; the product is computed in int and fits, then widens to
     * long.
     */
    public static final long TICK_HOUR = 1000 * 60 * 60;
    public static final long TICK_MINUTES = 1000 * 60;

}
