/*
 * Buffers page-view records in memory and uploads them in batches. Each append adds a timestamp,
 * product and title entry. When an append is a click, or the buffer passes nine entries, the batch
 * goes to a background thread. That thread sends it together with the token and phone number held
 * in SharedPreferenceUtils.
 */
package cn.quasaro.utils;

import android.util.Log;

import cn.quasaro.data.PageView;
import cn.quasaro.network.ApiCaller;
import cn.quasaro.network.HttpResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogView {

    private static List<String[]> logs = new ArrayList<>();

    public static void append(Product product, String title) {
        // Product.toString() gives the constant's own name, so the enum names are the product
        // strings sent to the server.
        append(product.toString(), title, false);
    }

    public static void append(Product product, String title, boolean isClick) {
        append(product.toString(), title, isClick);
    }

    public static void append(String product, String title) {
        append(product, title, false);
    }

    public static void append(final String product, final String title, final boolean isClick) {

        // Each entry is {epoch milliseconds, product, title}, in that order.
        logs.add(new String[]{String.valueOf(new Date().getTime()), product, title});

        //要求立即提交或缓存超过9条时，缓存中的PV需要上传到服务器。
        if (!isClick && logs.size() <= 9) return;

        // The buffer is swapped for a new list on the appending thread before uploading, so later
        // entries go to the next batch. Taken entries are not re-queued if the upload fails.
        final List<String[]> pvLog = logs;

        logs = new ArrayList<>();

        // A new thread is started for each flush. Uploads are not serialized, so two batches can
        // be in flight at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PageView pv = new PageView();

                // These static fields are read at upload time, so a token set after the append but
                // before the thread runs is still sent.
                pv.setToken(SharedPreferenceUtils.token);
                pv.setPhoneNumber(SharedPreferenceUtils.phoneNum);

                for (String[] log : pvLog) pv.getLogView().add(log);

                HttpResponse response = ApiCaller.SubmitPageView(pv);

                Log.i("LogVIew", String.format("logView: %s %s", response.getCode(), response.getContent()));
            }
        }).start();
    }


    public enum Product {
        首页,
        城市天气预报,
        实况降水, 实况气温, 实况雷达拼图, 实况卫星云图, 实况台风, 实况强天气,
        预报G20专题, 预报环境, 预报降水落区, 预报强天气, 预报预警信号,
        服务产品
    }
}
