/*
 * Carries an hourly air-quality series for one station as a list of HourlyBean, each a time key
 * with AQI, level and particle readings held as text.
 */
package cn.quasaro.data.product;

import java.util.List;

/**
 * Hourly air series of one station: {hourly:[{time,aqi,aq,pm25,pm10}]}. Values are text, "" when missing.
 */
public class AirChartVO {
    private List<HourlyBean> hourly;

    public List<HourlyBean> getHourly() {
        return hourly;
    }

    public void setHourly(List<HourlyBean> hourly) {
        this.hourly = hourly;
    }

    public static class HourlyBean {
        /**
         * yyyyMMddHH
         */
        private String time;
        /**
         * Text, so an empty value must be guarded before parsing; Integer.parseInt("") throws
         * NumberFormatException.
         */
        private String aqi;
        /**
         * AQI level.
         */
        private String aq;
        private String pm25;
        private String pm10;

        /**
         * Every part of the ten-digit stamp has a fixed width, so sorting stamps as text puts them
         * in time order.
         */
        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getAqi() {
            return aqi;
        }

        public void setAqi(String aqi) {
            this.aqi = aqi;
        }

        public String getAq() {
            return aq;
        }

        public void setAq(String aq) {
            this.aq = aq;
        }

        public String getPm25() {
            return pm25;
        }

        public void setPm25(String pm25) {
            this.pm25 = pm25;
        }

        public String getPm10() {
            return pm10;
        }

        public void setPm10(String pm10) {
            this.pm10 = pm10;
        }
    }
}
