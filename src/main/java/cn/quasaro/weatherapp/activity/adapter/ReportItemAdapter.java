package cn.quasaro.weatherapp.activity.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.quasaro.utils.ImageUtils;
import cn.quasaro.weatherapp.R;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter for report rows: the image column holds a URL ("http…" or "assets://…") that is
 * loaded through Universal Image Loader, and a row's optional "color" ("#rrggbb") tints its title
 * and date.
 */
public class ReportItemAdapter extends SimpleAdapter {
    private static final String TAG = ReportItemAdapter.class.getSimpleName();

    public ReportItemAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    public void setViewImage(ImageView v, String value) {
        ImageUtils.LoadImg(value, v);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView title = (TextView) view.findViewById(R.id.ItemTitle);
        TextView date = (TextView) view.findViewById(R.id.ItemDate);
        // The layout's own colours are kept in the row's tag, so a reused row without "color" gets
        // them back.
        if (view.getTag() == null)
            view.setTag(new ColorStateList[]{title.getTextColors(), date.getTextColors()});
        ColorStateList[] colors = (ColorStateList[]) view.getTag();
        title.setTextColor(colors[0]);
        date.setTextColor(colors[1]);

        Object color = ((Map<?, ?>) getItem(position)).get("color");
        if (color != null && !color.toString().isEmpty()) {
            try {
                title.setTextColor(Color.parseColor(color.toString()));
                date.setTextColor(Color.parseColor(color.toString()));
            } catch (Exception ex) {
                Log.i(TAG, "Color error: " + color);
            }
        }
        return view;
    }
}
