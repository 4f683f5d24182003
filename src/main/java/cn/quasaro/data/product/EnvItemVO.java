/*
 * Pairs one EnvDateVO with a list of EnvContourVO entries; both start null and are only stored and
 * returned.
 */
package cn.quasaro.data.product;

import java.util.List;

public class EnvItemVO {
    /**
     * 时间信息
     */
    private EnvDateVO date;
    /**
     * 等值面信息
     */
    private List<EnvContourVO> contours;

    public EnvDateVO getDate() {
        return date;
    }

    public void setDate(EnvDateVO date) {
        this.date = date;
    }

    public List<EnvContourVO> getContours() {
        return contours;
    }

    public void setContours(List<EnvContourVO> contours) {
        this.contours = contours;
    }
}
