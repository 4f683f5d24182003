/*
 * Carries a station ranking for rain or temperature, plus the time of the latest data it covers.
 * The nested DataBean holds one station's row and two shared comparators, desc and asc, that order
 * rows by value. The outer class stores and returns the list reference it is given, so sorting
 * that list with a comparator reorders the data held here. stationIndex is a separate field, and
 * nothing shown fills it from the list order.
 */
package cn.quasaro.data.product;

import java.util.Comparator;
import java.util.List;

/**
 * Station ranking of rain or temperature: {latestTime, data:[{province,stationName,stationId,value,lat,lon}]}.
 */
public class RainRankVO {
    private String latestTime;
    /**
     * The same list instance is stored and handed out, with no copy.
     */
    private List<DataBean> data;

    public String getLatestTime() {
        return latestTime;
    }

    public void setLatestTime(String latestTime) {
        this.latestTime = latestTime;
    }

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public static class DataBean {
        /**
         * Largest value first.
         */
        public static Comparator<DataBean> desc = new Comparator<DataBean>() {
            @Override
            public int compare(DataBean lhs, DataBean rhs) {
                // The arguments are swapped so larger values come first. For example, lhs 3.0 and
                // rhs 5.0 give a positive result, so 5.0 is placed before 3.0. Double.compare
                // ranks NaN above every number, so NaN rows come first under this order.
                return Double.compare(rhs.getValue(), lhs.getValue());
            }
        };
        /**
         * Smallest value first.
         */
        public static Comparator<DataBean> asc = new Comparator<DataBean>() {
            @Override
            public int compare(DataBean lhs, DataBean rhs) {
                // Plain ascending Double.compare, so NaN rows sort last. Under a stable sort such
                // as Collections.sort, rows with equal values keep their earlier relative order.
                return Double.compare(lhs.getValue(), rhs.getValue());
            }
        };

        private String province;
        private String stationName;
        private String stationId;
        /**
         * A primitive that defaults to 0.0, so a row whose value was never set ranks as zero
         * rather than as missing.
         */
        private double value;
        /**
         * Like value, lat and lon default to 0.0 when unset.
         */
        private double lat;
        private double lon;
        /**
         * 1-based rank number, set on the client.
         */
        private int stationIndex;

        public String getProvince() {
            return province;
        }

        public void setProvince(String province) {
            this.province = province;
        }

        public String getStationName() {
            return stationName;
        }

        public void setStationName(String stationName) {
            this.stationName = stationName;
        }

        public String getStationId() {
            return stationId;
        }

        public void setStationId(String stationId) {
            this.stationId = stationId;
        }

        public double getValue() {
            return value;
        }

        public void setValue(double value) {
            this.value = value;
        }

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public double getLon() {
            return lon;
        }

        public void setLon(double lon) {
            this.lon = lon;
        }

        public int getStationIndex() {
            return stationIndex;
        }

        public void setStationIndex(int stationIndex) {
            this.stationIndex = stationIndex;
        }
    }
}
