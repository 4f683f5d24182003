// Stand-in for the com.umeng.socialize share library, written from this app's calls.
package com.umeng.socialize.shareboard;

/**
 * One entry of the share board; mKeyword is "wechat", "qq" or an added button's keyword.
 */
public class SnsPlatform {
    public String mKeyword;
}
