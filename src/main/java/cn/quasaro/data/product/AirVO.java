/*
 * Carries one snapshot of air observations: a shared time and a list of StationsBean rows. Each
 * row arrives with a code, readings and coordinates. Its names are completed from the station
 * dictionary by code, and its rank number is set on the client, so a row is fully filled only
 * after both steps.
 */
package cn.quasaro.data.product;

import java.util.List;

/**
 * Air observations of all stations at one time: {time, stations:[{code,aqi,aq,pm25,pm10,lat,lon,name,cname,pname}]}.
 */
public class AirVO {
    /**
     * One stamp for the whole list; rows carry no time of their own.
     */
    private String time;
    private List<StationsBean> stations;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public List<StationsBean> getStations() {
        return stations;
    }

    public void setStations(List<StationsBean> stations) {
        this.stations = stations;
    }

    public static class StationsBean {
        /**
         * The key matched against AirStation.code when names are filled.
         */
        private String code;
        /**
         * Values are text, "" when missing.
         */
        private String aqi;
        /**
         * AQI level.
         */
        private String aq;
        private String pm25;
        private String pm10;
        /**
         * Doubles defaulting to 0.0, so a row without coordinates lands at 0,0 if drawn unchecked.
         */
        private double lat;
        private double lon;
        /**
         * Names are filled from the station dictionary (AirStationUtils.fulfill).
         */
        private String name;
        /**
         * City name, matching cname of AirStation; pname beside it is the province.
         */
        private String cname;
        private String pname;
        /**
         * 1-based rank number, set on the client.
         */
        private int stationIndex;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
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

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCname() {
            return cname;
        }

        public void setCname(String cname) {
            this.cname = cname;
        }

        public String getPname() {
            return pname;
        }

        public void setPname(String pname) {
            this.pname = pname;
        }

        /**
         * Stays 0 until setStationIndex runs, and the 1-based scheme never uses 0, so 0 means the
         * row has not been ranked.
         */
        public int getStationIndex() {
            return stationIndex;
        }

        /**
         * A row at position k of a 0-based list takes k + 1 under the 1-based scheme, so the first
         * row gets 1.
         */
        public void setStationIndex(int stationIndex) {
            this.stationIndex = stationIndex;
        }
    }
}
