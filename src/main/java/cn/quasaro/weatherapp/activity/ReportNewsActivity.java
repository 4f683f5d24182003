/*
 * Shows the web page named by the "url" intent extra in a WebView, and closes at once unless that
 * URL's scheme is http or https. Before loading, it appends a "t" query parameter holding the
 * current time in milliseconds. A progress bar tracks loading and is hidden when progress reaches
 * 100.
 */
package cn.quasaro.weatherapp.activity;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.product.BaseActivity;

import java.util.Date;

public class ReportNewsActivity extends BaseActivity {

    ProgressBar webview_progress_bar;
    private final String TAG = ReportNewsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_news);
        setTitle("产品详情");

        String url = getIntent().getStringExtra("url");
        // A missing extra gives a null scheme, which fails both checks below, so a null URL is
        // rejected as well.
        String scheme = url == null ? null : Uri.parse(url).getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            Log.w(TAG, "unsupported url: " + url);
            finish();
            // Returning right after finish() keeps the rest of onCreate from setting up a WebView
            // for a rejected URL.
            return;
        }

        Date d = new Date();
        String newUrl = url + (url.contains("?") ? "&" : "?") + "t=" + d.getTime();
        Log.i(TAG, "url: " + newUrl);
        WebView webView = (WebView) findViewById(R.id.webview);
        webview_progress_bar = (ProgressBar) findViewById(R.id.webview_progress_bar);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        //设置是否显示WebView的缩放按钮（true为显示，false为隐藏），默认为true
        webView.getSettings().setDisplayZoomControls(false);
        //WebView是否支持多点触摸缩放,默认false
        webView.getSettings().setSupportZoom(false);
        //调整布局适应大小
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setDefaultFixedFontSize(16);
        // setMixedContentMode exists only from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //设置mixed content mode
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Below 100 the bar is shown again if hidden and then updated, so a later load
                // brings it back after an earlier one hid it.
                if (newProgress == 100) { // 加载完毕
                    webview_progress_bar.setVisibility(View.INVISIBLE);

                } else {
                    if (View.INVISIBLE == webview_progress_bar.getVisibility()) {
                        webview_progress_bar.setVisibility(View.VISIBLE);
                    }
                    webview_progress_bar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

        });
        webView.loadUrl(newUrl);
    }

    /**
     * Left empty, so a data refresh does nothing on this screen.
     */
    @Override
    public void onDataRefresh() {

    }
}
