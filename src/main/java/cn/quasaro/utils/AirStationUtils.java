/*
 * Caches air-quality station details keyed by station code and uses them to fill in the names on
 * station objects. The table is fetched and decoded once, lazily, by the first call to load, and
 * fulfill triggers that load itself.
 */
package cn.quasaro.utils;

import android.content.Context;

import cn.quasaro.data.product.AirStation;
import cn.quasaro.data.product.AirVO;
import cn.quasaro.network.Downloader;
import cn.quasaro.network.UrlConstants;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AirStationUtils {
	public static volatile Map<String, AirStation> stations = null;

	private static Object _lock = new Object();

	/**
	 * 加载空气质量站点信息（仅加载一次）
	 */
	public static void load(Context context) {
		// Double-checked locking on the volatile field. The map is built in a local and published
		// in one assignment, so readers never see it half filled. If download or decoding fails,
		// the field stays null and the next call tries again.
		if (stations == null) {
			synchronized (_lock) {
				if (stations == null) {
					String stationJson = Downloader.DownloadUriStringContentWithCache(UrlConstants.BaseURL + "data/air/station", "UTF-8");
					if (stationJson != null) {
						stationJson = Encoder.DecryptCompressedBase64(context, stationJson);
						if (!Converter.isEmpty(stationJson)) {
							List<AirStation> dict = JSON.parseArray(stationJson,
									AirStation.class);
							Map<String, AirStation> _stations = new HashMap<String, AirStation>();
							for (AirStation station : dict) {
								// A repeated code keeps the last station listed.
								_stations.put(station.getCode(), station);
							}
							stations = _stations;
						}
					}
				}
			}
		}
	}

	public static void fulfill(Context context, AirVO.StationsBean station) {
		load(context);
		// A code not in the table leaves the station unchanged.
		if (stations != null && stations.containsKey(station.getCode())) {
			AirStation entry = stations.get(station.getCode());
			station.setName(entry.getSname());
			station.setPname(entry.getPname());
			station.setCname(entry.getCname());
		}
	}
}
