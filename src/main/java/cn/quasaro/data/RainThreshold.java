/*
 * Bundles two settings for the rain and temperature maps: a list of stations to mark and, for each
 * product type, a list of value/level thresholds. To colour a map for one product, a reader finds
 * the RainBean whose type matches and walks its thresholds. Nothing here sorts them, so their
 * order is the order in which they were set.
 */
package cn.quasaro.data;

import java.util.List;

/**
 * Threshold settings of the rain and temperature maps: {vip:[{station,lat,lng}], rain:[{type, thresholds:[{value,level}]}]}.
 */
public class RainThreshold {
    /**
     * Stations always marked on the map.
     */
    private List<VipBean> vip;
    /**
     * Threshold list per product type.
     */
    private List<RainBean> rain;

    public List<VipBean> getVip() {
        return vip;
    }

    public void setVip(List<VipBean> vip) {
        this.vip = vip;
    }

    public List<RainBean> getRain() {
        return rain;
    }

    public void setRain(List<RainBean> rain) {
        this.rain = rain;
    }

    public static class VipBean {
        private String station;
        /**
         * Coordinates are doubles that default to 0.0 when not set.
         */
        private double lat;
        private double lng;

        public String getStation() {
            return station;
        }

        public void setStation(String station) {
            this.station = station;
        }

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public double getLng() {
            return lng;
        }

        public void setLng(double lng) {
            this.lng = lng;
        }
    }

    public static class RainBean {
        /**
         * Matched against a product's type text; two entries with the same type are not merged
         * here.
         */
        private String type;
        private List<ThresholdsBean> thresholds;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public List<ThresholdsBean> getThresholds() {
            return thresholds;
        }

        public void setThresholds(List<ThresholdsBean> thresholds) {
            this.thresholds = thresholds;
        }

        public static class ThresholdsBean {
            /**
             * Whole numbers only: a threshold value with a fraction cannot be held in this int.
             */
            private int value;
            private int level;

            public int getValue() {
                return value;
            }

            public void setValue(int value) {
                this.value = value;
            }

            public int getLevel() {
                return level;
            }

            public void setLevel(int level) {
                this.level = level;
            }
        }
    }
}
