/*
 * Builds a ranked list of weather stations with rainfall for one accumulation type and time,
 * loading it in a background task and showing it in pages of fifteen rows. RetrieveData downloads,
 * decrypts, parses and sorts the data, then ShowRank writes the header and the first page.
 * Scrolling to the bottom adds more pages. The search box filters the full list into a second
 * array, and performResult, totalCount and index hold the paging state shared by every path.
 * Tapping a row opens the chart screen for that station.
 */
package cn.quasaro.weatherapp.activity.widgets;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.quasaro.data.Constants;
import cn.quasaro.data.product.RainRankVO;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.ActivityUtils;
import cn.quasaro.utils.ConfigUtils;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.IndicatorUtils;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.product.ProductMonitorRainChartActivity;
import cn.quasaro.weatherapp.activity.product.ProductMonitorRainRankActivity;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class StationRainRankView extends LinearLayout implements View.OnClickListener {

    private final static String TAG = StationRainRankView.class.getSimpleName();
    /**
     * Must be assigned before the search area is tapped, because onClick calls it with no null
     * check and passes true when the search panel opens.
     */
    public SearchViewListener searchViewListener;
    public interface SearchViewListener {
        public void searchListener(StationRainRankView rankView,boolean isShowEditSearch);
    }
    TextView txt_rain_rank_time;
    LinearLayout layout_rain_rank_container, linear_rain_search_container;
    LinearLayout linear_search_product_rain_rank_contaner;
    LinearLayout rain_station_title_container;
    SearchEditView search_product_monitor_rain_rand;
    /**
     * Pinned to GMT+8 so the day-of-month check in ShowRank uses the same zone as the parsed
     * publish time.
     */
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
    TextView txt_search_cancle;
    ScrollView scrollview_rank;

    ProductMonitorRainRankActivity context;
    IndicatorUtils indicator;
    /**
     * type is sent in the request path and also gives the window length in hours, such as ER24;
     * publishTime is filled by the background parse.
     */
    String type, time, publishTime;


    /**
     * Starts the download at once through InitLayout, so the indicator and the activity's error
     * handler must be usable when this runs.
     */
    public StationRainRankView(ProductMonitorRainRankActivity context, String type, String time, IndicatorUtils indicator) {
        super(context);
        this.type = type;
        this.time = time;
        this.context = context;
        this.indicator = indicator;
        InitLayout();
    }






    protected void InitLayout() {
        LayoutInflater.from(context).inflate(R.layout.layout_rain_station_rank, this, true);
        txt_rain_rank_time = findViewById(R.id.txt_rain_rank_time);
        layout_rain_rank_container = findViewById(R.id.layout_rain_rank_container);
        linear_rain_search_container = findViewById(R.id.linear_rain_search_container);
        linear_search_product_rain_rank_contaner = findViewById(R.id.linear_search_product_rain_rank_contaner);
        search_product_monitor_rain_rand = findViewById(R.id.search_product_monitor_rain_rand);
        rain_station_title_container = findViewById(R.id.rain_station_title_container);

        txt_search_cancle = findViewById(R.id.txt_search_cancle);
        txt_search_cancle.setOnClickListener(this);
        linear_rain_search_container.setOnClickListener(this);
        RetrieveData();
    }








    /**
     * Full sorted result of the last successful load; row ids and search positions always index
     * into this array.
     */
    RainRankVO.DataBean[] result;
    public void RetrieveData() {new AsyncTask<String, Void, RainRankVO.DataBean[]>() {
        @Override
        protected void onPreExecute() {
            indicator.ShowIndicator();
        }
        @Override
        protected RainRankVO.DataBean[] doInBackground(String... params) {
            // Only logged; the request itself reads the outer fields.
            String type = params[0] ;
            Log.i(TAG,"rank type: "+ type);

            // With no connection the activity's errorHandler is told and null is returned, so
            // onPostExecute shows the no-data text.
            if(!ConfigUtils.haveInternet(context)){
                context.errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);
                return null;
            }
            String t = TimeUtils.GetTimeStamp(ProductMonitorRainRankActivity.class.getName());
            String content = Downloader.DownloadUriStringContentWithCache(String.format("https://mds.quasaro.cn/mdsx/api/data/rain/station/%s/%s?t=%s", StationRainRankView.this.type, StationRainRankView.this.time, t), "UTF-8");
            if (content == null)
                return null;
            else {

                // The payload arrives encrypted and compressed, and an empty result after decoding
                // counts as no data.
                content = Encoder.DecryptCompressedBase64(context, content);
                if(Converter.isEmpty(content))
                {
                    return null;
                }

                Log.i(TAG,"1content: "+content);
                try {
                    RainRankVO rank = JSON.parseObject(content, RainRankVO.class);
                    // Written on the background thread and read later by ShowRank on the UI
                    // thread, after the task finishes.
                    publishTime = rank.getLatestTime();
                    RainRankVO.DataBean[] data = rank.getData().toArray(new RainRankVO.DataBean[rank.getData().size()]);

                    // The order given by the desc comparator fixes the rank numbers and the row
                    // ids used for taps.
                    Arrays.sort(data, RainRankVO.DataBean.desc);

                    return data;

                } catch (Exception ex) {
                    Log.e(TAG, "数据问题：" + ex.getMessage(), ex);
                }

                return null;
            }
        }

        @Override
        protected void onPostExecute(RainRankVO.DataBean[] result) {
            // The header text becomes a no-data message, and no scroll listener is attached, so no
            // paging happens.
            if (result == null) {
                indicator.dismiss();
                txt_rain_rank_time.setText("对不起，无当前时次降水统计数据");
            } else {
                // Resets the running rank number before the first page is built.
                index = 1;
                ShowRank(result);
                indicator.dismiss();
                scrollview_rank.setOnTouchListener(new TouchListenerImpl());
            }
        }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, type);
    }

    int totalCount = 0;
    public void ShowRank(RainRankVO.DataBean[] result) {
        TextView txt_rain_rank_time = findViewById(R.id.txt_rain_rank_time);
        TextView txt_rain_rank_count = findViewById(R.id.txt_rain_rank_count);
        LinearLayout layout_rain_rank_container = findViewById(R.id.layout_rain_rank_container);
        scrollview_rank = findViewById(R.id.scrollview_rank);
        StationRainRankView.this.result = result;
           // Paging starts from the full list, not from any earlier search result.
           performResult = StationRainRankView.this.result;
        txt_rain_rank_count.setText(String.format("共 %s 站点出现降水", result.length));
        totalCount = 0 ;
        Date timeEnd = Converter.String2Date(publishTime, "yyyyMMddHH", TimeZone.getTimeZone("GMT+8:00"));
        Date timeStart = new Date();
        // The window start is the number after ER times Constants.TICK_HOUR before the publish
        // time; for ER24 that is 24 such units earlier.
        timeStart.setTime(timeEnd.getTime() - Constants.TICK_HOUR * Integer.parseInt(type.replace("ER", "")));
        calendar.setTime(timeStart);
        int dayStart = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.setTime(timeEnd);
        int dayEnd = calendar.get(Calendar.DAY_OF_MONTH);
        String time;
        // Both ends fall on the same day: only the end hour is added. Otherwise the end also shows
        // its day; for example a 24-hour window ending at 08 runs from 08 on the day before, so
        // the days differ.
        if (dayStart == dayEnd) {
            time = Converter.Date2String(timeStart, "MM月dd日HH时", TimeZone.getTimeZone("GMT+8:00")) + "-" + Converter.Date2String(timeEnd, "HH时", TimeZone.getTimeZone("GMT+8:00"));
        } else {
            time = Converter.Date2String(timeStart, "MM月dd日HH时", TimeZone.getTimeZone("GMT+8:00")) + "-" + Converter.Date2String(timeEnd, "dd日HH时", TimeZone.getTimeZone("GMT+8:00"));
        }
        txt_rain_rank_time.setText(time);
        // Clears old rows and leaves search mode, so ShowMoreStation starts from totalCount 0 with
        // running rank numbers.
        layout_rain_rank_container.removeAllViews();
        isSearch = false ;
        ShowMoreStation();
    }
    /**
     * Next rank number shown in normal mode; rows skipped for a missing station name do not use a
     * number.
     */
    int index = 1;


    // 显示排行数据
    public void ShowMoreStation(){
        // Adds up to fifteen entries from totalCount onward; with 40 entries, calls cover 0 to 14,
        // 15 to 29, 30 to 39, and later calls add nothing.
        int currCount = 0 ;
        for (int i = totalCount; i < performResult.length; i++) {
            RainRankVO.DataBean stationInfo = performResult[i];
            if(ShowItem(stationInfo)){
            }
            // Counted even when ShowItem skips the entry, so a page can show fewer than fifteen
            // rows.
            currCount ++ ;
            totalCount ++ ;
            if(currCount >= 15){
                break;
            }
        }
    }
    // 显示降水统计排行数据
    public boolean ShowItem(RainRankVO.DataBean item){
        LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_product_monitor_rain_rank_item, null);
        TextView txt_rain_rank_name = view.findViewById(R.id.txt_rain_rank_name);
        TextView txt_rain_rank_value = view.findViewById(R.id.txt_rain_rank_value);

        if (item.getProvince() != null && !item.getProvince().trim().isEmpty()) {
            // Search mode shows the station's rank in the full list; normal mode shows and
            // advances the running index.
            txt_rain_rank_name.setText(String.format("%d. %s-%s", isSearch ? item.getStationIndex() : index++, item.getProvince(), item.getStationName()));
        } else {
            if (item.getStationName() == null)
                return false;
            txt_rain_rank_name.setText(String.format("%d. %s", isSearch ? item.getStationIndex() : index++, item.getStationName()));
        }
        // Value formatted to one decimal place with a mm unit.
        txt_rain_rank_value.setText(String.format("%.1f mm", item.getValue()));
        layout_rain_rank_container.addView(view);

        // The id is the entry's position in result: in normal mode totalCount has not yet been
        // increased for this entry, and in search mode stationIndex is one-based, so one is taken
        // off.
        try {
            if(isSearch){
                view.setId(item.getStationIndex()-1);
            }else{
                view.setId(totalCount);
            }
        } catch (Exception ex) {
        }

        // Row taps go to onClick, which reads the position back from the id.
        view.setOnClickListener(this);
        return true;
    }

    // 当前分页显示的数据（全部结果或搜索结果）
    RainRankVO.DataBean[] performResult ;

    /**
     * Added only after a successful load, so paging depends on the data being present.
     */
    private class TouchListenerImpl implements OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    int scrollY = view.getScrollY();
                    int height = view.getHeight();
                    int scrollViewMeasuredHeight = scrollview_rank.getChildAt(0).getMeasuredHeight();
                    System.out.println("scrollY="+scrollY);
                    System.out.println("height="+height);
                    System.out.println("scrollViewMeasuredHeight="+scrollViewMeasuredHeight);

                    // When the visible bottom reaches the content height, the next page is added;
                    // at the end of the list this does nothing.
                    if(scrollY+height>=scrollViewMeasuredHeight){
                        StationRainRankView.this.ShowMoreStation();
                    }
                    break;

                default:
                    break;
            }
            // Returning false lets the ScrollView still handle the move and scroll.
            return false;
        }
    }

    List<RainRankVO.DataBean> searchRankList = null;
    RainRankVO.DataBean[] searchResult;
    /**
     * True while performResult holds search matches, which changes the rank numbers and row ids in
     * ShowItem.
     */
    boolean isSearch = false ;

    @Override
    public void onClick(View v) {
        // Opens the search panel, hides the title row and sets up the filter that runs on each
        // text change.
        if(v.getId() == R.id.linear_rain_search_container){
            linear_search_product_rain_rank_contaner.setVisibility(View.VISIBLE);
            rain_station_title_container.setVisibility(GONE);
            if(searchRankList == null) {
                searchRankList = new ArrayList<>();
            }
            searchViewListener.searchListener(this,true);
            search_product_monitor_rain_rand.edit_searview_content.setHint("请输入您要查找的城市名称或者站号");
            search_product_monitor_rain_rand.upKeyboard();
            search_product_monitor_rain_rand.searchViewTextContent = new SearchEditView.searchViewText() {
                @Override
                public void searchViewContent(String content) {
                   // Each change of text rebuilds the list from scratch, starting from an empty
                   // match list and an empty container.
                   searchRankList.clear();
                   layout_rain_rank_container.removeAllViews();
                   if(result != null){
                       // Empty text brings back the full list with paging and rank numbers reset.
                       if("".equals(content)){
                           totalCount = 0 ;
                           index = 1 ;
                           isSearch = false ;
                           performResult = result ;
                           ShowMoreStation();
                       }else{
                           for (int i = 0; i < result.length; i++) {
                               RainRankVO.DataBean dataBean = result[i];
                               // Matches substrings of station name, station id or province;
                               // matching is case-sensitive.
                               if((dataBean.getStationName() != null && dataBean.getStationName().contains(content)) ||
                                       (dataBean.getStationId() != null && dataBean.getStationId().contains(content)) ||
                                       (dataBean.getProvince() != null && dataBean.getProvince().contains(content))){
                                   // Entries with no station name are left out even when their id
                                   // or province matches.
                                   if (dataBean.getStationName() == null)
                                       continue;
                                   // Stores the one-based position in the full sorted list, so a
                                   // match shows its real rank and maps back to result when
                                   // tapped.
                                   dataBean.setStationIndex(i+1);
                                   searchRankList.add(dataBean);
                               }
                           }
                           // Paging restarts at the first match; index is left as it is, since
                           // search mode does not use it.
                           totalCount = 0;
                           searchResult = searchRankList.toArray(new RainRankVO.DataBean[searchRankList.size()]);
                           performResult = searchResult ;
                           isSearch = true ;
                           ShowMoreStation();
                       }
                   }
                }
            };
        }
        if(v.getId() == R.id.txt_search_cancle){
            cancelSearch();
        }else{
            try {
                // Row ids are positions in result, so the id picks out the tapped station's
                // province, name and id for the chart screen.
                if(v.getId()<result.length) {
                    String province = result[v.getId()].getProvince();
                    String stationname = result[v.getId()].getStationName();
                    String stationid = result[v.getId()].getStationId();
                    Log.i(TAG, "stationname: " + stationname);
                    Log.i(TAG, "stationid: " + stationid);
                    Intent intent = new Intent();
                    intent.setClass(context, ProductMonitorRainChartActivity.class);
                    intent.putExtra("province",province);
                    intent.putExtra("stationName", stationname);
                    intent.putExtra("stationId", stationid);
                    ActivityUtils.activitySwitch(context, intent, true);
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Hides the search panel, shows the title row, empties the search text and closes the
     * keyboard.
     */
    public void cancelSearch(){
        linear_search_product_rain_rank_contaner.setVisibility(View.GONE);
        rain_station_title_container.setVisibility(View.VISIBLE);
        search_product_monitor_rain_rand.edit_searview_content.setText("");
        search_product_monitor_rain_rand.hiddenKeyboard();
    }

}
