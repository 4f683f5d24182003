/*
 * Lets the user pick a city from a fixed grid of provincial capitals or by typing a name that is
 * looked up on a remote search service, and returns the choice to the caller. Typing at least two
 * non-blank characters starts a background request. Its decrypted JSON array is shown as clickable
 * rows, each tagged with its StationInfo. Grid cells carry their raw "province-short-full" string
 * as a tag instead. Both kinds of view end in the same onClick, which puts a JSON-serialized
 * StationInfo into the result with code 2, sets the exit animation and finishes.
 */
package cn.quasaro.weatherapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import cn.quasaro.data.StationInfo;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * The activity itself is the click listener for both the grid cells and the search-result rows,
 * and onClick tells them apart by view id.
 */
public class CitySearchActivity extends Activity implements View.OnClickListener{
    private static final String TAG = CitySearchActivity.class.getSimpleName();
    EditText searchview_city_search;
    ImageView image_delete;
    TextView txtTitle;
    ImageView btnBack;
    TableLayout hot_city_container;
    LinearLayout search_result_container;
    /**
     * Each entry is three '-'-separated fields. Field 0 becomes the province, field 1 is the short
     * label shown in the grid, and field 2 becomes the station name on selection.
     */
    String[] hotCitys = new String[]{
            "北京市-北京-北京市",
            "上海市-上海-上海市",
            "天津市-天津-天津市",
            "重庆市-重庆-重庆市",
            "黑龙江省-哈尔滨-哈尔滨市",
            "吉林省-长春-长春市",
            "辽宁省-沈阳-沈阳市",
            "内蒙古自治区-呼和浩特-呼和浩特市",
            "河北省-石家庄-石家庄市",
            "山西省-太原-太原市",
            "山东省-济南-济南市",
            "青海省-西宁-西宁市",
            "陕西省-西安-西安市",
            "新疆维吾尔族自治区-乌鲁木齐-乌鲁木齐市",
            "西藏自治区-拉萨-拉萨市",
            "甘肃省-兰州-兰州市",
            "宁夏回族自治区-银川-银川市",
            "河南省-郑州-郑州市",
            "江苏省-南京-南京市",
            "湖北省-武汉-武汉市",
            "浙江省-杭州-杭州市",
            "安徽省-合肥-合肥市",
            "福建省-福州-福州市",
            "江西省-南昌-南昌市",
            "湖南省-长沙-长沙市",
            "贵州省-贵阳-贵阳市",
            "四川省-成都-成都市",
            "广东省-广州-广州市",
            "云南省-昆明-昆明市",
            "广西壮族自治区-南宁-南宁市",
            "海南省-海口-海口市"
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_search);

