// Stand-in for the com.jzxiang.pickerview time picker library, written from this app's calls.
package com.jzxiang.pickerview.data;

/**
 * Which wheels the picker shows.
 */
public enum Type {
    MONTH_DAY_HOUR
}
