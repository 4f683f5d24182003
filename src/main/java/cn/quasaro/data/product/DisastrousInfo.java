/*
 * Holds five separate DisastrousItem slots, p1 through p5, each set and read on its own with no
 * list or ordering logic.
 */
package cn.quasaro.data.product;

public class DisastrousInfo {
    /**
     * Each slot is null until its setter runs; nothing enforces that all five are filled.
     */
    private DisastrousItem p1;
    private DisastrousItem p2;
    private DisastrousItem p3;
    private DisastrousItem p4;
    private DisastrousItem p5;

    public DisastrousItem getP1() {
        return p1;
    }

    public void setP1(DisastrousItem p1) {
        this.p1 = p1;
    }

    public DisastrousItem getP2() {
        return p2;
    }

    public void setP2(DisastrousItem p2) {
        this.p2 = p2;
    }

    public DisastrousItem getP3() {
        return p3;
    }

    public void setP3(DisastrousItem p3) {
        this.p3 = p3;
    }

    public DisastrousItem getP4() {
        return p4;
    }

    public void setP4(DisastrousItem p4) {
        this.p4 = p4;
    }

    public DisastrousItem getP5() {
        return p5;
    }

    public void setP5(DisastrousItem p5) {
        this.p5 = p5;
    }
}
