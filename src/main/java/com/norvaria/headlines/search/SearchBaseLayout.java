/*
 * Base search bar with a hot word card. After inflation it wires the back and clear containers and
 * the edit field to itself, asks HotWordManager to load hot words, and puts a hot word card first
 * in the content container. When LockerApplication already holds a card, the field is prefilled
 * with a random hot word. A search starts from a keyboard action or from tapping the search icon:
 * the stored template is filled with the text, and the card launches and reports the search.
 * searchVisible records whether the search icon or the clear button is showing. Subclasses add
 * back handling and hook setupStatusBar.
 */
package com.norvaria.headlines.search;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.lockscreen.hotword.HotWord;
import com.norvaria.headlines.lockscreen.hotword.HotWordCardView;
import com.norvaria.headlines.lockscreen.hotword.HotWordManager;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.utils.NetworkUtils;
import com.norvaria.headlines.utils.ScreenInfo;
import com.norvaria.headlines.ztui.SearchEditText;

import java.util.Random;

public class SearchBaseLayout extends LinearLayout implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener, HotWordManager.ResultListener {

	public LinearLayout searchLayout;
	public SearchEditText searchEdit;
	public Context context;
	public View searchIcon;
	public View searchView;
	public View clearIcon;

	private LinearLayout contentContainer;
	private RelativeLayout clearContainer;
	private RelativeLayout backContainer;
	private boolean searchVisible;
	/**
	 * Stays true until the first text change, so a prefilled title keeps the search icon. setTitle
	 * sets it to true again.
	 */
	private boolean firstChange = true;

	// hot word
	private HotWordCardView hotWordCard;
	private HotWordManager hotWordManager;
	public HotWord hotWord;
	private String searchUrl;

	public boolean notification;
	public LayoutInflater inflater;

	public BasePrefs prefs;
	public AppPrefs settings;
	public ScreenInfo screenInfo;

	protected View statusBarView;
	protected boolean hideStatusBar;
	protected int statusBarHeight;
	public boolean keyboardShown;

	public SearchBaseLayout(Context context) {
		this(context, null);
	}

	public SearchBaseLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SearchBaseLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		inflater = LayoutInflater.from(this.context);

		prefs = new BasePrefs(this.context);
		settings = new AppPrefs(this.context);
		screenInfo = ScreenInfo.getInstance();
		// NetworkUtils.buildSearchUrl later fills this template with the query. A built-in
		// fallback is used when prefs hold none.
		searchUrl = prefs.getString("headlines_search_url", "http://www.searchthis.com/web?mgct=sb&o=PARTNER_ID&q=%s");

