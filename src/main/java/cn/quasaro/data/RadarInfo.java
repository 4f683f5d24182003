/*
 * Describes one row of the radar list, which is either a station or the header of a region. Both
 * kinds share these five fields, with cityRegion and cityRegionName naming the region a row
 * belongs to.
 */
package cn.quasaro.data;

/**
 * A radar station, or a region header of the radar list: {province, name, cityRegion, cityRegionName, hasShown}.
 */
public class RadarInfo {
    private String province;
    private String name;
    private String cityRegion;
    private String cityRegionName;
    /**
     * Starts false on every new instance and changes only through setHasShown.
     */
    private boolean hasShown;

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCityRegion() {
        return cityRegion;
    }

    public void setCityRegion(String cityRegion) {
        this.cityRegion = cityRegion;
    }

    public String getCityRegionName() {
        return cityRegionName;
    }

    public void setCityRegionName(String cityRegionName) {
        this.cityRegionName = cityRegionName;
    }

    public boolean isHasShown() {
        return hasShown;
    }

    public void setHasShown(boolean hasShown) {
        this.hasShown = hasShown;
    }
}
