/*
 * Checks Micaps14.parseM14File on a small diamond 14 text. The header's description is expected,
 * the line and symbol sections come before two closed contours, and each contour's label and
 * points are expected as written.
 */
package cn.quasaro.micaps;

import org.junit.Test;

import cn.quasaro.micaps.item.ClosedContours;

import static org.junit.Assert.assertEquals;

public class Micaps14Test {

    /**
     * Each closed contour has a header whose second number is its point count, then that many lon
     * lat z triples, then a label line with a count of label points. The first contour has 5
     * points and label 004 with 2 points; the second has 4 points and label 053 with none.
     */
    static final String FILE = "diamond 14 强对流天气预报:2016年08月12日08时\n"
            + "2016 08 12 08 0\n"
            + "LINES: 1\n 2 2\n 110.0 30.0 0.000 111.0 31.0 0.000\n 5 1\n 110.5 30.5 0.000\n"
            + "LINES_SYMBOL: 0\nSYMBOLS: 0\n"
            + "CLOSED_CONTOURS: 2\n"
            + " 3 5\n 109.000 26.500 0.000 113.000 27.500 0.000 117.500 26.000 0.000 117.000 23.000 0.000\n"
            + " 109.000 26.500 0.000\n"
            + " 004 2\n 113.000 25.000 0.000 115.000 24.500 0.000\n"
            + " 3 4\n 111.5 24.2 0.000 114.2 24.6 0.000 115.0 23.0 0.000 111.5 24.2 0.000\n"
            + " 053 0\n"
            + "STATION_SITUATION\nWEATHER_REGION: 0\nFILLAREA: 0\n";

    /** The closed contours after the other sections: points read as lon lat z, labels kept as written. */
    @Test
    public void closedContoursWithTheirLabels() {
        Micaps14 m14 = new Micaps14();
        m14.parseM14File(FILE);
        assertEquals("强对流天气预报:2016年08月12日08时", m14.desc);
        assertEquals(2, m14.closedContourses.size());
        ClosedContours first = m14.closedContourses.get(0), second = m14.closedContourses.get(1);
        // The label is compared as text, so its leading zeros must survive parsing.
        assertEquals("004", first.getInfoValue());
        assertEquals(5, first.getPoints().size());
        // Point 1 is written as 113.000 27.500, so the first column must be read as lon and the
        // second as lat.
        assertEquals(27.5, first.getPoints().get(1).getLat(), 0);
        assertEquals(113.0, first.getPoints().get(1).getLon(), 0);
        assertEquals(26.5, first.getPoints().get(4).getLat(), 0);
        assertEquals("053", second.getInfoValue());
        assertEquals(4, second.getPoints().size());
        assertEquals(23.0, second.getPoints().get(2).getLat(), 0);

        Micaps14 none = new Micaps14();
        // A text that ends before any CLOSED_CONTOURS section must give an empty list.
        none.parseM14File("diamond 14 空\n2016 08 12 08 0\nLINES: 0\n");
        assertEquals(0, none.closedContourses.size());
    }
}
