// Stand-in for the com.umeng.socialize share library, written from this app's calls.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Checks for the platforms' apps and reports a share to its listener once the platform's screen
 * returns (the activities forward onActivityResult here).
 */
public class UMShareAPI {
    static final int REQUEST_SHARE = 0x5ea;

    private static UMShareAPI instance;

    private SHARE_MEDIA pendingPlatform;
    private UMShareListener pendingListener;

    public static UMShareAPI get(Activity activity) {
        if (instance == null)
            instance = new UMShareAPI();
        return instance;
    }

    static String PackageOf(SHARE_MEDIA media) {
        return media == SHARE_MEDIA.WEIXIN ? "com.tencent.mm" : "com.tencent.mobileqq";
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA media) {
        try {
            activity.getPackageManager().getPackageInfo(PackageOf(media), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    void Expect(SHARE_MEDIA platform, UMShareListener listener) {
        pendingPlatform = platform;
        pendingListener = listener;
    }

    /**
     * Only the result of a share started by ShareAction.share() is handled: the platform took the
     * content, so its listener gets onResult. Every other result is left alone.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SHARE && pendingListener != null) {
            UMShareListener listener = pendingListener;
            pendingListener = null;
            listener.onResult(pendingPlatform);
        }
    }
}
