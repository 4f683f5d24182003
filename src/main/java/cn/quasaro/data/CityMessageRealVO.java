/*
 * Carries the current conditions of one city: a publish time plus four nested beans for wind,
 * weather readings, air quality and the warning picture. The numeric readings in WeatherBean are
 * doubles, so the missing mark arrives as 9999.0 and must be checked before a value is shown. The
 * other beans hold text. The field AQI keeps its capitals so that it lines up with its key and
 * with the getAQI/setAQI pair.
 */
package cn.quasaro.data;

/**
 * Current weather of a city: {publish_time, wind:{direct,power},
 * weather:{temperature,humidity,airpressure,rain,info,img}, AQI:{aqi,text}, warn:{pic}}.
 * 9999 marks a missing value.
 */
public class CityMessageRealVO {
    /**
     * yyyy-MM-dd HH:mm
     */
    private String publish_time;
    /**
     * Direction and power are both held as text rather than numbers.
     */
    private WindBean wind;
    private WeatherBean weather;
    private AQIBean AQI;
    private WarnBean warn;

    public String getPublish_time() {
        return publish_time;
    }

    public void setPublish_time(String publish_time) {
        this.publish_time = publish_time;
    }

    public WindBean getWind() {
        return wind;
    }

    public void setWind(WindBean wind) {
        this.wind = wind;
    }

    public WeatherBean getWeather() {
        return weather;
    }

    public void setWeather(WeatherBean weather) {
        this.weather = weather;
    }

    public AQIBean getAQI() {
        return AQI;
    }

    public void setAQI(AQIBean AQI) {
        this.AQI = AQI;
    }

    public WarnBean getWarn() {
        return warn;
    }

    public void setWarn(WarnBean warn) {
        this.warn = warn;
    }

    public static class WindBean {
        private String direct;
        private String power;

        public String getDirect() {
            return direct;
        }

        public void setDirect(String direct) {
            this.direct = direct;
        }

        public String getPower() {
            return power;
        }

        public void setPower(String power) {
            this.power = power;
        }
    }

    public static class WeatherBean {
        private double temperature;
        /**
         * Checked against 9999 like the other readings; a double 9999.0 compares equal to the int
         * 9999 in Java.
         */
        private double humidity;
        private double airpressure;
        private double rain;
        private String info;
        /**
         * Icon number as text, parsed with Integer.parseInt.
         */
        private String img;

        public double getTemperature() {
            return temperature;
        }

        public void setTemperature(double temperature) {
            this.temperature = temperature;
        }

        public double getHumidity() {
            return humidity;
        }

        public void setHumidity(double humidity) {
            this.humidity = humidity;
        }

        public double getAirpressure() {
            return airpressure;
        }

        public void setAirpressure(double airpressure) {
            this.airpressure = airpressure;
        }

        public double getRain() {
            return rain;
        }

        public void setRain(double rain) {
            this.rain = rain;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        /**
         * Integer.parseInt on this text throws NumberFormatException for anything but an optional
         * sign and digits, null included.
         */
        public String getImg() {
            return img;
        }

        public void setImg(String img) {
            this.img = img;
        }
    }

    public static class AQIBean {
        /**
         * Text, so the index is kept as sent and must be parsed before any numeric comparison.
         */
        private String aqi;
        /**
         * 优, 良, 轻度污染 ...
         */
        private String text;

        public String getAqi() {
            return aqi;
        }

        public void setAqi(String aqi) {
            this.aqi = aqi;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    public static class WarnBean {
        /**
         * Warning icon URL, or "9999" for none.
         */
        private String pic;

        /**
         * Test for "9999" with equals before loading anything, since that mark is not a URL.
         */
        public String getPic() {
            return pic;
        }

        public void setPic(String pic) {
            this.pic = pic;
        }
    }
}
