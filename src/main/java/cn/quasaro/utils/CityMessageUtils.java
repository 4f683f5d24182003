package cn.quasaro.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CityMessageUtils {

	
	/**
	 * Returns one Chinese weekday character for a yyyy-MM-dd string read as a GMT+8 day;
	 * DAY_OF_WEEK 1 (Sunday) gives "天". If parsing fails the calendar keeps the current time, so
	 * the current weekday is returned.
	 */
	public static String getWeek(String pTime){  
		  
        String Week = "";  
  
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");  
        format.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));  
        try {
			c.setTime(format.parse(pTime));
		} catch (ParseException e) {
			e.printStackTrace();
		}  
  
  
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {  
            Week += "天";  
        }  
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {  
            Week += "一";  
        }  
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {  
            Week += "二";  
        }  
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {  
            Week += "三";  
        }  
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {  
            Week += "四";  
        }  
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {  
            Week += "五";  
        }  
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {  
            Week += "六";  
        }  
  
        return Week;  
  
    }
}
