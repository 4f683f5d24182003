/*
 * Builds a scrollable ranking of air-quality stations for one pollutant type, loaded in the
 * background, sorted, and shown fifteen rows at a time. The constructor inflates the layout and
 * starts the load. On success the sorted array becomes result, ShowRank resets the list, and
 * ShowMoreStation appends pages from performResult, with the touch listener asking for the next
 * page at the bottom. Searching swaps performResult for the matching subset, and the order button
 * re-sorts result and rebuilds the list. Each row's id is its position in result, which the click
 * handler uses to open that station's chart.
 */
package cn.quasaro.weatherapp.activity.widgets;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.quasaro.data.Constants;
import cn.quasaro.data.product.AirVO;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.ActivityUtils;
import cn.quasaro.utils.AirStationUtils;
import cn.quasaro.utils.ConfigUtils;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.IndicatorUtils;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.product.ProductMonitorAirChartActivity;
import cn.quasaro.weatherapp.activity.product.ProductMonitorAirRankActivity;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 空气质量排名站点
 */
public class StationAirRankView extends LinearLayout implements View.OnClickListener {
    private static final String TAG = StationAirRankView.class.getSimpleName();
    /**
     * Kept as the concrete activity type because the load reports a missing network through its
     * errorHandler.
     */
    ProductMonitorAirRankActivity context;
    /**
     * Shown when a load starts and dismissed on both success and failure.
     */
    IndicatorUtils indicator;

    TextView txt_rain_rank_time;
    LinearLayout layout_rain_rank_container;

    LinearLayout linear_rain_search_container;
    LinearLayout linear_search_product_rain_rank_contaner;
    SearchEditView search_product_monitor_rain_rand;//查询布局容器
    LinearLayout rain_station_title_container;
    TextView txt_search_cancle;

    LinearLayout linear_air_order_container;
    ImageView img_air_order;
    TextView txt_air_order;

    /**
     * Created on the first tap of the search box and cleared on every text change.
     */
    List<AirVO.StationsBean> searchRankList = null;
    /**
     * True while rows show search matches; ShowItem then numbers rows by stationIndex instead of
     * the running index.
     */
    boolean isSearch = false;

    /**
     * Entries of performResult already consumed by paging, and so where the next page starts;
     * entries skipped by ShowItem still count.
     */
    int totalCount = 0;

    AirVO.StationsBean[] searchResult;

    /**
     * Holds the data time used in the request URL until ShowRank reuses it for the formatted
     * display text.
     */
    String time;
    String type;
    /**
     * Set on the background thread and read by ShowRank after onPostExecute runs on the UI thread.
     */
    String publishTime;
    /**
     * Full station list of the current load in its current sort order; row ids and the click
     * handler index into it.
     */
    AirVO.StationsBean[] result;
    /**
     * The array being paged: result normally, searchResult while a search is active.
     */
    AirVO.StationsBean[] performResult;
    /**
     * Next rank number for a non-search row; only rows actually shown advance it.
     */
    int index = 1;

    ScrollView scrollview_rank;

    /**
     * True when the next tap of the order button sorts ascending, false when it sorts descending.
     */
    boolean orderWay ;

    /**
     * Construction also starts the network load, so indicator must be usable at this point.
     */
    public StationAirRankView(ProductMonitorAirRankActivity context, String type, String time, IndicatorUtils indicator) {
        super(context);
        this.type = type;
        this.time = time;

        this.context = context;
        this.indicator = indicator;
        InitLayout();
    }

    protected void InitLayout() {
        // Attaches the inflated layout to this view, so the findViewById calls below search it.
        LayoutInflater.from(context).inflate(R.layout.layout_air_station_rank, this, true);
        txt_rain_rank_time = (TextView) findViewById(R.id.txt_rain_rank_time);
        layout_rain_rank_container = (LinearLayout) findViewById(R.id.layout_rain_rank_container);

        linear_rain_search_container = (LinearLayout) findViewById(R.id.linear_rain_search_container);
        linear_search_product_rain_rank_contaner = (LinearLayout) findViewById(R.id.linear_search_product_rain_rank_contaner);
        search_product_monitor_rain_rand = (SearchEditView) findViewById(R.id.search_product_monitor_rain_rand);
        rain_station_title_container = (LinearLayout) findViewById(R.id.rain_station_title_container);
        txt_search_cancle = (TextView) findViewById(R.id.txt_search_cancle);

        txt_search_cancle.setOnClickListener(this);
        linear_rain_search_container.setOnClickListener(this);

        linear_air_order_container = (LinearLayout) findViewById(R.id.linear_air_order_container);
        img_air_order = (ImageView) findViewById(R.id.img_air_order);
        txt_air_order = (TextView) findViewById(R.id.txt_air_order);
        linear_air_order_container.setOnClickListener(this);


        initOrderMethod();
        RetrieveData();
    }

