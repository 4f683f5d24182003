/*
 * Carries an hourly forecast as a list of DetailBean, each a time stamp with temperature, rain
 * total and icon number.
 */
package cn.quasaro.data;

import java.util.List;

/**
 * Hourly forecast of a city: {detail:[{time, temperature, total_rain, weather_icon}]}.
 */
public class CityHourForecastVO {
    private List<DetailBean> detail;

    public List<DetailBean> getDetail() {
        return detail;
    }

    public void setDetail(List<DetailBean> detail) {
        this.detail = detail;
    }

    public static class DetailBean {
        /**
         * yyyy-MM-dd HH:mm, GMT+8
         */
        private String time;
        /**
         * Numeric, unlike the daily forecast, where temperature is text.
         */
        private double temperature;
        /**
         * A double that starts at 0.0, so an hour without the key reads as no rain.
         */
        private double total_rain;
        /**
         * Icon number, the drawable is "d"/"n" + weather_icon.
         */
        private String weather_icon;

        /**
         * The stamp carries no zone, so parsing it must set GMT+8 explicitly, or the times shift
         * on devices in other zones.
         */
        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public double getTemperature() {
            return temperature;
        }

        public void setTemperature(double temperature) {
            this.temperature = temperature;
        }

        public double getTotal_rain() {
            return total_rain;
        }

        public void setTotal_rain(double total_rain) {
            this.total_rain = total_rain;
        }

        public String getWeather_icon() {
            return weather_icon;
        }

        public void setWeather_icon(String weather_icon) {
            this.weather_icon = weather_icon;
        }
    }
}
