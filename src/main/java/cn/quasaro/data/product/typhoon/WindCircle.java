/*
 * Holds one wind circle as filled by PathPoint.load: a level label, four directional radii and the
 * id of the path it belongs to, with plain getters and setters.
 */
package cn.quasaro.data.product.typhoon;

public class WindCircle {
    /**
     * Taken from position 5 of the circle array; it is stored but never compared with the owning
     * PathPoint id.
     */
    private long pathId;
    private String level;
    /**
     * rNE, rSE, rSW and rNW receive circle positions 1, 2, 3 and 4 in that order, which differs
     * from the order the accessors are declared in.
     */
    private double rNE;
    private double rSE;
    private double rSW;
    private double rNW;

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public double getrSE() {
        return rSE;
    }

    public void setrSE(double rSE) {
        this.rSE = rSE;
    }

    public double getrNE() {
        return rNE;
    }

    public void setrNE(double rNE) {
        this.rNE = rNE;
    }

    public double getrNW() {
        return rNW;
    }

    public void setrNW(double rNW) {
        this.rNW = rNW;
    }

    public double getrSW() {
        return rSW;
    }

    public void setrSW(double rSW) {
        this.rSW = rSW;
    }

    public long getPathId() {
        return pathId;
    }

    public void setPathId(long pathId) {
        this.pathId = pathId;
    }
}
