/*
 * Holds one city search hit as a pair of names, the province and the station within it.
 */
package cn.quasaro.data;

/**
 * A city search hit: {provinceName, stationName}.
 */
public class StationInfo {
    private String provinceName;
    private String stationName;

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }
}
