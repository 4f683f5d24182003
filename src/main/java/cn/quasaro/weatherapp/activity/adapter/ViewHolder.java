/*
 * Holds a button image, an image, a title view and a key string together.
 */
package cn.quasaro.weatherapp.activity.adapter;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
    public ImageView button;
    public String key;
    public ImageView image;
    public TextView title;
}