		hideStatusBar = settings.getBoolean("HIDE_STATUS_BAR", false);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Child views are looked up only here, so the view fields stay null until inflation
		// finishes.
		initViews();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// The manager is a shared singleton, so it is reset whenever this view leaves the window.
		if (hotWordManager != null) {
			hotWordManager.reset();
		}
	}

	private void initViews() {
		setupStatusBar();
		searchLayout = this.findViewById(R.id.rl_search_layout);
		backContainer = this.findViewById(R.id.rl_search_back);
		clearContainer = this.findViewById(R.id.rl_search_clear);
		searchIcon = findViewById(R.id.solo_search_icon);
		searchView = findViewById(R.id.view_search);
		clearIcon = findViewById(R.id.solo_search_clear);
		searchEdit = this.findViewById(R.id.solo_scene_search_edit);
		contentContainer = this.findViewById(R.id.ll_search_content);

		backContainer.setOnClickListener(this);
		clearContainer.setOnClickListener(this);
		searchEdit.setOnEditorActionListener(this);
		searchEdit.addTextChangedListener(this);

		// hot word
		hotWordManager = HotWordManager.getInstance();
		hotWordManager.setResultListener(this);
		// Load results come back through onResult.
		hotWordManager.load(context);

		// content
		View hotWordView = inflateView(R.layout.hot_word_item);

		if (hotWordView != null) {
			hotWordCard = new HotWordCardView(context, hotWordView, searchUrl);
			hotWordCard.setLayoutStyle(1);
			hotWordCard.bind(LockerApplication.hotWordCard);

			if (LockerApplication.hotWordCard != null) {
				// Only a card already cached on the application gives an initial word; otherwise
				// the field is not filled here.
				hotWord = pickRandomHotWord(LockerApplication.hotWordCard.getItems());
				searchEdit.setText(hotWord.getTitle());
			}

			// Index 0 replaces any first child that is already there.
			setContentChild(hotWordView, 0);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A shrinking height is read as the soft keyboard opening, and growth or an unchanged
		// height as closed. For example, 1920 to 1100 sets true, and 1100 back to 1920 sets false.
		if (h < oldh) {
			keyboardShown = true;
		} else {
			keyboardShown = false;
		}
	}

	/**
	 * true shows the search icon and hides the clear button; false does the reverse.
	 */
	public void showSearchIcon(boolean show) {
		this.searchVisible = show;
		if (show) {
			searchIcon.setVisibility(View.VISIBLE);
			clearIcon.setVisibility(View.GONE);
		} else {
			searchIcon.setVisibility(View.GONE);
			clearIcon.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (s != null) {
			// Trace: setTitle sets firstChange, so the title's own change takes the else branch,
			// clears the flag and keeps the icon. The next non-empty text switches to the clear
			// button, and empty text shows the icon again.
			if ((!TextUtils.isEmpty(s.toString()) && !firstChange)) {
				showSearchIcon(false);
			} else {
				firstChange = false;
				showSearchIcon(true);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// A hardware Enter comes on key down and again on key up: the key up is only consumed.
		if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
			return true;
		}
		// IME_NULL covers the hardware Enter key down; done and next also search with the current
		// text.
		if (actionId == EditorInfo.IME_NULL || 
				actionId == EditorInfo.IME_ACTION_DONE || 
				actionId == EditorInfo.IME_ACTION_NEXT) {
			final String url = NetworkUtils.buildSearchUrl(searchUrl, searchEdit.getText().toString());
			// The card gets both the built URL and the raw query; the report gets the query twice
			// and an empty third value.
			hotWordCard.launchSearch(url, searchEdit.getText().toString());
			hotWordCard.reportSearch(searchEdit.getText().toString(), searchEdit.getText().toString(), "");
			showSearchIcon(true);
			hideKeyboard();
			handled = true;
		}
		return handled;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_search_clear:
			// With the search icon showing, the button runs a search, but only once a hot word
			// exists. With the clear button showing, it empties the field, and that text change
			// also shows the icon.
			if (searchVisible) {
				if (hotWord != null) {
					final String url = NetworkUtils.buildSearchUrl(searchUrl, searchEdit.getText().toString());
					hotWordCard.launchSearch(url, searchEdit.getText().toString());
					hotWordCard.reportSearch(searchEdit.getText().toString(), searchEdit.getText().toString(), "");
				}
			} else {
				searchEdit.setText("");
				showSearchIcon(true);
			}
			break;
		}
	}

	public void setTitle(String title) {
		// Resetting the flag makes the new title show the search icon rather than the clear
		// button.
		firstChange = true;
		searchEdit.setText(title);
	}

	public void setNotification(boolean isNotification) {
		notification = isNotification;
	}

	private void setContentChild(View view, int index) {
		// Replaces whatever sits at index; a null view only removes it.
		if (contentContainer.getChildAt(index) != null) {
			contentContainer.removeViewAt(index);
		}

		if (view != null) {
			contentContainer.addView(view, index);
		}
	}

	private View inflateView(int resId) {
		// With no parent, the XML root's layout params are not applied until the view is added
		// with addView.
		return inflater.inflate(resId, null);
	}

	@Override
	public void onResult(int status) {
		// Only status 200 rebinds the card and draws a new word. The field text is not touched
		// here.
		if (status == 200) {
			hotWordCard.bind(LockerApplication.hotWordCard);

			hotWord = pickRandomHotWord(LockerApplication.hotWordCard.getItems());
		}
	}

	/**
	 * The array must be non-empty, since nextInt rejects a bound of zero. The drawn number is
	 * looked up as a key, not a position, and get returns null for a key that is absent.
	 */
	private HotWord pickRandomHotWord(SparseArray<HotWord> hotWords) {
		Random r = new Random();
		return hotWords.get(r.nextInt(hotWords.size()));
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	/**
	 * An empty hook that runs first in initViews, before any other lookup; subclasses size the
	 * status bar spacer here.
	 */
	protected void setupStatusBar() {

	}
}
