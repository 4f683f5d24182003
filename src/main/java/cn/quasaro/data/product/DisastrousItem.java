package cn.quasaro.data.product;

/**
 * Station observations of one disastrous-weather kind: {t, d:[[id, lon, lat, value..., station]]}.
 */
public class DisastrousItem {
    /**
     * yyMMddHH
     */
    private String t;
    /**
     * One row of text columns per station.
     */
    private String[][] d;

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }

    public String[][] getD() {
        return d;
    }

    public void setD(String[][] d) {
        this.d = d;
    }
}
