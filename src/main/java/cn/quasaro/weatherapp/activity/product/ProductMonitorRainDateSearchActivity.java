/*
 * Lets the user pick a start and end hour in GMT+8 wall time, fetches the accumulated rainfall of
 * every station over that range, and lists the stations ranked by value, fifteen rows at a time as
 * the user scrolls to the bottom. The chosen range lives as Date tags on the two time fields.
 * RetrieveData checks it, then downloads, decrypts, parses and sorts the data on a background
 * thread, and on success ShowRank restarts paging. A search bar filters the last fetched list by
 * station name, province or id and pages the matches the same way. Tapping a row opens the chart
 * activity for that station over the range of the list shown.
 */
package cn.quasaro.weatherapp.activity.product;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.quasaro.data.Constants;
import cn.quasaro.data.product.RainRankVO;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.ActivityUtils;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.IndicatorUtils;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.widgets.SearchEditView;

import com.alibaba.fastjson.JSON;
import com.jzxiang.pickerview.TimePickerDialog;
import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ProductMonitorRainDateSearchActivity extends FragmentActivity implements View.OnClickListener, View.OnFocusChangeListener {
    private static final String TAG = ProductMonitorRainDateSearchActivity.class.getSimpleName();
    IndicatorUtils indicator;
    EditText edit_search_start_time, edit_search_end_time;
    TextView txt_rain_rank_count, txt_search_view_cancle, txtTitle;
    ImageView moreImageView, btnBack;
    LinearLayout layout_rain_search_container, linear_search_view_contaner, layout_edit_date_search_container, layout_total;
    SearchEditView search_rain_date_view;
    /**
     * result holds the full sorted list of the last successful query; searchResult holds the
     * matches of the last non-empty search.
     */
    RainRankVO.DataBean[] result, searchResult;
    Button btn_search, btn_search_view_visible;
    /**
     * These are what the chart receives, while the fields' tags hold the range being edited; the
     * two can differ until a query succeeds.
     */
    Date from, to;
    /**
     * Number of entries of performResult already walked by paging; the next page starts at this
     * position, and each row's view id is the value it had when the row was built.
     */
    int totalCount;
    /**
     * Running rank printed before each row outside search mode; it keeps counting across pages and
     * is set back to 1 for a new list.
     */
    int index = 1;
    ScrollView scrollview_search;
    /**
     * Reused buffer for search matches, created the first time the search bar opens and cleared on
     * every search.
     */
    List<RainRankVO.DataBean> searchRankList = null;
    /**
     * The list currently being paged, either result or searchResult; row view ids index into it.
     */
    RainRankVO.DataBean[] performResult;
    /**
     * When true, rows are numbered by their stored rank in the full list instead of by index.
     */
    boolean isSearch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_monitor_rain_date_search);

        indicator = new IndicatorUtils(this);

        edit_search_start_time = findViewById(R.id.edit_search_start_time);
        edit_search_start_time.setOnFocusChangeListener(this);
        edit_search_end_time = findViewById(R.id.edit_search_end_time);
        edit_search_end_time.setOnFocusChangeListener(this);

        btn_search = findViewById(R.id.btn_search);
        btn_search.setOnClickListener(this);

        // The default end is the last whole hour at least 20 minutes ago: with TICK_MINUTES and
        // TICK_HOUR as a minute and an hour, 10:35 drops to 10:15 and then to 10:00, and the start
        // is an hour earlier at 09:00.
        long tick = TimeUtils.GetNow().getTime();
        tick -= 20 * Constants.TICK_MINUTES;
        tick -= tick % Constants.TICK_HOUR;

        to = new Date(tick);
        from = new Date(to.getTime() - Constants.TICK_HOUR);
        edit_search_start_time.setText(Converter.Date2String(from, "MM月dd日HH时", TimeZone.getTimeZone("GMT+8:00")));
        edit_search_end_time.setText(Converter.Date2String(to, "MM月dd日HH时", TimeZone.getTimeZone("GMT+8:00")));
        // The tags hold the Date values that RetrieveData and the pickers read; the texts only
        // show them as GMT+8 labels.
        edit_search_start_time.setTag(from);
        edit_search_end_time.setTag(to);
        layout_rain_search_container = (LinearLayout) findViewById(R.id.layout_rain_search_container);
        linear_search_view_contaner = (LinearLayout) findViewById(R.id.linear_search_view_contaner);
        layout_edit_date_search_container = (LinearLayout) findViewById(R.id.layout_edit_date_search_container);
        search_rain_date_view = (SearchEditView) findViewById(R.id.search_rain_date_view);
        txt_search_view_cancle = (TextView) findViewById(R.id.txt_search_cancle);
        txt_search_view_cancle.setOnClickListener(this);
        layout_total = (LinearLayout) findViewById(R.id.layout_total);
        txt_rain_rank_count = findViewById(R.id.txt_rain_rank_count);
        btn_search_view_visible = findViewById(R.id.btn_search_view_visible);
        btn_search_view_visible.setOnClickListener(this);
        scrollview_search = (ScrollView) findViewById(R.id.scrollview_search);
        // RetrieveData runs once at start, so the default one-hour list appears without a tap.
        InitToolbar();
        RetrieveData();
    }

    private void InitToolbar() {
        //动态改变ToolBar的文字
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText("降水量累加");

        //隐藏更多功能按钮
        moreImageView = (ImageView) findViewById(R.id.btnMore);
        moreImageView.setVisibility(View.INVISIBLE);

        //返回按钮
        btnBack = (ImageView) findViewById(R.id.btnLogo);
        btnBack.setImageResource(R.mipmap.arrow_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Checks the range held in the two tags and, if it passes, fetches the ranking in the
     * background; a failed check only shows a toast and leaves the shown list, from and to as they
     * were.
     */
    public void RetrieveData() {
        final String strFrom = Converter.Date2String((Date) edit_search_start_time.getTag(), "yyyyMMddHH", TimeZone.getTimeZone("GMT+8:00"));
        final String strTo = Converter.Date2String((Date) edit_search_end_time.getTag(), "yyyyMMddHH", TimeZone.getTimeZone("GMT+8:00"));

        Date now = TimeUtils.GetNow();
        final Date dFrom = (Date) edit_search_start_time.getTag();
        final Date dTo = (Date) edit_search_end_time.getTag();
        // The tags hold real instants, so no zone offset is applied here.
        if (now.getTime() - dFrom.getTime() > 7 * 24 * Constants.TICK_HOUR) {
            Toast.makeText(ProductMonitorRainDateSearchActivity.this, "对不起，系统只能查询7天之内的累计降水", Toast.LENGTH_SHORT).show();
        } else if (dFrom.getTime() >= dTo.getTime()) {
            Toast.makeText(ProductMonitorRainDateSearchActivity.this, "开始时间不能晚于结束时间。请重新选择。", Toast.LENGTH_SHORT).show();
        } else if (now.getTime() - dTo.getTime() < 0) {
            Toast.makeText(ProductMonitorRainDateSearchActivity.this, "结束时间不能晚于当前时间。请重新选择。", Toast.LENGTH_SHORT).show();
        } else {
            //根据时间段查询累计降水数据
            new AsyncTask<String, Void, RainRankVO.DataBean[]>() {

                @Override
                protected void onPreExecute() {
                    indicator.ShowIndicator();
                }

                @Override
                protected RainRankVO.DataBean[] doInBackground(String... params) {
                    // The stamp t is read from TimeUtils under the rank activity's class name
                    // right after resetting it, and goes into the query string with the two hours.
                    TimeUtils.reset(ProductMonitorRainRankActivity.class.getName());
                    String t = TimeUtils.GetTimeStamp(ProductMonitorRainRankActivity.class.getName());
                    Log.i(TAG, "strFrom: " + strFrom);
                    Log.i(TAG, "strTo: " + strTo);
                    String url = String.format("https://mds.quasaro.cn/mdsx/api/data/rain/sum/%s/%s?t=%s", strFrom, strTo, t);
                    Log.i(TAG, "url: " + url);
                    // A failed download gives null, which onPostExecute treats as no data.
                    String content = Downloader.DownloadUriStringContentWithCache(url, "UTF-8");
                    if (content == null) {
                        return null;
                    }
                    content = Encoder.DecryptCompressedBase64(ProductMonitorRainDateSearchActivity.this, content);
                    if (Converter.isEmpty(content)) {
                        return null;
                    }
                    Log.i(TAG, "content: " + content);
                    try {
                        // A missing data array or a parse error throws, is logged and gives null;
                        // otherwise the stations are sorted with DataBean.desc before they reach
                        // the UI thread.
                        RainRankVO rank = JSON.parseObject(content, RainRankVO.class);
                        RainRankVO.DataBean[] data = rank.getData().toArray(new RainRankVO.DataBean[rank.getData().size()]);
                        Arrays.sort(data, RainRankVO.DataBean.desc);
                        return data;
                    } catch (Exception ex) {
                        Log.e(TAG, "数据问题：" + ex.getMessage(), ex);
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(RainRankVO.DataBean[] result) {

                    //没有数据
                    if (result == null) {
                        // With no data only the indicator closes: the earlier list, paging state
                        // and range stay shown and usable.
                        indicator.dismiss();
                        return;
                    }
                    // from and to, which the chart gets, become the range of the list shown, once
                    // the range has passed all three checks and its list has come.
                    from = dFrom;
                    to = dTo;
                    // Numbering restarts at 1 and the list returns to the top for the new result.
                    index = 1;
                    scrollview_search.scrollTo(0, 0);

                    //拼接
                    ShowRank(result);
                    indicator.dismiss();
                    // The search button appears only once a list exists, since searching filters
                    // result.
                    btn_search_view_visible.setVisibility(View.VISIBLE);
                    //添加Scrollview滑动事件
                    scrollview_search.setOnTouchListener(new TouchListenerImpl());
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    }

    //进行加载数据
    public void ShowRank(RainRankVO.DataBean[] result) {
        // The full list and the paged list both point to the new array, and paging restarts at
        // position 0. The count shown is the array length, which includes any entries ShowItem
        // later skips.
        this.result = result;
        this.performResult = result;
        totalCount = 0;

        layout_total.setVisibility(View.VISIBLE);
        txt_rain_rank_count.setText(String.format("共%s站发生降水", result.length));
        layout_rain_search_container.removeAllViews();
        ShowMoreStation();
    }

    //显示更多
    public void ShowMoreStation() {
        // Appends the next page of up to 15 entries of performResult, starting at totalCount. With
        // 40 entries, three calls bring totalCount to 15, 30 and 40, and later calls add nothing.
        final int MAX_LINE = 15;
        int currCount = 0;
        for (int i = totalCount; i < performResult.length; i++) {
            RainRankVO.DataBean stationInfo = performResult[i];
            // A skipped entry still counts toward the page and the position, so totalCount stays
            // equal to the array position of the next entry.
            if (!ShowItem(stationInfo)) {
                // Just ignore it.
            }
            currCount++;
            totalCount++;
            if (currCount >= MAX_LINE) {
                break;
            }
        }
    }

    /**
     * Builds one row for item and appends it to the container. It returns false without adding a
     * row when the province is blank and the station name is null. The label is "N.
     * province-station" or "N. station", where N is the item's stationIndex in search mode and
     * otherwise index, which is bumped only for rows that get a label.
     */
    public boolean ShowItem(RainRankVO.DataBean item) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_product_monitor_rain_rank_item, null);

        TextView txt_rain_rank_name = (TextView) view.findViewById(R.id.txt_rain_rank_name);
        TextView txt_rain_rank_value = (TextView) view.findViewById(R.id.txt_rain_rank_value);

        txt_rain_rank_name.setTextColor(Color.DKGRAY);
        txt_rain_rank_value.setTextColor(Color.DKGRAY);

        if (item.getProvince() != null && !item.getProvince().trim().isEmpty()) {
            txt_rain_rank_name.setText(String.format("%d. %s-%s", isSearch ? item.getStationIndex() : index++, item.getProvince(), item.getStationName()));
        } else {
            if (item.getStationName() == null) {
                return false;
            }
            txt_rain_rank_name.setText(String.format("%d. %s", isSearch ? item.getStationIndex() : index++, item.getStationName()));
        }
        // Values print with one decimal place, so 12.345 shows as 12.3 mm.
        txt_rain_rank_value.setText(String.format("%.1f mm", item.getValue()));
        layout_rain_search_container.addView(view);
        try {
            // totalCount has not yet been advanced for this entry, so the id equals the entry's
            // position in performResult, which onClick uses to find the station.
            view.setId(totalCount);
        } catch (Exception ex) {
        }
        view.setOnClickListener(this);
        return true;
    }

    @Override
    public void onClick(View v) {
        Log.i(TAG, "click the button: " + v.getId());
        //选择时间筛选
        if (v.getId() == R.id.btn_search) {
            RetrieveData();
        } else if (v.getId() == R.id.btn_search_view_visible) {
            //searchView可视化
            layout_edit_date_search_container.setVisibility(View.GONE);
            linear_search_view_contaner.setVisibility(View.VISIBLE);
            if (searchRankList == null) {
                searchRankList = new ArrayList<>();
            }
            // The hint is drawn at 12 dp through an AbsoluteSizeSpan that covers all of its text.
            SpannableString hintText = new SpannableString("请输入您要查找的城市名称或者站号");
            AbsoluteSizeSpan ass = new AbsoluteSizeSpan(12, true);
            hintText.setSpan(ass, 0, hintText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannedString hintTextStr = new SpannedString(hintText);
            search_rain_date_view.edit_searview_content.setHint(hintTextStr);
            search_rain_date_view.upKeyboard();
            // The callback is reinstalled each time the bar opens; it always filters result, the
            // last fetched list, never the matches of an earlier search.
            search_rain_date_view.searchViewTextContent = new SearchEditView.searchViewText() {
                @Override
                public void searchViewContent(String text) {
                    searchRankList.clear();
                    layout_rain_search_container.removeAllViews();
                    // Before any successful query result is null, and the list is left empty.
                    if (result != null) {
                        // Empty text restores the full list from its first page, with running
                        // numbers.
                        if ("".equals(text)) {
                            totalCount = 0;
                            index = 1;
                            isSearch = false;
                            performResult = result;
                            ShowMoreStation();
                        } else {
                            for (int i = 0; i < result.length; i++) {
                                RainRankVO.DataBean dataBean = result[i];
                                // A station matches when its name, province or id contains the
                                // text; matches without a name are dropped.
                                if ((dataBean.getStationName() != null && dataBean.getStationName().contains(text)
                                        || (dataBean.getProvince() != null && dataBean.getProvince().contains(text))
                                        || (dataBean.getStationId() != null && dataBean.getStationId().contains(text)))) {
                                    if (dataBean.getStationName() != null) {
                                        // The match's rank in the full sorted list is stored on
                                        // the shared item as i + 1, so a match at position 4 shows
                                        // as 5 in search mode.
                                        dataBean.setStationIndex(i + 1);
                                        searchRankList.add(dataBean);
                                    }
                                }
                            }
                            // Paging restarts over the matches; index is left alone because search
                            // rows use stationIndex.
                            totalCount = 0;
                            searchResult = searchRankList.toArray(new RainRankVO.DataBean[searchRankList.size()]);
                            performResult = searchResult;
                            isSearch = true;
                            ShowMoreStation();
                        }
                    }

                }
            };
        } else if (v.getId() == R.id.txt_search_cancle) {
            // Cancel swaps the date controls back, closes the keyboard and empties the search
            // text.
            linear_search_view_contaner.setVisibility(View.GONE);
            layout_edit_date_search_container.setVisibility(View.VISIBLE);
            search_rain_date_view.edit_searview_content.clearFocus();
            search_rain_date_view.hiddenKeyboard();
            search_rain_date_view.edit_searview_content.setText("");

        } else {
            // A row id outside performResult throws and is only printed, so nothing opens.
            try {
                // Item ids are positions in the list currently shown
                String province = performResult[v.getId()].getProvince();
                String stationname = performResult[v.getId()].getStationName();
                String stationid = performResult[v.getId()].getStationId();
                Log.i(TAG, "stationname: " + stationname);
                Log.i(TAG, "stationid: " + stationid);
                Intent intent = new Intent();
                intent.setClass(this, ProductMonitorRainDateChartActivity.class);
                intent.putExtra("province", province);
                intent.putExtra("stationName", stationname);
                intent.putExtra("stationId", stationid);
                // The chart gets from and to, the range of the list shown rather than the tag
                // values being edited, in the same yyyyMMddHH GMT+8 form as the query.
                intent.putExtra("from", Converter.Date2String(from, "yyyyMMddHH", TimeZone.getTimeZone("GMT+8:00")));
                intent.putExtra("to", Converter.Date2String(to, "yyyyMMddHH", TimeZone.getTimeZone("GMT+8:00")));
                ActivityUtils.activitySwitch(this, intent, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The picker shows and returns times in the device's default zone. Shifting by this offset
        // makes its wheels show GMT+8 wall time. With the device on UTC the offset is 28800000 (8
        // h); with the device on GMT+8 it is 0. The device zone's offset is taken at the time
        // shifted (here now), so daylight saving time counts.
        Date now = TimeUtils.GetNow();
        long offset = 28800000 - TimeZone.getDefault().getOffset(now.getTime());
        // The picker allows times from 7 days and 20 minutes before now up to 20 minutes before
        // now, in shifted time; with the device on GMT+8 the offset is 0 and the bounds are plain
        // instants.
        final long minMills = now.getTime() + offset - 7 * 24 * Constants.TICK_HOUR - 20 * Constants.TICK_MINUTES;
        final long maxMills = now.getTime() + offset - 20 * Constants.TICK_MINUTES;
        switch (v.getId()) {
            case R.id.edit_search_start_time:
                if (hasFocus) {
                    // The picker opens on the start shown, shifted by the offset at that time.
                    long start = ((Date) edit_search_start_time.getTag()).getTime();
                    TimePickerDialog dialog = new TimePickerDialog.Builder()
                            .setType(Type.MONTH_DAY_HOUR)
                            .setCyclic(false)
                            .setCallBack(new OnDateSetListener() {
                                @Override
                                public void onDateSet(TimePickerDialog timePickerDialog, long l) {
                                    // This undoes the offset, taken at the picked time, to get
                                    // the real instant. With the device on UTC, picking 08:00
                                    // yields 08:00 UTC; subtracting 8 h gives 00:00 UTC, which is
                                    // 08:00 in GMT+8.
                                    Date d = new Date(l - 28800000 + TimeZone.getDefault().getOffset(l));
                                    edit_search_start_time.setText(Converter.Date2String(d, "MM月dd日HH时", TimeZone.getTimeZone("GMT+8:00")));
                                    edit_search_start_time.setTag(d);
                                }
                            })
                            .setWheelItemTextNormalColor(Color.BLACK)
                            .setWheelItemTextSelectorColor(Color.BLACK)
                            .setToolBarTextColor(Color.BLACK)
                            .setMinMillseconds(minMills)
                            .setMaxMillseconds(maxMills)
                            .setThemeColor(Color.parseColor("#256db7"))
                            .setCurrentMillseconds(start + 28800000 - TimeZone.getDefault().getOffset(start))
                            .setTitleStringId("选择时间")
                            .build();
                    dialog.show(getSupportFragmentManager(), "");
                }
                break;
            case R.id.edit_search_end_time:
                if (hasFocus) {
                    // The end picker mirrors the start picker: it opens on the shown end shifted
                    // by the offset at that time and undoes the offset in its callback.
                    long end = ((Date) edit_search_end_time.getTag()).getTime();
                    TimePickerDialog dialog = new TimePickerDialog.Builder()
                            .setType(Type.MONTH_DAY_HOUR)
                            .setCyclic(false)
                            .setCallBack(new OnDateSetListener() {
                                @Override
                                public void onDateSet(TimePickerDialog timePickerDialog, long l) {
                                    Date d = new Date(l - 28800000 + TimeZone.getDefault().getOffset(l));
                                    edit_search_end_time.setText(Converter.Date2String(d, "MM月dd日HH时", TimeZone.getTimeZone("GMT+8:00")));
                                    edit_search_end_time.setTag(d);
                                }
                            })
                            .setWheelItemTextNormalColor(Color.BLACK)
                            .setWheelItemTextSelectorColor(Color.BLACK)
                            .setToolBarTextColor(Color.BLACK)
                            .setMinMillseconds(minMills)
                            .setMaxMillseconds(maxMills)
                            .setThemeColor(Color.parseColor("#256db7"))
                            .setCurrentMillseconds(end + 28800000 - TimeZone.getDefault().getOffset(end))
                            .setTitleStringId("选择时间")
                            .build();
                    dialog.show(getSupportFragmentManager(), "");
                }
                break;
            default:
                break;
        }
        // Focus is dropped at once, so the next tap on the same field gains focus again and
        // reopens its picker.
        v.clearFocus();
    }



    /**
     * Loads the next page when a drag reaches the bottom of the scroll view, repeating the check
     * on every move event.
     */
    public class TouchListenerImpl implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    int scrollY = view.getScrollY();
                    int height = view.getHeight();
                    int scrollViewMeasuredHeight = scrollview_search.getChildAt(0).getMeasuredHeight();
                    // The bottom is reached when the scroll position plus the visible height
                    // covers the content's measured height, as with 1200 + 800 >= 2000;
                    // ShowMoreStation adds nothing once all entries have been walked.
                    if (scrollY + height >= scrollViewMeasuredHeight) {
                        ShowMoreStation();
                    }
                    break;
            }
            // Returning false leaves the event to the ScrollView, so scrolling itself still works.
            return false;
        }
    }

}
