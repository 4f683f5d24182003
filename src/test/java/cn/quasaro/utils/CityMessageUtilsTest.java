/*
 * Checks that CityMessageUtils.getWeek gives the same weekday for a date string whatever the JVM's
 * default zone is.
 */
package cn.quasaro.utils;

import org.junit.Test;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

public class CityMessageUtilsTest {

    /** The forecast's dates are Beijing days, so their weekday must not depend on the device's zone. */
    @Test
    public void weekdayOfAForecastDateIsTheSameInEveryDeviceZone() {
        TimeZone device = TimeZone.getDefault();
        String[] week = {"天", "一", "二", "三", "四", "五", "六"};
        try {
            // The zones range from UTC+14 to UTC−8, so a date read as a local midnight would fall
            // on different days across them.
            for (String zone : new String[]{"Pacific/Kiritimati", "Asia/Tokyo", "Asia/Shanghai", "UTC", "America/Los_Angeles"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(zone));
                for (int d = 0; d < 7; d++)
                    assertEquals(zone, week[d], CityMessageUtils.getWeek("2026-12-" + (20 + d)));
                assertEquals(zone, "五", CityMessageUtils.getWeek("2027-01-01"));
            }
        } finally {
            // Restores the device zone so later tests are not affected.
            TimeZone.setDefault(device);
        }
    }
}
