/*
 * Shows a blog's statistics for one month in four tabs: a daily line chart of unique visitors or
 * page views drawn in a WebView, lists of top pages and referring sources, and a pie chart of
 * social referrers. A month change, a tab change between the chart and the three top-list tabs, or
 * a change of blog starts a web-service request through mWebServicesManager. The observer built in
 * setObserver serves both request kinds. On success it fills mStatsHits/mStatsUniques or mTops and
 * redraws only the visible tab. mDataType records which data set was last requested, so moving
 * among the three top-list tabs redraws from the cached mTops without a new request. Tapping a
 * page or source stores its url in mSelectedUrl and opens a dialog whose two choices call back
 * here to open or copy that link.
 */
package com.lanranor.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanranor.android.R;
import com.lanranor.android.model.LoginManager;
import com.lanranor.android.model.objects.Blog;
import com.lanranor.android.model.objects.Stat;
import com.lanranor.android.model.objects.Tops;
import com.lanranor.android.widget.MonthYearPicker;
import com.lanranor.android.widget.MonthYearPickerDialog;
import com.teldatro.piechart.adapter.PieChartAdapter;
import com.teldatro.piechart.extra.FrictionDynamics;
import com.teldatro.piechart.views.PieChartView;
import com.teldatro.piechart.views.PieSliceDrawable;

import fr.obdelor.webservices.observers.SimpleWebServiceObserver;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.json.simple.JSONArray;

/**
 * Serves as its own listener for the month row, the tabs, the metric radio buttons and the month
 * picker, so every user action funnels into setCurrentDate, onTabChanged or onCheckedChanged.
 */
public class StatsFragment extends AbstractFragment implements View.OnClickListener, TabHost.OnTabChangeListener, RadioGroup.OnCheckedChangeListener, MonthYearPickerDialog.OnDateSetListener{

	
	private TabHost mTabHost;
	
	/**
	 * Set in initData and used inside anonymous listeners and the observer, where a bare this
	 * would name the inner object rather than the fragment.
	 */
	private StatsFragment mThis;
	private Dialog mDialogMonthPicker;
	private RadioButton mMonthTextView;
	
	/**
	 * Chooses which daily series the chart plots; switching it redraws from cached maps without a
	 * request.
	 */
	public enum MetricsType {UNIQUES, VIEWS};
	/**
	 * Records which request kind was last started, so tab changes know whether a new request is
	 * needed.
	 */
	public enum DataType {METRICS, TOPS};
	
	private View mMetricsView;
	private View mPagesView;
	private View mSourcesView;
	private View mSocialView;
	
	private TextView mPagesNoDataText;
	private TextView mSourcesNoDataText;
	private TextView mSocialNoDataText;
	
	private ListView mListPages;
	private ListView mListSources;
	private PieChartView mSocialPieChart;
	
	private WebView mWebView;
	private MetricsType mMetricsType;
	private DataType mDataType;
	
	private TextView mMetricsLabel;
	private ProgressBar mProgress;
	private Blog mCurrentBlog;
	
	private static String TAB_METRICS = "metrics";
	private static String TAB_PAGES = "pages";
	private static String TAB_SOURCES = "sources";
	private static String TAB_SOCIAL = "social";
	
	
	/**
	 * Seven %s slots are filled in order: four script bodies (jQuery, Raphael, Morris, Flot), the
	 * flot data array, the Morris config object and the chart div height in pixels. On load, a
	 * browser without SVG createSVGRect plots with flot, and only if there is data; otherwise
	 * Morris draws the line. Any literal percent sign added to this template must be written as %%
	 * or String.format will fail.
	 */
	private static String HTML_METRICS = "<html><head>"
	    + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
	    + "<style type=\"text/css\">.morris-hover{position:absolute;z-index:1000;}.morris-hover.morris-default-style{border-radius:10px;padding:6px;color:#666;background:rgba(255, 255, 255, 0.8);border:solid 2px rgba(230, 230, 230, 0.8);font-family:sans-serif;font-size:12px;text-align:center;}.morris-hover.morris-default-style .morris-hover-row-label{font-weight:bold;margin:0.25em 0;} .morris-hover.morris-default-style .morris-hover-point{white-space:nowrap;margin:0.1em 0;}</style>"
	    
