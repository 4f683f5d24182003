package cn.quasaro.data.product;

import java.util.List;

/**
 * Series of one station for a chart: {value:[], category:[], maxTemp:[], minTemp:[]}. category
 * holds the x labels (times); an element may be null where the station has no value.
 */
public class RainChartVO {
    private List<Float> value;
    private List<String> category;
    private List<Float> maxTemp;
    private List<Float> minTemp;

    public List<Float> getValue() {
        return value;
    }

    public void setValue(List<Float> value) {
        this.value = value;
    }

    public List<String> getCategory() {
        return category;
    }

    public void setCategory(List<String> category) {
        this.category = category;
    }

    public List<Float> getMaxTemp() {
        return maxTemp;
    }

    public void setMaxTemp(List<Float> maxTemp) {
        this.maxTemp = maxTemp;
    }

    public List<Float> getMinTemp() {
        return minTemp;
    }

    public void setMinTemp(List<Float> minTemp) {
        this.minTemp = minTemp;
    }
}