    //初始化排序方式
    public void initOrderMethod(){
        // Only the type "EMN" starts with the ascending label and orderWay false; any other type
        // starts with the descending label and orderWay true.
        if (type.equals("EMN")) {//表示升序
            txt_air_order.setText("升序");
            img_air_order.setBackgroundResource(R.mipmap.order_asc);
            orderWay = false;
        } else {
            txt_air_order.setText("降序");
            img_air_order.setBackgroundResource(R.mipmap.order_desc);
            orderWay = true;
        }
    }

    /**
     * On failure any earlier rows and result stay in place and only the time text changes to the
     * no-data message.
     */
    public void RetrieveData() {
        // Runs on the thread pool executor rather than the default serial one.
        new AsyncTask<Void, Void, AirVO.StationsBean[]>() {
            @Override
            protected void onPreExecute() {
                indicator.ShowIndicator();
            }

            @Override
            protected AirVO.StationsBean[] doInBackground(Void... params) {
                // With no network the activity's handler is told and null is returned, which
                // onPostExecute shows as no data.
                if (!ConfigUtils.haveInternet(context)) {
                    context.errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);
                    return null;
                }

                //获取空气质量数据
                String t = TimeUtils.GetTimeStamp(ProductMonitorAirRankActivity.class.getName());
                String url = String.format("https://api.weather.example/data/air/%s?t=%s",time,t);
                // A null download, and below an empty decoded text, end the load with null.
                String content = Downloader.DownloadUriStringContentWithCache(url, "UTF-8");
                if (content == null)
                    return null;
                content = Encoder.DecryptCompressedBase64(context, content);
                if (Converter.isEmpty(content) == true)
                    return null;

                Log.i(TAG, "content: " + content);
                try {
                    // Any exception from here on, such as a null value for the chosen type or a
                    // non-numeric value met while sorting, is caught below and yields null.
                    AirVO rank = JSON.parseObject(content, AirVO.class);
                    publishTime = rank.getTime();
                    AirVO.StationsBean[] data = rank.getStations().toArray(new AirVO.StationsBean[rank.getStations().size()]);

                    List<AirVO.StationsBean> result = new ArrayList<>();
                    for (AirVO.StationsBean item : data) {
                        // Keeps only stations with a non-empty value for the chosen type; a type
                        // outside these three keeps none, giving an empty array rather than null.
                        switch (type){
                            case "aqi":
                                if(!item.getAqi().isEmpty()){
                                    result.add(item);
                                }
                                break;
                            case "pm25":
                                if(!item.getPm25().isEmpty()){
                                    result.add(item);
                                }
                                break;
                            case "pm10":
                                if(!item.getPm10().isEmpty()){
                                    result.add(item);
                                }
                                break;
                        }
                    }
                    data = result.toArray(new AirVO.StationsBean[result.size()]);
                    // Sorted descending by the chosen value, e.g. aqi 120, 85, 40.
                    Arrays.sort(data,comparator_desc);
                    //补充空气质量相关信息
                    for (AirVO.StationsBean s : data){
                        AirStationUtils.fulfill(context,s);
                    }
                    return data;
                } catch (Exception e) {
                    Log.e(TAG, "数据问题：" + e.getMessage(), e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(AirVO.StationsBean[] result) {
                if (result == null) {
                    indicator.dismiss();
                    txt_rain_rank_time.setText("对不起，无当前时次统计数据");
                    return;
                }

                index = 1;
                // result is stored before ShowRank, which pages this.result; ShowRank also assigns
                // scrollview_rank, so it must run before the touch listener is attached below.
                StationAirRankView.this.result = result;
                //初始化内容
                ShowRank(result);
                //取消加载
                indicator.dismiss();
                //设置监听
                scrollview_rank.setOnTouchListener(new TouchListenerImpl());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    //显示排名列表
    public void ShowRank(AirVO.StationsBean[] result) {

        // These locals shadow the fields of the same names; scrollview_rank is the only field
        // assigned here.
        TextView txt_rain_rank_time = (TextView) findViewById(R.id.txt_rain_rank_time);
        TextView txt_rain_rank_count = (TextView) findViewById(R.id.txt_rain_rank_count);
        LinearLayout layout_rain_rank_container = (LinearLayout) findViewById(R.id.layout_rain_rank_container);
        scrollview_rank = (ScrollView) findViewById(R.id.scrollview_rank);

        // Paging uses this.result rather than the parameter, so callers must store their array in
        // result first; the count below uses the parameter.
        performResult = this.result;
        txt_rain_rank_count.setText(String.format("共 %s 站", result.length));

        totalCount = 0;
        index = 1;
        // publishTime is parsed as yyyyMMddHH in GMT+8 and redisplayed as month, day and hour.
        Date dTime = Converter.String2Date(publishTime, "yyyyMMddHH", TimeZone.getTimeZone("GMT+8:00"));
        time = Converter.Date2String(dTime, "MM月dd日HH时", TimeZone.getTimeZone("GMT+8:00"));
        txt_rain_rank_time.setText(time);


        // Clearing rows and leaving search mode makes the first page start at position 0 with rank
        // 1.
        layout_rain_rank_container.removeAllViews();
        isSearch = false;
        ShowMoreStation();
        scrollview_rank.scrollTo(0, 0);


    }

    /**
     * Appends up to 15 entries from performResult starting at totalCount. With 40 entries,
     * successive calls show 0-14, 15-29 and 30-39; later calls add nothing. An entry with a null
     * name uses a slot but produces no row.
     */
    public void ShowMoreStation() {
        int currCount = 0;

        for (int i = totalCount; i < performResult.length; ++i) {
            AirVO.StationsBean stationInfo = performResult[i];
            if (ShowItem(stationInfo) == true) {

            }
            currCount++;
            // totalCount advances only after ShowItem, so during ShowItem it still equals i, the
            // entry's position.
            totalCount++;
            if (currCount >= 15)
                break;
        }
    }

    /**
     * 添加站点信息
     */
    public boolean ShowItem(AirVO.StationsBean item) {
        // Inflated without a parent and added to the container only when the station has a name.
        LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_product_monitor_rain_rank_item, null);
        TextView txt_rain_rank_name = (TextView) view.findViewById(R.id.txt_rain_rank_name);
        TextView txt_rain_rank_value = (TextView) view.findViewById(R.id.txt_rain_rank_value);
        if (item.getName() == null) {
            return false;

        } else {
            String name = String.format("%s%s(%s)", item.getCname(), item.getName(), item.getPname());
            // A search row shows its rank in the full list, e.g. the 7th station of result is
            // numbered 7 even as the first match.
            if (isSearch) {
                txt_rain_rank_name.setText(String.format("%d. %s", item.getStationIndex(), name));
            } else {
                txt_rain_rank_name.setText(String.format("%d. %s", index++, name));
            }
            // Only the chosen type's value is filled in; for any other type the value text stays
            // as inflated.
            if(type.equals("aqi")){
                txt_rain_rank_value.setText(String.format("%s", item.getAqi()));
            }else if(type.equals("pm25")){
                txt_rain_rank_value.setText(String.format("%s", item.getPm25()));
            }else if(type.equals("pm10")){
                txt_rain_rank_value.setText(String.format("%s", item.getPm10()));
            }



            layout_rain_rank_container.addView(view);
            try {
                // The id is the station's position in result: stationIndex - 1 for a match,
                // otherwise totalCount, its position in performResult, which equals result outside
                // search.
                if (isSearch) {
                    view.setId(item.getStationIndex() - 1);
                } else {
                    view.setId(totalCount);
                }
            } catch (Exception e) {

            }
            view.setOnClickListener(this);
            return true;
        }
    }


    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.linear_rain_search_container) {

            linear_search_product_rain_rank_contaner.setVisibility(View.VISIBLE);
            rain_station_title_container.setVisibility(View.GONE);

            if (searchRankList == null) {
                searchRankList = new ArrayList<>();
            }
            // Called without a null check, so searchViewListener must be assigned before the
            // search box is tapped.
            searchViewListener.searchListener(StationAirRankView.this, true);
            search_product_monitor_rain_rand.edit_searview_content.setHint("请输入您要查找的站号");
            //弹出键盘
            search_product_monitor_rain_rand.upKeyboard();
            // Replaces any earlier callback, so repeated taps leave one installed.
            search_product_monitor_rain_rand.searchViewTextContent = new SearchEditView.searchViewText() {
                @Override
                public void searchViewContent(String content) {
                    searchRankList.clear();
                    layout_rain_rank_container.removeAllViews();


                    if(result==null){
                        return;
                    }

                    // Empty text restores the full list from its first page in the current order
                    // of result.
                    if ("".equals(content)) {
                        totalCount = 0;
                        index = 1;
                        isSearch = false;
                        performResult = result;
                        ShowMoreStation();
                    } else {//进行查询操作
                        for (int i = 0; i < result.length; i++) {
                            AirVO.StationsBean dataBean = result[i];
                            // A station matches when its name, cname, pname or code contains the
                            // text as a case-sensitive substring; null or empty fields never
                            // match.
                            if ((dataBean.getName() != null && !dataBean.getName().isEmpty() && dataBean.getName().contains(content)) || (dataBean.getCname() != null && !dataBean.getCname().isEmpty() && dataBean.getCname().contains(content)) || (dataBean.getPname() != null && !dataBean.getPname().isEmpty() && dataBean.getPname().contains(content)) || (dataBean.getCode() != null && !dataBean.getCode().isEmpty() && dataBean.getCode().contains(content))) {
                                //记录在原集合中的ID
                                dataBean.setStationIndex(i + 1);
                                // The 1-based position set above stays on the bean and is what
                                // search rows display and use for their id.
                                searchRankList.add(dataBean);
                            }
                        }

                        // Paging restarts at the first match; index is left alone since search
                        // rows do not use it.
                        totalCount = 0;
                        searchResult = searchRankList.toArray(new AirVO.StationsBean[searchRankList.size()]);
                        performResult = searchResult;
                        isSearch = true;
                        ShowMoreStation();
                    }
                }
            };
        }

        if (v.getId() == R.id.txt_search_cancle) {
            cancelSearch();
        }else if(v.getId()==R.id.linear_air_order_container){
            // Until a load succeeds there is no list to sort, and the order stays as it is.
            if(result==null){
                return;
            }
            //根据类别进行降序或升序
            if(!orderWay){//降序
                // With orderWay false this sorts descending, otherwise ascending; ShowRank then
                // numbers rows from 1 in the new order and row ids follow it.
                txt_air_order.setText("降序");
                img_air_order.setBackgroundResource(R.mipmap.order_desc);
                Arrays.sort(result,comparator_desc);
                ShowRank(result);
            }else{//升序
                txt_air_order.setText("升序");
                img_air_order.setBackgroundResource(R.mipmap.order_asc);
                Arrays.sort(result,comparator_asc);
                ShowRank(result);
            }
            // Flipped after sorting so the next tap applies the opposite order.
            orderWay = !orderWay;
        } else {

            try {
                // Only an id below result.length is treated as a row position; an exception here,
                // such as from a null result, is only logged.
                if (v.getId() < result.length) {
                    final String stationname = String.format("%s%s(%s)", result[v.getId()].getCname(), result[v.getId()].getName(), result[v.getId()].getPname());
                    final String stationid = result[v.getId()].getCode();
                    Log.i(TAG, "stationname: " + stationname);
                    Log.i(TAG, "stationid: " + stationid);
                    //跳转到各要素界面
                    Intent intent = new Intent();
                    // Opens the chart activity with the same label as the row text and the station
                    // code as extras.
                    intent.setClass(context, ProductMonitorAirChartActivity.class);
                    intent.putExtra("stationName", stationname);
                    intent.putExtra("stationId", stationid);
                    ActivityUtils.activitySwitch(context, intent, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Restores the panel visibility, empties the search text and hides the keyboard; it does not
     * rebuild the list itself.
     */
    public void cancelSearch() {
        linear_search_product_rain_rank_contaner.setVisibility(View.GONE);
        rain_station_title_container.setVisibility(View.VISIBLE);

        search_product_monitor_rain_rand.edit_searview_content.setText("");
        search_product_monitor_rain_rand.hiddenKeyboard();
    }

    /**
     * Notified with this view and true when the search panel opens.
     */
    public SearchViewListener searchViewListener;

    public interface SearchViewListener {
        public void searchListener(StationAirRankView rankView, boolean isShowEditSearch);
    }

    //比较器
    private Comparator<AirVO.StationsBean> comparator_desc = new Comparator<AirVO.StationsBean>() {
        // Stations without a value sort last, then larger values first: for aqi "85" against
        // "120", 85 < 120 returns 1, so "120" comes first. Values are parsed as floats, so a
        // non-numeric value throws. Only the aqi branch tolerates null. Any type other than aqi or
        // pm25 compares pm10.
        public int compare(AirVO.StationsBean o1, AirVO.StationsBean o2) {
            if(type.equals("aqi")){
                if (o1.getAqi() == null || o1.getAqi().isEmpty())
                    return 1;
                if (o2.getAqi() == null || o2.getAqi().isEmpty())
                    return -1;
                //降序
                float a = Float.parseFloat(o1.getAqi());
                float b = Float.parseFloat(o2.getAqi());
                return a < b ? 1 : (a > b ? -1 : 0);
            }else if(type.equals("pm25")){
                if (o1.getPm25().isEmpty()){
                    return 1;
                }

                if (o2.getPm25().isEmpty()){
                    return -1;
                }

                //降序
                float a = Float.parseFloat(o1.getPm25());
                float b = Float.parseFloat(o2.getPm25());
                return a < b ? 1 : (a > b ? -1 : 0);
            }else{
                if (o1.getPm10().isEmpty())
                    return 1;
                if (o2.getPm10().isEmpty())
                    return -1;
                //降序
                float a = Float.parseFloat(o1.getPm10());
                float b = Float.parseFloat(o2.getPm10());
                return a < b ? 1 : (a > b ? -1 : 0);
            }
        }
    };

    /**
     * Reverse of comparator_desc: stations without a value come first, then values rise, e.g. "40"
     * before "85".
     */
    private Comparator<AirVO.StationsBean> comparator_asc = new Comparator<AirVO.StationsBean>() {
        public int compare(AirVO.StationsBean o1, AirVO.StationsBean o2) {

            if(type.equals("aqi")){
                if (o1.getAqi() == null || o1.getAqi().isEmpty())
                    return -1;
                if (o2.getAqi() == null || o2.getAqi().isEmpty())
                    return 1;
                //升序
                float a = Float.parseFloat(o1.getAqi());
                float b = Float.parseFloat(o2.getAqi());
                return a < b ? -1 : (a > b ? 1 : 0);
            }else if(type.equals("pm25")){
                if (o1.getPm25().isEmpty()){
                    return -1;
                }

                if (o2.getPm25().isEmpty()){
                    return 1;
                }

                //升序
                float a = Float.parseFloat(o1.getPm25());
                float b = Float.parseFloat(o2.getPm25());
                return a < b ? -1 : (a > b ? 1 : 0);
            }else{
                if (o1.getPm10().isEmpty())
                    return -1;
                if (o2.getPm10().isEmpty())
                    return 1;
                //升序
                float a = Float.parseFloat(o1.getPm10());
                float b = Float.parseFloat(o2.getPm10());
                return a < b ? -1 : (a > b ? 1 : 0);
            }
        }
    };



    /**
     * 滑动到底部自动加载
     */
    private class TouchListenerImpl implements OnTouchListener {

        /**
         * On each move event, loads the next page once the visible bottom reaches the content end:
         * scrollY 1200 plus height 800 against a content height of 2000 triggers it; once
         * performResult is used up, further calls add nothing.
         */
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_MOVE:

                    int scrollY = view.getScrollY();
                    int height = view.getHeight();
                    // Height of the scroll view's single child, the full content height.
                    int scrollViewMeasuredHeight = scrollview_rank.getChildAt(0).getMeasuredHeight();
                    System.out.println("scrollY=" + scrollY);
                    System.out.println("height=" + height);
                    System.out.println("scrollViewMeasuredHeight=" + scrollViewMeasuredHeight);
                    if (scrollY + height >= scrollViewMeasuredHeight) {
                        ShowMoreStation();
                    }
                    break;
            }
            // Returning false leaves the event to the ScrollView so it still scrolls.
            return false;
        }
    }

}
