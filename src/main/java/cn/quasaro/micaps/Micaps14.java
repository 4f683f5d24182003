package cn.quasaro.micaps;

import cn.quasaro.micaps.item.ClosedContours;
import cn.quasaro.micaps.item.LatLonValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the text of a MICAPS diamond-14 product. Only the header description and the
 * CLOSED_CONTOURS section are kept; the sections before it are passed over.
 */
public class Micaps14 {
    /**
     * The text after "diamond 14" on the header line.
     */
    public String desc = "";
    public List<ClosedContours> closedContourses = new ArrayList<>();

    /**
     * Each contour is "lineWidth pointCount", pointCount "lon lat z" triples, then
     * "labelValue labelPointCount" and that many label points (triples). A malformed section
     * throws.
     */
    public void parseM14File(String content) {
        int eol = content.indexOf('\n');
        String[] header = (eol < 0 ? content : content.substring(0, eol)).trim().split("\\s+", 3);
        desc = header.length > 2 ? header[2].trim() : "";
        if (eol < 0) return;

        String[] t = content.substring(eol + 1).trim().split("\\s+");
        int k = 0;
        while (k < t.length && !t[k].replace(":", "").equals("CLOSED_CONTOURS")) k++;
        if (k >= t.length) return;

        int count = Integer.parseInt(t[++k]);
        k++;
        for (int c = 0; c < count; c++) {
            ClosedContours cc = new ClosedContours();
            int n = Integer.parseInt(t[k + 1]); // t[k] is the line width
            k += 2;
            for (int p = 0; p < n; p++, k += 3) {
                cc.getPoints().add(new LatLonValue(Double.parseDouble(t[k + 1]), Double.parseDouble(t[k])));
            }
            cc.setInfoValue(t[k]);
            k += 2 + 3 * Integer.parseInt(t[k + 1]);
            closedContourses.add(cc);
        }
    }
}
