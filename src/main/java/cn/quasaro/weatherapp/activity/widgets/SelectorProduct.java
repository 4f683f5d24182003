/*
 * A segmented selector builds one equal-width button per Item, with a 3-pixel separator between
 * neighbours. SetProducts rebuilds everything and highlights the first button. A click highlights
 * the tapped button and then hands its Item to the listener, if one is set. The highlighted button
 * gets a left, right or centre background depending on where it sits, and all other buttons go
 * transparent.
 */
package cn.quasaro.weatherapp.activity.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quasaro.weatherapp.R;

import java.util.ArrayList;
import java.util.List;

public class SelectorProduct extends LinearLayout {

	private static final String TAG = SelectorProduct.class.getSimpleName();

	Context context;

	// 按钮
	List<RelativeLayout> buttons = new ArrayList<RelativeLayout>();

	// 内容
	List<Item> items;

	// 单击
	public OnItemClickListener listener;

	// 容器
	LinearLayout layout_product_container;

	public SelectorProduct(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		InitLayout(context);
	}

	public SelectorProduct(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitLayout(context);
	}

	public SelectorProduct(Context context) {
		super(context);
		InitLayout(context);
	}

	/**
	 * 初始化布局
	 * 
	 * @param context
	 */
	public void InitLayout(Context context) {
		this.context = context;
		LayoutInflater.from(context).inflate(
				R.layout.layout_selector_product_container, this, true);

		layout_product_container = (LinearLayout) findViewById(R.id.layout_product_container);
	}

	/**
	 * 设置内容
	 * 
	 * @param items
	 */
	public void SetProducts(List<Item> items) {
		// Removing views and clearing buttons together means repeated calls rebuild from scratch
		// instead of appending.
		layout_product_container.removeAllViews();
		this.items = items;
		buttons.clear();
		// Width 0 with weight 1 splits the row equally among the buttons, and separators are fixed
		// at 3 pixels wide.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(3, LayoutParams.MATCH_PARENT);
		for (int i = 0; i < items.size(); i++) {
			// Index and item are copied into finals so each click listener keeps its own values.
			final int index = i;
			final Item item = items.get(i);
			RelativeLayout button = (RelativeLayout) LayoutInflater.from(
					context).inflate(R.layout.layout_selector_product_center,
					null);
			button.setLayoutParams(lp);
			TextView title = (TextView) button.findViewById(R.id.txtButtonTitle);
			title.setText(items.get(i).getTitle());
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectItem(index);
					if (listener != null) {
						listener.OnClick(item);
					}
				}
			});
			layout_product_container.addView(button);

			buttons.add(button);
			// Separators go only between buttons, so n items get n-1 separators.
			if (i < items.size() - 1) {
				LinearLayout sep = (LinearLayout) LayoutInflater.from(context)
						.inflate(R.layout.layout_selector_product_separator,
								null);
				sep.setLayoutParams(lp2);
				layout_product_container.addView(sep);
			}

		}

		// The first button is highlighted without calling the listener. With an empty list,
		// selectItem has no buttons to touch.
		selectItem(0);
	}

	/**
	 * With a single button, index 0 takes the first branch and that button gets the left
	 * background.
	 */
	private void selectItem(int index) {
		for (int i = 0; i < buttons.size(); i++) {
			if (i != index) {
				buttons.get(i).setBackgroundColor(Color.TRANSPARENT);
			} else {
				if (index == 0) {
					buttons.get(i).setBackgroundDrawable(
							getResources().getDrawable(R.drawable.radiobtn_bg_left));
				} else if (index == buttons.size() - 1) {
					buttons.get(i)
							.setBackgroundDrawable(
									getResources().getDrawable(
											R.drawable.radiobtn_bg_right));
				} else {
					buttons.get(i)
							.setBackgroundDrawable(
									getResources().getDrawable(
											R.drawable.radiobtn_bg_center));
				}
			}
		}
	}

	/**
	 * 绑定监听事件
	 * 
	 * @param listener
	 */
	public void SetOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public interface OnItemClickListener {
		public void OnClick(Item item);
	}

	/**
	 * Holds an id and a title. Only the title is shown, and the whole Item goes to the listener.
	 */
	public static class Item {
		private String title;// 显示标题
		private String id;// 编号

		public Item(String id, String title) {
			super();
			this.title = title;
			this.id = id;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

	}

}
