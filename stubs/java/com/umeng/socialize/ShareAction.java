// Stand-in for the com.umeng.socialize share library, written from this app's calls.
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a share: open() shows the board (a plain list), share() sends the text and image to the
 * platform's app with ACTION_SEND.
 */
public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    /**
     * Added buttons as {showWord, keyword}.
     */
    private final List<String[]> buttons = new ArrayList<>();
    private ShareBoardlistener boardListener;
    private SHARE_MEDIA platform;
    private UMShareListener callback;
    private String text;
    private UMImage media;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        this.displayList = list;
        return this;
    }

    /**
     * showWord names a string resource (used as the text when there is none); icons are not shown.
     */
    public ShareAction addButton(String showWord, String keyword, String icon, String grayIcon) {
        buttons.add(new String[]{showWord, keyword});
        return this;
    }

    public ShareAction setShareboardclickCallback(ShareBoardlistener listener) {
        this.boardListener = listener;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.callback = listener;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.media = image;
        return this;
    }

    public void open() {
        final int n = displayList.length;
        String[] items = new String[n + buttons.size()];
        for (int i = 0; i < n; i++)
            items[i] = displayList[i] == SHARE_MEDIA.WEIXIN ? "微信" : "QQ";
        for (int j = 0; j < buttons.size(); j++) {
            String word = buttons.get(j)[0];
            int id = activity.getResources().getIdentifier(word, "string", activity.getPackageName());
            items[n + j] = id == 0 ? word : activity.getString(id);
        }
        new AlertDialog.Builder(activity).setTitle("分享到")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SnsPlatform snsPlatform = new SnsPlatform();
                        SHARE_MEDIA media = which < n ? displayList[which] : null;
                        if (media == null)
                            snsPlatform.mKeyword = buttons.get(which - n)[1];
                        else
                            snsPlatform.mKeyword = media == SHARE_MEDIA.WEIXIN ? "wechat" : "qq";
                        boardListener.onclick(snsPlatform, media);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The image is written to the external cache folder so that the platform's app can read it.
     * A failure to start is reported as onError; success comes through UMShareAPI.onActivityResult.
     */
    public void share() {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(UMShareAPI.PackageOf(platform));
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType("text/plain");
            if (media != null) {
                File file = new File(activity.getExternalCacheDir(), "share.png");
                org.apache.commons.io.FileUtils.writeByteArrayToFile(file, media.toByte());
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                intent.setType("image/*");
            }
            activity.startActivityForResult(intent, UMShareAPI.REQUEST_SHARE);
            UMShareAPI.get(activity).Expect(platform, callback);
        } catch (Exception ex) {
            callback.onError(platform, ex);
        }
    }
}
