/*
 * Carries a multi-day forecast as a list of DetailBean. Each DetailBean holds a date and two
 * PeriodBean halves, and each half's WeatherBean gives an icon number and a temperature. Day and
 * night share the same types, so one code path can render either half. The caller picks the "d" or
 * "n" drawable prefix by which half it reads.
 */
package cn.quasaro.data;

import java.util.List;

/**
 * Daily forecast of a city: {detail:[{date, day:{weather:{img,temperature}}, night:{weather:{img,temperature}}}]}.
 * A temperature of "9999" marks a missing value.
 */
public class CityDayForecastVO {
    /**
     * Null until set; an empty list means no days.
     */
    private List<DetailBean> detail;

    public List<DetailBean> getDetail() {
        return detail;
    }

    public void setDetail(List<DetailBean> detail) {
        this.detail = detail;
    }

    public static class DetailBean {
        /**
         * yyyy-MM-dd
         */
        private String date;
        private PeriodBean day;
        private PeriodBean night;

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public PeriodBean getDay() {
            return day;
        }

        public void setDay(PeriodBean day) {
            this.day = day;
        }

        public PeriodBean getNight() {
            return night;
        }

        public void setNight(PeriodBean night) {
            this.night = night;
        }

        /**
         * The day or the night half of a forecast day.
         */
        public static class PeriodBean {
            private WeatherBean weather;

            public WeatherBean getWeather() {
                return weather;
            }

            public void setWeather(WeatherBean weather) {
                this.weather = weather;
            }
        }

        public static class WeatherBean {
            /**
             * Icon number, the drawable is "d"/"n" + img.
             */
            private String img;
            /**
             * Text, so the missing mark must be compared as the string "9999"; parsing it as a
             * number first would yield 9999 as if it were a temperature.
             */
            private String temperature;

            /**
             * Returns the bare number; for "01" the drawable names are d01 by day and n01 by
             * night.
             */
            public String getImg() {
                return img;
            }

            public void setImg(String img) {
                this.img = img;
            }

            public String getTemperature() {
                return temperature;
            }

            public void setTemperature(String temperature) {
                this.temperature = temperature;
            }
        }
    }
}
