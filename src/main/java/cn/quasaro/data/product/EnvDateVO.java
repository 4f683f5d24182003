/*
 * Plain holder for the parts of one forecast time. The setters store values as given, with no
 * range check, so a month of 13 or an hour of 25 is kept unchanged.
 */
package cn.quasaro.data.product;

/**
 * Time of an environment forecast, as a date-time object serialises: {year, monthValue, dayOfMonth, hour}.
 */
public class EnvDateVO {
    private int year;
    /**
     * 1 to 12.
     */
    private int monthValue;
    private int dayOfMonth;
    /**
     * The time goes no finer than the hour, because there are no minute or second fields.
     */
    private int hour;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonthValue() {
        return monthValue;
    }

    public void setMonthValue(int monthValue) {
        this.monthValue = monthValue;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }
}
