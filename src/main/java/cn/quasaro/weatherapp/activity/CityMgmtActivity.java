package cn.quasaro.weatherapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.quasaro.data.CityCode;
import cn.quasaro.data.StationInfo;
import cn.quasaro.utils.SharedPreferenceUtils;
import cn.quasaro.utils.UserPreferenceUtils;
import cn.quasaro.weatherapp.R;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市管理. Lists the GPS city (row 0, not removable) and the saved cities of "CityListKey"; the
 * user adds a city through CitySearchActivity, removes one, or picks one. Picking finishes with
 * result 1 and "SelectedCityIndex" (row number, 0 = GPS city). After any change the result is
 * already 1 with index 0, so Back makes the caller reload the list; without a change Back gives
 * RESULT_CANCELED, which the callers ignore.
 */
public class CityMgmtActivity extends Activity {

    private static final int REQUEST_SEARCH = 2;

    CityCode gpsCityCode;
    /**
     * The saved cities, without the GPS city: row i shows entry i-1.
     */
    List<CityCode> cityList;
    CityAdapter adapter;
    SharedPreferenceUtils pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_mgmt);

        pref = new SharedPreferenceUtils(this);
        gpsCityCode = JSON.parseObject(getIntent().getStringExtra("gpsCityCode"), CityCode.class);
        String jsonString = pref.getString("CityListKey");
        cityList = jsonString.isEmpty() ? new ArrayList<CityCode>() : JSON.parseArray(jsonString, CityCode.class);

        adapter = new CityAdapter();
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pref.putString("CityListKey", JSON.toJSONString(cityList));
                SetSelected(position);
                finish();
                overridePendingTransition(R.anim.inout_0, R.anim.out_lefttoright);
            }
        });

        findViewById(R.id.btnAddCity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(CityMgmtActivity.this, CitySearchActivity.class), REQUEST_SEARCH);
            }
        });
    }

    private void SetSelected(int index) {
        Intent intent = new Intent();
        intent.putExtra("SelectedCityIndex", index);
        setResult(1, intent);
    }

    /**
     * Saves the list, uploads it, and makes Back return result 1 so the caller reloads.
     */
    private void CityListChanged() {
        pref.putString("CityListKey", JSON.toJSONString(cityList));
        UserPreferenceUtils.SubmitPreference(this);
        SetSelected(0);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // CitySearchActivity answers 2 with "SearchResult"; Back there gives no data.
        if (requestCode == REQUEST_SEARCH && resultCode == 2) {
            StationInfo station = JSON.parseObject(data.getStringExtra("SearchResult"), StationInfo.class);
            // The weather URLs take province, city and district: the station name is the district,
            // as for the fixed cities of G20WeatherActivity (江苏省/""/南京市).
            CityCode city = new CityCode();
            city.setProvince(station.getProvinceName());
            city.setCity("");
            city.setDistrict(station.getStationName());
            city.setStreet("");
            city.setFromGPS(false);
            cityList.add(city);
            CityListChanged();
        }
    }

    private class CityAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return cityList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? gpsCityCode : cityList.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(CityMgmtActivity.this).inflate(R.layout.activity_city_mgmt_item, parent, false);
            CityCode city = (CityCode) getItem(position);
            String name = city.getProvince().equals(city.getDistrict()) ? city.getDistrict() : city.getProvince() + city.getDistrict();
            ((TextView) convertView.findViewById(R.id.txtCityName)).setText(position == 0 ? name + "（当前位置）" : name);

            TextView btnRemoveCity = (TextView) convertView.findViewById(R.id.btnRemoveCity);
            btnRemoveCity.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            btnRemoveCity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cityList.remove(position - 1);
                    CityListChanged();
                }
            });
            return convertView;
        }
    }
}