        InitToolbar();
        search_result_container = (LinearLayout) findViewById(R.id.search_result_container);
        searchview_city_search = (EditText) findViewById(R.id.searchview_city_search);
        hot_city_container = (TableLayout) findViewById(R.id.hot_city_container);
        initHotView();
        searchview_city_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the box directly rather than the Editable argument, then shows the clear
                // icon only while the trimmed text is non-empty.
                String content = searchview_city_search.getText().toString();
                if(content.trim().isEmpty()) {
                    image_delete.setVisibility(View.INVISIBLE);
                } else {
                    image_delete.setVisibility(View.VISIBLE);
                }
                // A search needs two or more characters after trimming: " 北" has length 1 and
                // sends nothing, while "北京" sends a request. The untrimmed text is passed on,
                // because onPostExecute compares it against the box's current text.
                if(!content.trim().isEmpty() && content.trim().length() >= 2) {
                    SearchCityFromServer(content);
                }
            }
        });
        // The watcher reads this field only when text changes, and those changes come after
        // onCreate has assigned it here.
        image_delete = (ImageView) findViewById(R.id.image_delete);
        image_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text also fires afterTextChanged, which hides the icon and starts
                // no search because the text is blank.
                searchview_city_search.setText("");
                image_delete.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * 热点城市子布局显示
     * */
    private void initHotView() {
        View tableRow = LayoutInflater.from(this).inflate(R.layout.layout_hot_city_item, null);
        // Lays out four cities per row. Each index with i%4 == 0 inflates a new row and adds it to
        // the table, and the next three indexes fill that same row. The 31 entries give 8 rows,
        // and the last row fills only three cells (indexes 28 to 30).
        for(int i = 0; i< hotCitys.length; i++) {
            if(i%4 == 0) {
                tableRow = LayoutInflater.from(this).inflate(R.layout.layout_hot_city_item, null);
                hot_city_container.addView(tableRow);
            }
            TextView txtOne = (TextView) tableRow.findViewById(R.id.txt_row_one);
            TextView txtTwo = (TextView) tableRow.findViewById(R.id.txt_row_two);
            TextView txtThree = (TextView) tableRow.findViewById(R.id.txt_row_three);
            TextView txtFour = (TextView) tableRow.findViewById(R.id.txt_row_four);
            txtOne.setTextColor(Color.WHITE);
            txtTwo.setTextColor(Color.WHITE);
            txtThree.setTextColor(Color.WHITE);
            txtFour.setTextColor(Color.WHITE);
            // i%4 picks the cell within the current row. For example, i=5 is case 1, the second
            // cell of the second row, labelled "长春".
            switch (i%4) {
                case 0:
                    txtOne.setText(hotCitys[i].split("-")[1]);
                    // The full three-field string is kept as the tag so onClick can recover the
                    // province and the full city name.
                    txtOne.setTag(hotCitys[i]);
                    txtOne.setOnClickListener(this);
                    break;
                case 1:
                    txtTwo.setText(hotCitys[i].split("-")[1]);
                    txtTwo.setTag(hotCitys[i]);
                    txtTwo.setOnClickListener(this);
                    break;
                case 2:
                    txtThree.setText(hotCitys[i].split("-")[1]);
                    txtThree.setTag(hotCitys[i]);
                    txtThree.setOnClickListener(this);
                    break;
                case 3:
                    txtFour.setText(hotCitys[i].split("-")[1]);
                    txtFour.setTag(hotCitys[i]);
                    txtFour.setOnClickListener(this);
                    break;
                default:break;
            }
        }
    }

    private void InitToolbar() {
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText("搜索城市");
        btnBack = (ImageView) findViewById(R.id.btnLogo);
        btnBack.setImageResource(R.mipmap.arrow_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without calling setResult, so the caller gets Android's default cancelled
                // result.
                onBackPressed();
            }
        });
        ImageView btnMore = (ImageView) findViewById(R.id.btnMore);
        btnMore.setVisibility(View.INVISIBLE);
    }

    /**
     * Every qualifying keystroke starts its own task on the shared thread pool, so several
     * requests can be in flight at once. onPostExecute discards the stale ones.
     */
    public void SearchCityFromServer(String name) {
        new AsyncTask<String, Void, List<StationInfo>>() {
            @Override
            protected List<StationInfo> doInBackground(String... params) {
                String t = TimeUtils.GetTimeStamp(CitySearchActivity.class.getName());
                // The request carries the URL-encoded, trimmed name and a timestamp from TimeUtils
                // as the t parameter.
                String url = String.format("https://api.weather.example/mdsx/api/data/city/search?name=%s&t=%s",
                        Converter.URLEncoder(params[0].trim()), t);
                String content = Downloader.DownloadUriStringContentWithCache(url, "UTF-8");
                // A failed download yields null, so onPostExecute changes nothing and the previous
                // rows stay on screen.
                if (content == null)
                    return null;
                // The body is decoded from compressed Base64 before parsing. An empty result is
                // handled like a failed download.
                content = Encoder.DecryptCompressedBase64(CitySearchActivity.this, content);
                if (Converter.isEmpty(content))
                    return null;
                List<StationInfo> result = null;
                try {
                    result = JSON.parseArray(content, StationInfo.class);
                } catch (Exception ex) {
                    // Left null, so it is reported below as a parse error.
                }
                if (result == null) {
                    Log.i(TAG, "数据解析错误：" + content);
                    return null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<StationInfo> stations) {
                // An answer for text that the box no longer holds is dropped, so a slower earlier
                // request cannot replace the rows of a later one.
                if(stations != null && name.equals(searchview_city_search.getText().toString())) {
                    // The old rows are removed only once a fresh, current answer has arrived.
                    search_result_container.removeAllViews();
                    LayoutInflater inflater = LayoutInflater.from(CitySearchActivity.this);
                    // An empty list gets a single placeholder row with no tag or listener, so it
                    // cannot be selected.
                    if(stations.size() == 0) {
                        View view = inflater.inflate(R.layout.layout_city_search_item, null);
                        TextView txt_city_search_title = (TextView) view.findViewById(R.id.txt_city_search_title);
                        txt_city_search_title.setText("对不起，无查询结果");
                        search_result_container.addView(view);
                    } else {
                        for(StationInfo stationInfo : stations) {
                            View view = inflater.inflate(R.layout.layout_city_search_item, null);
                            TextView txt_city_search_title = (TextView) view.findViewById(R.id.txt_city_search_title);
                            txt_city_search_title.setText(stationInfo.getProvinceName() + ", " + stationInfo.getStationName());
                            search_result_container.addView(view);
                            // The row's tag is the parsed object itself, which onClick serializes
                            // unchanged.
                            view.setTag(stationInfo);
                            view.setOnClickListener(CitySearchActivity.this);
                        }
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name);
    }

    @Override
    public void onClick(View view) {
        // These four ids belong to the grid cells. Any other view reaching this method is a
        // search-result row whose tag is a StationInfo.
        if(view.getId() == R.id.txt_row_one || view.getId() == R.id.txt_row_two
                || view.getId() == R.id.txt_row_three || view.getId() == R.id.txt_row_four) {
            StationInfo station = new StationInfo();
            // The tag is split on '-'. For example, "山东省-济南-济南市" gives province "山东省" and station
            // "济南市", while the short label is not used.
            station.setProvinceName(view.getTag().toString().split("-")[0]);
            station.setStationName(view.getTag().toString().split("-")[2]);
            Intent intent = new Intent();
            intent.putExtra("SearchResult", JSON.toJSONString(station));
            // Both branches return result code 2, with the JSON under the "SearchResult" extra.
            setResult(2, intent);
            overridePendingTransition(R.anim.inout_0, R.anim.out_lefttoright);
            finish();
        } else {
            StationInfo station = (StationInfo) view.getTag();
            Intent intent = new Intent();
            intent.putExtra("SearchResult", JSON.toJSONString(station));
            setResult(2, intent);
            overridePendingTransition(R.anim.inout_0, R.anim.out_lefttoright);
            finish();
        }
    }
}