	    + "<script>%s</script>"
	    + "<script>%s</script>"
	    + "<script>%s</script>"
	    + "<script>%s</script>"
	    
	    + "<script>window.onload = function () {"
	    + "if (document.createElementNS == undefined || document.createElementNS('http://www.w3.org/2000/svg', 'svg').createSVGRect == undefined) {"
	    + "var data = [%s];"
	    + "if (data.length > 0) $.plot($(\"#metricslinechart\"), data, {yaxis: { min: 0 },xaxis: { tickDecimals: 0 }});"
	    + "} else {"
	    + "new Morris.Line(%s);"
	    + "}"
	    + "}</script>"
	    
	    + "</head><body><div id=\"metricslinechart\" style=\"height: %spx;\"></div></body></html>";
	
	/**
	 * Returning true for move events consumes them, so the chart page cannot be dragged or
	 * scrolled; every other action returns false and still reaches the WebView.
	 */
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
		    if (event.getAction() == MotionEvent.ACTION_MOVE) {
		      return true;
		    }
			return false;
		}
    };
    
    /**
     * Sends the chart page's JavaScript console output to logcat, the only place script errors
     * show up.
     */
    private WebChromeClient mWebChromeClient = new WebChromeClient(){
		
		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		  Log.d("MyApplication", message + " -- From line "+ lineNumber + " of "+ sourceID);
		}
	};
	
	/**
	 * Keyed by day; the TreeMap keeps ascending date order, which reloadViewMetrics relies on to
	 * emit chart points chronologically, and a repeated date in a reply overwrites the earlier
	 * value.
	 */
	private TreeMap<Date,Integer> mStatsHits;
	private TreeMap<Date,Integer> mStatsUniques;
	
	/**
	 * Sums over every day of the last stats reply, shown in mMetricsLabel above the chart.
	 */
	private int mTotalHits;
	private int mTotalUniques;
	
	/**
	 * Always the first day of the selected month at midnight; its time is the month sent with both
	 * requests.
	 */
	private Calendar mCurrentDate;
	/**
	 * Saved in onSaveInstanceState so a link dialog restored with this screen still has a url to
	 * act on.
	 */
	private String mSelectedUrl;
	private Tops mTops;
	/**
	 * Tag of the visible tab; the observer and reloadOneViewTops use it to redraw only what is on
	 * screen.
	 */
	private String currentTabId;
	
	/**
	 * Script texts read once from assets and inlined into every chart page, so the page needs no
	 * network access for them.
	 */
	private String mJQuery;
	private String mRaphaelMinJs;
	private String mMorrisMinJs;
	private String mJQueryFlotMinJs;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View root = inflater.inflate(R.layout.stats_fragment, null);
		
		// Init month picker
		mCurrentDate = Calendar.getInstance();
		// Day one matters because setCurrentDate later changes only year and month: with the day
		// left at 31, choosing February would let the lenient Calendar resolve to early March.
		mCurrentDate.set(Calendar.DAY_OF_MONTH,  mCurrentDate.getActualMinimum(Calendar.DAY_OF_MONTH));
		mCurrentDate.set(Calendar.HOUR_OF_DAY, 0);
		mCurrentDate.set(Calendar.MINUTE, 0);
		mCurrentDate.set(Calendar.SECOND, 0);
		mCurrentDate.set(Calendar.MILLISECOND, 0);
		
		// initData builds a fresh picker dialog again on every reset.
		mDialogMonthPicker = new MonthYearPickerDialog(getActivity(), this);
		mDialogMonthPicker.setTitle(R.string.stats_month_label);
		
		mMonthTextView = (RadioButton) root.findViewById(R.id.month_text);
		mMonthTextView.setOnClickListener(this);
		
		mMetricsLabel = (TextView) root.findViewById(R.id.metrics_label);
		
		mMetricsView = root.findViewById(R.id.metrics);
		mPagesView = root.findViewById(R.id.pages);
		mSourcesView = root.findViewById(R.id.sources);
		mSocialView = root.findViewById(R.id.social);
		
		mPagesNoDataText = (TextView) root.findViewById(R.id.pages_no_data);
		mPagesNoDataText.setVisibility(View.INVISIBLE);
		mSourcesNoDataText = (TextView) root.findViewById(R.id.sources_no_data);
		mSourcesNoDataText.setVisibility(View.INVISIBLE);
		mSocialNoDataText = (TextView) root.findViewById(R.id.social_no_data);
		mSocialNoDataText.setVisibility(View.INVISIBLE);
		
		mProgress = (ProgressBar) root.findViewById(R.id.stats_progress);
		mProgress.setVisibility(View.INVISIBLE);
		
		mTabHost = (TabHost)root.findViewById(android.R.id.tabhost);
		mTabHost.setup();
		TabHost.TabSpec spec;
		
		// Tab tags here are the strings onTabChanged and the observer compare against; each tab
		// shows an existing child view by id.
		spec = mTabHost.newTabSpec(TAB_METRICS).setIndicator(getResources().getString(R.string.stats_metrics)).setContent(mMetricsView.getId());
		mTabHost.addTab(spec);
		spec = mTabHost.newTabSpec(TAB_PAGES).setIndicator(getResources().getString(R.string.stats_pages)).setContent(mPagesView.getId());
		mTabHost.addTab(spec);
		spec = mTabHost.newTabSpec(TAB_SOURCES).setIndicator(getResources().getString(R.string.stats_sources)).setContent(mSourcesView.getId());
		mTabHost.addTab(spec);
		spec = mTabHost.newTabSpec(TAB_SOCIAL).setIndicator(getResources().getString(R.string.stats_social)).setContent(mSocialView.getId());
		mTabHost.addTab(spec);
		
		mTabHost.setOnTabChangedListener(this);

		
		mWebView = (WebView) mMetricsView.findViewById(R.id.metrics_web_view);
		// JavaScript must be on for the inlined chart libraries to run at all.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setBackgroundColor(Color.parseColor("#f4f5f7")); // Set Webview background color
		mWebView.setOnTouchListener(mTouchListener);
		mWebView.setWebChromeClient(mWebChromeClient);
		
        RadioGroup radioGroup = (RadioGroup) root.findViewById(R.id.metrics_radio_group);
        radioGroup.setOnCheckedChangeListener(this);
			
		// Pages
		mListPages = (ListView) mPagesView.findViewById(R.id.list_pages);
		
		// Sources
		mListSources = (ListView) mSourcesView.findViewById(R.id.list_sources);
		
		// Social
		mSocialPieChart = (PieChartView) mSocialView.findViewById(R.id.stats_social_pie_chart);
		
		// Must run before initData, since a reply can reach reloadViewMetrics, which inlines these
		// texts into the page.
		mJQuery = getStringFromFile("jquery.min.js");
		mRaphaelMinJs = getStringFromFile("raphael-min.js");
		mMorrisMinJs = getStringFromFile("morris-0.4.1.min.js");
		mJQueryFlotMinJs = getStringFromFile("jquery.flot.min.js");
		
		// The link a dialog restored with this screen acts on.
		if (savedInstanceState != null) {
			mSelectedUrl = savedInstanceState.getString("selected_url");
		}
		
		// Needs mTabHost, mMonthTextView, mCurrentDate and mWebServicesManager ready, since it
		// switches tabs, writes the month label and starts a request.
		initData();
		
		return root;
	}
	
	/**
	 * Resets cached data to the metrics tab showing unique visitors, then loads the current month.
	 * Runs on creation, and on resume or a "refresh" broadcast after the current blog changed.
	 */
	public void initData(){
		mStatsHits = new TreeMap<Date,Integer>();
		mStatsUniques = new TreeMap<Date,Integer>();
		mTops = new Tops();
		mTotalHits = 0;
		mTotalUniques = 0;
		// mDataType is reset before the tab switch so that the onTabChanged call fired by
		// switching to the metrics tab sees METRICS and starts no request of its own;
		// setCurrentDate below makes the only one.
		mDataType = DataType.METRICS;
		mMetricsType = MetricsType.UNIQUES;
		currentTabId = TAB_METRICS;
		mTabHost.setCurrentTabByTag(TAB_METRICS);
		
		mThis = this;
		// Remembered so onResume and the refresh receiver can tell whether the manager's current
		// blog has since changed.
		mCurrentBlog = mWebServicesManager.getCurrentBlog();
		mDialogMonthPicker = new MonthYearPickerDialog(getActivity(), this);
		mDialogMonthPicker.setTitle(R.string.stats_month_label);
		Calendar calendar = Calendar.getInstance();
		// Fetches metrics for the present month, since mDataType was just set to METRICS.
		setCurrentDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));	
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Registered in onStart and removed in onStop, so "refresh" broadcasts are only handled
		// while the fragment is started.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, new IntentFilter("refresh"));
	}
	
	@Override
	public void onStop() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
		super.onStop();
	}
	
	
	private BroadcastReceiver mBroadcastReceiver =  new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A blog changed while stopped is already reloaded by onResume, which runs first; a
			// second request at once would refill the results the first one's reply is reading.
			if ("refresh".equals(action) && !mCurrentBlog.equals(mWebServicesManager.getCurrentBlog())) {
				initData();
			}
		}
		
	};
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("selected_url", mSelectedUrl);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when another blog was selected while this screen was away; otherwise the
		// cached month stays shown.
		if(!mCurrentBlog.equals(mWebServicesManager.getCurrentBlog())){
			initData();
		}
	}
	
	
	/**
	 * Reads a whole asset as UTF-8 text. Read errors are printed and the result then stays null;
	 * closeQuietly ignores close errors.
	 */
	private String getStringFromFile(String filename) {
		InputStream fis = null;
		try {
			fis = getActivity().getAssets().open(filename);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		String content = null;
		try {
			content = IOUtils.toString(fis, "UTF-8");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		IOUtils.closeQuietly(fis);
		
		return content;
	}
	
	public void startLoading(){
		mProgress.setVisibility(View.VISIBLE);
    	// A zero-length AlphaAnimation with fillAfter holds the tab host at 30% opacity until
    	// stopLoading applies a matching full-opacity one; it only dims the view and does not
    	// block touches.
    	AlphaAnimation animation = new AlphaAnimation(0.3f, 0.3f);
    	animation.setDuration(0);
    	animation.setFillAfter(true);
    	mTabHost.startAnimation(animation);
    	
    }
    
    public void stopLoading(){
    	mProgress.setVisibility(View.INVISIBLE);
    	AlphaAnimation animation = new AlphaAnimation(1f, 1f);
    	animation.setDuration(0);
    	animation.setFillAfter(true);
    	mTabHost.startAnimation(animation);
    }
    
	/** Show view */
	public void showMonthPicker(){
		mDialogMonthPicker.show();

	}
	/** Hide view */
	public void hideMonthPicker(){
		mDialogMonthPicker.dismiss();
	}
	

	@Override
	public void onDateSet(MonthYearPicker view, int year, int monthOfYear) {
		hideMonthPicker();
		setCurrentDate(year, monthOfYear);
	}
	
	/**
	 * monthOfYear is 0-based as in Calendar (0 is January). Changing the month refetches
	 * whichever data set mDataType selects.
	 */
	public void setCurrentDate(int year, int monthOfYear){
		mCurrentDate.set(Calendar.YEAR, year);
		mCurrentDate.set(Calendar.MONTH, monthOfYear);
		if(mDataType == DataType.METRICS){
			refreshStats();
		}
		else if(mDataType == DataType.TOPS){
			refreshTops();
		}
			
		// Four or more M letters give the full month name, followed by the four-digit year.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMMMMMMMMMM yyyy",  Locale.getDefault());
		
		mMonthTextView.setText(String.format("%s      %s", getResources().getString(R.string.stats_month_label), dateFormat.format(mCurrentDate.getTime())));
	}
	
	public void refreshStats(){
		startLoading();
		// The blog is read from the manager at request time; the reply comes back to the observer
		// as command 22.
		mWebServicesManager.retrieveStats(mWebServicesManager.getCurrentBlog(),mCurrentDate.getTime());
	}
	
	public void refreshTops(){
		startLoading();
		// The reply comes back to the observer as command 23.
		mWebServicesManager.retrieveTops(mWebServicesManager.getCurrentBlog(),mCurrentDate.getTime());
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
				
		// Both ids open the same picker, so the whole month row acts as one button.
		case R.id.month_choice_layout:
		case R.id.month_text:
			showMonthPicker();
			break;
			
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		// Pauses the pie chart when leaving the social tab; reloadViewSocial calls its onResume
		// again.
		if(currentTabId.equals(TAB_SOCIAL) && !tabId.equals(TAB_SOCIAL) && mSocialPieChart != null){
			mSocialPieChart.onPause();
		}
		
		
		currentTabId = tabId;
		// Only crossing between the chart and the top-list group starts a request. Example:
		// metrics to pages fetches tops, pages to sources redraws from cached mTops, then sources
		// to metrics fetches stats again.
		if(tabId.equals(TAB_METRICS)){
			if(mDataType == DataType.TOPS){
				mDataType = DataType.METRICS;
				refreshStats();
			}
		}
		else if(tabId.equals(TAB_PAGES) ||tabId.equals(TAB_SOURCES) || tabId.equals(TAB_SOCIAL) ){
			if(mDataType == DataType.METRICS){
				mDataType = DataType.TOPS;
				refreshTops();
			}
			else
			{
				reloadOneViewTops();
			}
		}
	}

	@Override
	protected void setObserver() {
		// One observer is registered for both request kinds in addObserver and tells them apart by
		// command number: 22 for stats, 23 for tops.
		mObserver = new SimpleWebServiceObserver(){
			@Override
			public void onSuccess(int command) {			
				switch (command) {
					
				case 22: // retrieve stats
					ArrayList<Stat> stats = mWebServicesManager.mRetrieveStatsParser.getObjects();
					// Totals and maps are rebuilt from zero so a new month's reply never adds to
					// the previous month's counts.
					mTotalUniques = 0;
					mTotalHits = 0;
					mStatsHits = new TreeMap<Date,Integer>();
					mStatsUniques = new TreeMap<Date,Integer>(); 
					for(Stat stat : stats){
						mStatsHits.put(stat.mDate, stat.mHits);
						mStatsUniques.put(stat.mDate, stat.mUniques);
						mTotalUniques+=stat.mUniques;
						mTotalHits+=stat.mHits;
					}
					// If another tab is showing, the maps are only stored here.
					if(currentTabId.equals(TAB_METRICS)){
						mThis.reloadViewMetrics();
					}
					break;
				case 23: // retrieve tops
					mTops = new Tops();
					// Stamped with the month selected when the reply arrives.
					mTops.mMonth = mCurrentDate.getTime();
					JSONObject result = mWebServicesManager.mRetrieveTopsParser.getObject();
					// A null result or a reply without a "response" object leaves mTops empty, so
					// the visible list shows its no-data text.
					if(result!= null){
						JSONObject response = result.optJSONObject("response");
						if(response!= null){
							mTops.parse(response);
						}
					}
					mThis.reloadOneViewTops();
					break;
				}
				// Runs for every command reaching onSuccess, clearing the dimming set by
				// startLoading.
				stopLoading();
			}
			
			@Override
			public void onError(int command, int errorCode, int status) {
				// On 401 or 403 every account is logged out through LoginManager; any other status
				// logs the failed command and ends the loading state.
				if (status == 401 || status == 403) {
					LoginManager.logoutAll(getActivity());
		        }
				else{
					switch (command) {
					
					case 22:
						Log.d("DEBUG Stats", "error retrieving STATS");
						break;
					case 23:
						Log.d("DEBUG Stats", "error retrieving TOPS");
						break;
					}
					stopLoading();
				}
			}
		};
	}
	
	/**
	 * Redraws just the visible top-list tab; on the metrics tab it does nothing.
	 */
	protected void reloadOneViewTops(){
		if(currentTabId.equals(TAB_PAGES)){
			reloadViewPages();
		}
		else if(currentTabId.equals(TAB_SOURCES)){
			reloadViewSources();
		}
		else if(currentTabId.equals(TAB_SOCIAL)){
			reloadViewSocial();
		}
	}
	/**
	 * Each slice is one social source's share of all social hits. Example: hits 30 and 10 give a
	 * total of 40 and slices 0.75 and 0.25; selecting the first shows "30 VU" and "75%". With no
	 * social entries there are no slices and the no-data text is shown.
	 */
	protected void reloadViewSocial(){
		final List<Float> slices = new ArrayList<Float>();
		
		int total = 0;
		for(Tops.Top top : mTops.mSocial){
			total+=top.hits;
		}
		for(Tops.Top top : mTops.mSocial){
			slices.add(((float)top.hits)/total);
		}
		
		if(slices.size() <= 0) {
			mSocialNoDataText.setVisibility(View.VISIBLE);
		} else {
			mSocialNoDataText.setVisibility(View.INVISIBLE);
		}
		
		PieChartAdapter adapter = new PieChartAdapter(getActivity(), slices);
		
		 // Replaced on every reload; it captures this reload's slices list, whose indexes line up
		 // with mTops.mSocial, and index errors from an out-of-range selection are caught and
		 // printed.
		 mSocialPieChart.setOnPieChartChangeListener(new PieChartView.OnPieChartChangeListener() {
			@Override
			public void onSelectionChanged(int slice) {
				if (mSocialPieChart != null) {
					try {
						
						final float percent = slices.get(slice);
						final int hits = mTops.mSocial.get(slice).hits;
						final String name = mTops.mSocial.get(slice).url;
						
						mSocialPieChart.getInfoDrawable().setTitle(name);

						PieSliceDrawable pieSlice;
							 pieSlice = mSocialPieChart.getSlice(slice);
						if (pieSlice != null) {
							mSocialPieChart.getInfoDrawable().setAmountColor(pieSlice.getSliceColor());
						}
						mSocialPieChart.getInfoDrawable().setAmount(String.format("%d VU", hits));
						mSocialPieChart.getInfoDrawable().setSubTitle(String.format("%d%%", (int) (percent*100)));
						
					} catch (IndexOutOfBoundsException e) {
						e.printStackTrace();
					}
				}
			}
		});
        
		
		// Sets spin dynamics and snap anchor before attaching the adapter; the final onResume
		// pairs with the onPause in onTabChanged.
		mSocialPieChart.setDynamics(new FrictionDynamics(0.95f));
        mSocialPieChart.setSnapToAnchor(PieChartView.PieChartAnchor.BOTTOM);
        mSocialPieChart.setAdapter(adapter);
        mSocialPieChart.onResume();
	}
	
	protected void reloadViewSources(){
		// Rows come from getMapReferers with "title" and "description" keys, bound to the item's
		// two text views.
		SimpleAdapter sourcesAdapter = new SimpleAdapter(getActivity().getBaseContext(), mTops.getMapReferers(),
				R.layout.stats_list_item, new String[] { "title", "description"}, 
				new int[] { R.id.stats_list_item_title, R.id.stats_list_item_description });
		mListSources.setAdapter(sourcesAdapter);
		
		// Counted after setAdapter, so the no-data text reflects the new rows.
		if(mListSources.getCount() <= 0){
        	mSourcesNoDataText.setVisibility(View.VISIBLE);
		}
		else{
			mSourcesNoDataText.setVisibility(View.INVISIBLE);
		}
        
		mListSources.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Indexes mTops.mReferers by row position, so getMapReferers must keep that list's
				// order and length.
				mSelectedUrl = mTops.mReferers.get(position).url;
				// newInstance makes this fragment the dialog's target, which is how the dialog's
				// choices reach mSelectedUrl.
				ContextMenuDialogFragment dialog = ContextMenuDialogFragment.newInstance(mThis);
				dialog.show(getActivity().getFragmentManager(), "context_menu_dialog");
				
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	protected void reloadViewMetrics(){

		org.json.simple.JSONObject data = new org.json.simple.JSONObject();
		SimpleDateFormat df;
		String dataKey = null;
		
		Iterator<Map.Entry<Date, Integer>> it = null;
		
		// Devices below API 11 get the flot chart instead of the SVG-based Morris chart
		boolean isOld = false;
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) isOld = true;
		
		if (!isOld) {
		
			// Format date
			df = new SimpleDateFormat("yyyy-MM-dd");
			
			data.put("element", "metricslinechart");
			data.put("xkey", "day");
			JSONArray ykeys = new JSONArray();
			ykeys.add("value");
			data.put("ykeys", ykeys);
			
		} else {
			
			df = new SimpleDateFormat("dd");
		
		}
		
		// Data
		if (mMetricsType == MetricsType.UNIQUES){
			if (!isOld) {
				JSONArray uniquesLabel = new JSONArray();
				uniquesLabel.add(getActivity().getResources().getString(R.string.stats_unique_visits));
				data.put("labels", uniquesLabel);
			} else {
				dataKey = getResources().getString(R.string.stats_unique_visits);
				// A different color number per metric keeps the two flot series visually apart.
				data.put("color", 1);
			}
			it = mStatsUniques.entrySet().iterator();
			// Uniques use a plural resource for the count; views use a plain "count label" format.
			mMetricsLabel.setText(getResources().getQuantityString(R.plurals.stats_unique_visits, mTotalUniques, mTotalUniques));
    	}
    	else if (mMetricsType == MetricsType.VIEWS){
    		if (!isOld) {
    			JSONArray viewsLabel = new JSONArray();
    			viewsLabel.add(getActivity().getResources().getString(R.string.stats_page_views));
    			data.put("labels", viewsLabel);
    		} else {
    			dataKey = getResources().getString(R.string.stats_page_views);
    			data.put("color", 2);
    		}
    		it = mStatsHits.entrySet().iterator();
    		mMetricsLabel.setText(String.format("%d %s", mTotalHits, getResources().getString(R.string.stats_page_views)));
    	}
		
    	JSONArray dataArray = new JSONArray();
    	
    	while (it.hasNext()) {
    		Map.Entry<Date, Integer> entry = it.next();
    		if (!isOld) {
    			org.json.simple.JSONObject d = new org.json.simple.JSONObject();
    			d.put("day", df.format(entry.getKey()));
    			// Morris receives the value as a string; the flot branch below passes integers.
    			d.put("value", String.valueOf(entry.getValue()));
    			dataArray.add(d);
    		} else {
    			JSONArray d = new JSONArray();
    			// The "dd" text becomes the x value, so "05" turns into 5.
    			d.add(Integer.valueOf(df.format(entry.getKey())));
    			d.add(entry.getValue());
    			dataArray.add(d);
    		}
    	}
    	
    	if (!isOld) {
    		data.put("data", dataArray);
    		data.put("xLabels", "day");
    	} else {
    		data.put("label", dataKey);
    		data.put("data", dataArray);
    	}
    	
    	String strHeight = String.valueOf(mWebView.getHeight() / 2.1);
    	// The same JSON fills both data slots; the page decides at load which one runs. The chart
    	// height passed is a fixed 200 pixels.
    	String htmlContent = String.format(HTML_METRICS, mJQuery, mRaphaelMinJs, mMorrisMinJs, mJQueryFlotMinJs, data.toJSONString(), data.toJSONString(), "200");
		// The page, with every script inlined, is handed to the WebView as a string, so nothing
		// else is fetched to draw the chart.
		mWebView.loadDataWithBaseURL("fake://not/needed", htmlContent, "text/html", "UTF-8", "");
    	
    }
	protected void reloadViewPages(){
        SimpleAdapter pagesAdapter = new SimpleAdapter(getActivity().getBaseContext(), mTops.getMapPages(),
        		R.layout.stats_list_item, new String[] { "title", "description"}, 
				new int[] { R.id.stats_list_item_title, R.id.stats_list_item_description });
        mListPages.setAdapter(pagesAdapter);
        
        if(mListPages.getCount() <= 0){
        	mPagesNoDataText.setVisibility(View.VISIBLE);
		}
		else{
			mPagesNoDataText.setVisibility(View.INVISIBLE);
		}
		
        mListPages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				mSelectedUrl = mTops.mPages.get(position).url;
				ContextMenuDialogFragment dialog = ContextMenuDialogFragment.newInstance(mThis);
				dialog.show(getActivity().getFragmentManager(), "context_menu_dialog");
			}
		});
	}
	
	// Open the selected link in the browser
	public void openSelectedUrlInBrowser() {
		if (mSelectedUrl != null) {
			if(!mSelectedUrl.startsWith("http://") && !mSelectedUrl.startsWith("https://")){
				mSelectedUrl = "http://"+mSelectedUrl;
			}
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mSelectedUrl));
			startActivity(browserIntent);
		} else {
			Log.d("Stats link selected", "Wrong url: " + mSelectedUrl);
		}
	}
	
	public void copySelectedUrl() {
		// Below API 11 only the old text clipboard exists; newer devices store the link as
		// plain-text ClipData.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			@SuppressWarnings("deprecation")
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(mSelectedUrl);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Copied Text", mSelectedUrl);
			clipboard.setPrimaryClip(clip);
		}
	}
		
	/**
	 * Reaches its fragment through setTargetFragment rather than a field passed in, so the link
	 * looks up the fragment again each time the dialog is created.
	 */
	public static class ContextMenuDialogFragment extends DialogFragment {
		
		private StatsFragment mListener;

	    public static ContextMenuDialogFragment newInstance(StatsFragment listener) {
	        ContextMenuDialogFragment fragment = new ContextMenuDialogFragment();
	        fragment.setTargetFragment(listener, 0);
	        return fragment;
	    }
		
	    @Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	mListener = (StatsFragment) getTargetFragment();
	        return new AlertDialog.Builder(getActivity())
	        	.setTitle(R.string.section_link)
		    	.setItems(R.array.dialog_link_item_options, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			// Choice 0 opens and choice 1 copies, so the order of
		    			// dialog_link_item_options must match.
		    			if (mListener != null) {
		    				switch (which) {
							case 0:
								mListener.openSelectedUrlInBrowser();
								break;
							case 1:
								mListener.copySelectedUrl();
								break;
							}
		    			}
		    		}
		    	})
		    	.create();
		}
	}
	
	@Override
	protected void addObserver(){
		super.addObserver();
		mWebServicesManager.addRetrieveStatsObserver(mObserver);
		mWebServicesManager.addRetrieveTopsObserver(mObserver);
		
	}
	
	@Override
	protected void removeObserver(){
		super.removeObserver();
		mWebServicesManager.removeRetrieveStatsObserver(mObserver);
		mWebServicesManager.removeRetrieveTopsObserver(mObserver);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
			case R.id.metrics_uniques:
				mMetricsType = MetricsType.UNIQUES;
				break;
			case R.id.metrics_views:
				mMetricsType = MetricsType.VIEWS;
				break;
		}
		
		reloadViewMetrics();
	}
}
