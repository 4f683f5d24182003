/*
 * A search box composite watches its EditText and, on every change, shows or hides the clear
 * button and reports the new text to searchViewTextContent. Callers must set that public callback
 * before any text changes, because it is called without a null check. upKeyboard fetches the input
 * method manager that hiddenKeyboard later uses, so hiddenKeyboard needs an earlier upKeyboard
 * call.
 */
package cn.quasaro.weatherapp.activity.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quasaro.weatherapp.R;

public class SearchEditView extends LinearLayout implements TextWatcher {

	/**
	 * This is assigned directly by callers and must be non-null once the text can change.
	 */
	public searchViewText searchViewTextContent;
	public ImageView edit_searview_search_icon;
	public TextView left_divider_line;
	public TextView right_divider_line;
	public EditText edit_searview_content;
	public LinearLayout edit_searchview_content_clear;
	/**
	 * Null until upKeyboard fetches it.
	 */
	InputMethodManager inputManager;

	public SearchEditView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.layout_edit_view, this);
		initView();
	}

	public SearchEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.layout_edit_view, this);
		initView();
	}

	public SearchEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.layout_edit_view, this);
		initView();
	}

	public void initView() {

		edit_searview_search_icon = (ImageView) findViewById(R.id.edit_searview_search_icon);
		left_divider_line = (TextView) findViewById(R.id.left_divider_line);
		right_divider_line = (TextView) findViewById(R.id.right_divider_line);

		edit_searview_content = (EditText) findViewById(R.id.edit_searview_content);
		edit_searchview_content_clear = (LinearLayout) findViewById(R.id.edit_searchview_content_clear);

		edit_searchview_content_clear
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clearing the text fires afterTextChanged, which hides this button and
						// reports "" to the callback.
						edit_searview_content.setText("");
					}
				});
		// The listener is registered only after all views are bound, because afterTextChanged uses
		// the clear button.
		edit_searview_content.addTextChangedListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// For example, typing "a" shows the clear button, and deleting back to "" sets it GONE so
		// it takes no space.
		if (!s.toString().isEmpty()) {
			edit_searchview_content_clear.setVisibility(VISIBLE);
		} else {
			edit_searchview_content_clear.setVisibility(GONE);
		}
		searchViewTextContent.searchViewContent(s.toString());
	}

	public void upKeyboard() {
		// The field is made focusable before requestFocus, which does nothing on a view that
		// cannot take focus.
		edit_searview_content.setFocusable(true);
		edit_searview_content.setFocusableInTouchMode(true);
		edit_searview_content.requestFocus();
		inputManager = (InputMethodManager) edit_searview_content.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(edit_searview_content, 0);
	}

	public void hiddenKeyboard() {
		edit_searview_content.clearFocus();
		inputManager.hideSoftInputFromWindow(
				edit_searview_content.getWindowToken(), 0);
	}

	public interface searchViewText {
		public void searchViewContent(String text);
	}

}
