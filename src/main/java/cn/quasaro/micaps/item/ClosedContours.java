package cn.quasaro.micaps.item;

import java.util.ArrayList;
import java.util.List;

/**
 * One closed contour of a MICAPS diamond-14 file: its points and its label value, kept as written
 * (e.g. "004").
 */
public class ClosedContours {
    private final List<LatLonValue> points = new ArrayList<>();
    private String infoValue;

    public List<LatLonValue> getPoints() {
        return points;
    }

    public String getInfoValue() {
        return infoValue;
    }

    public void setInfoValue(String infoValue) {
        this.infoValue = infoValue;
    }
}
