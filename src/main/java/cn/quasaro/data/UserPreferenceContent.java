/*
 * Wraps a single list of CityCode entries, null until setCity stores a list reference.
 */
package cn.quasaro.data;

import java.util.List;

public class UserPreferenceContent {
    private List<CityCode> city;

    public List<CityCode> getCity() {
        return city;
    }

    public void setCity(List<CityCode> city) {
        this.city = city;
    }
}
