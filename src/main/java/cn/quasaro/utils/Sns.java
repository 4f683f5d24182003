/*
 * Shares an image of the current activity through the WEIXIN, QQ and qqlite clients. The
 * constructor fixes the image path once. ShareContent then opens a share board listing only the
 * clients that are installed. Its click callback either sends the image through a Umeng
 * ShareAction, or starts the client's JumpActivity directly with an ACTION_SEND_MULTIPLE intent.
 * Only the Umeng path reports its result, through toasts from umShareListener.
 */
package cn.quasaro.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import cn.quasaro.weatherapp.activity.product.BaseActivity;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.ShareBoardConfig;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Sns {

    /**
     * Despite its name, this holds a file path: every share branch opens it with new File(url).
     */
    private String url;
    private Activity activity;

    public Sns(Activity activity) {
        this.activity = activity;

        // Only a BaseActivity can supply a path. A null or empty result falls back to a fresh
        // snapshot, and so does any other kind of activity.
        if (this.activity instanceof BaseActivity) {

            String res = ((BaseActivity) this.activity).GetSharedUrl();
            if (res != null && !res.isEmpty()) this.url = res;
            else this.url = SnapshotUtils.makeSnapshot(this.activity);

        } else this.url = SnapshotUtils.makeSnapshot(this.activity);
    }

    /**
     * Attached only to the ShareAction built in the "wechat" branch. The QQ and qqlite intents
     * bypass it, so they show no toast.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat", "platform" + platform);
            Toast.makeText(activity, platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(activity, platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
            if (t != null) {
                Log.d("throw", "throw:" + t.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(activity, platform + " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };

    public void ShareContent(final String title) {

        ShareBoardConfig config = new ShareBoardConfig();
        config.setShareboardPostion(ShareBoardConfig.SHAREBOARD_POSITION_CENTER);
        config.setMenuItemBackgroundShape(ShareBoardConfig.BG_SHAPE_CIRCULAR);
        config.setCancelButtonVisibility(true);


        try {

            UMShareAPI mShareAPI = UMShareAPI.get(activity);

            // Umeng checks the two SHARE_MEDIA clients. qqlite has no such check here, so it
            // relies on the package scan in isAppInstalled.
            boolean hasWeiXin = mShareAPI.isInstall(activity, SHARE_MEDIA.WEIXIN);
            boolean hasQQ = mShareAPI.isInstall(activity, SHARE_MEDIA.QQ);
            boolean hasQQLite = isAppInstalled(activity,"com.tencent.qqlite");


            ShareAction shareAction = new ShareAction(activity);
            // The display list holds only the installed clients. For example, WEIXIN missing and
            // QQ present gives just QQ; if neither is present, only the qqlite button may be
            // added.
            if (hasWeiXin && hasQQ) shareAction.setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.QQ);
            else if (hasWeiXin) shareAction.setDisplayList(SHARE_MEDIA.WEIXIN);
            else if (hasQQ) shareAction.setDisplayList(SHARE_MEDIA.QQ);

            // The second argument, "qqlite", is the keyword the click callback matches. The icon
            // resource names are the same ones the QQ button uses.
            if (hasQQLite) shareAction.addButton("umeng_socialize_text_qqlite_key", "qqlite", "umeng_socialize_qq", "umeng_socialize_qq");

            // If no client is installed, the board is never opened and the user is asked to
            // install one.
            if (!hasQQ && !hasWeiXin && !hasQQLite) {
                Toast.makeText(activity, "请安装微信或者QQ客户端", Toast.LENGTH_SHORT).show();
                return;
            }

            // Because the click callback is replaced, no board entry shares by itself; each
            // keyword is handled inside this callback.
            shareAction.setShareboardclickCallback(new ShareBoardlistener() {
                @Override
                public void onclick(SnsPlatform snsPlatform, final SHARE_MEDIA share_media) {

                    // Keywords are compared ignoring case. A button whose keyword matches none of
                    // the three branches does nothing when clicked.
                    if (snsPlatform.mKeyword.equalsIgnoreCase("wechat")) {
                        try {

                            // Reads the whole image file into memory as bytes. If the file is
                            // missing, the exception is only printed, so nothing is shared and no
                            // toast appears.
                            new ShareAction(activity).setPlatform(share_media)
                                    .setCallback(umShareListener)
                                    .withText(title)
                                    .withMedia(new UMImage(activity, org.apache.commons.io.FileUtils.readFileToByteArray(new File(url))))
                                    .setCallback(umShareListener)
                                    .setDisplayList(share_media)
                                    .share();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } else if (snsPlatform.mKeyword.equalsIgnoreCase("qq")) {
                        try {

                            ArrayList<Uri> imageUris = new ArrayList<>();
                            imageUris.add(Uri.fromFile(new File(url)));

                            // Goes straight to the client's JumpActivity. If that activity does
                            // not exist, startActivity throws, and the exception is caught and
                            // printed.
                            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            ComponentName comp = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
                            intent.setComponent(comp);
                            intent.setPackage("com.tencent.mobileqq");
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                            intent.setType("image/*");
                            activity.startActivity(intent);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } else if (snsPlatform.mKeyword.equalsIgnoreCase("qqlite")) {
                        try {

                            ArrayList<Uri> imageUris = new ArrayList<>();
                            imageUris.add(Uri.fromFile(new File(url)));

                            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            // Builds the same intent as the QQ branch, but in the qqlite package;
                            // the activity class name keeps the com.tencent.mobileqq prefix.
                            ComponentName comp = new ComponentName("com.tencent.qqlite", "com.tencent.mobileqq.activity.JumpActivity");
                            intent.setComponent(comp);
                            intent.setPackage("com.tencent.qqlite");
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                            intent.setType("image/*");
                            activity.startActivity(intent);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });

            // Any exception while building or opening the board falls into the empty catch, so the
            // user sees nothing.
            shareAction.open();
        } catch (Exception ex) {
        }

    }

    //判断应用是否已安装
    public boolean isAppInstalled(Context context,String packageName){
        // Collects every installed package name, then checks whether the list contains
        // packageName. A null package list counts as not installed.
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> pinfo = pm.getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();
        if(pinfo != null){
            for(int i=0;i < pinfo.size();i++){
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(packageName);
    }

}
