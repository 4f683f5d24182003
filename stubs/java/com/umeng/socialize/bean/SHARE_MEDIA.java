// Stand-in for the com.umeng.socialize share library, written from this app's calls.
package com.umeng.socialize.bean;

/**
 * The share platforms the app offers.
 */
public enum SHARE_MEDIA {
    WEIXIN,
    QQ
}
