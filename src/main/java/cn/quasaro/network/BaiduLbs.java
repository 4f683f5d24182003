package cn.quasaro.network;

import com.alibaba.fastjson.JSON;

import cn.quasaro.data.AddressDetailInfo;

/**
 * Reverse geocoding by the map service's geocoder.
 */
public class BaiduLbs {

    /**
     * Place name at the point (province, city, district, a repeated part given once); "" when the
     * service finds nothing.
     */
    public static String QueryCityName(double lat, double lon) {
        String json = Downloader.DownloadUriStringContentWithCache(String.format(
                "http://api.map.baidu.com/geocoder/v2/?location=%s,%s&output=json&pois=0", lat, lon), "UTF-8");
        AddressDetailInfo info = json == null ? null : JSON.parseObject(json, AddressDetailInfo.class);
        if (info == null || info.getResult() == null || info.getResult().getAddressComponent() == null) return "";

        AddressDetailInfo.ResultBean.AddressComponentBean address = info.getResult().getAddressComponent();
        String name = "";
        for (String part : new String[]{address.getProvince(), address.getCity(), address.getDistrict()}) {
            if (part != null && !name.endsWith(part)) name += part;
        }
        return name;
    }
}
