/*
 * Shows the radio stations for the saved area, read from a JSON file named in the fragment
 * arguments, with switches to DAB, FM and HD sub-lists. onCreateView reads the area id and option
 * from the "city" preferences into static fields, builds the title and starts a LoadRadioTask. The
 * task reads and filters the file off the main thread and, in onPostExecute, fills the ListView
 * through RadioAdapter. The static fields, above all band, are state shared by the fragment, the
 * task, its click listeners and the adapter, so each load and each row bind uses whatever band was
 * set just before it. The band buttons, the back button and onUpdate each change band and then
 * start a new task.
 */
package dalrodor.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import dalrodor.player.state.PlayerState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioListFragment2 extends Fragment implements Callback {

	/**
	 * These static values outlive any one instance and are read by LoadRadioTask and RadioAdapter
	 * without a reference to the fragment; onCreateView rewrites all of them except hasHd.
	 */
	private static String option;
	/**
	 * Path of the main station list; the back button, onUpdate and the HD button reload this same
	 * file.
	 */
	private static String filePath;
	/**
	 * Empty for the main list, or "DAB", "FM" or "HD"; it decides which file is loaded, how filter
	 * keeps stations, whether sorting runs and how rows show their text.
	 */
	private static String band;
	/**
	 * The full saved area id; filter compares it, not areaId, with each station's areaKey field.
	 */
	private static String stationId;
	/**
	 * The first dash part of stationId for the prov and city options, otherwise the whole id; it
	 * is passed to playStation and addFavorite and used for row location text.
	 */
	private static String areaId;
	/**
	 * Set to "230-" plus the second id part only when areaId is "230" and the id has one,
	 * otherwise empty; RadioAdapter then takes the province name from it.
	 */
	private static String dabAreaId;
	/**
	 * Name of the station field that filter matches against stationId; empty means no area filter
	 * at all.
	 */
	private static String areaKey;
	private static String title;
	/**
	 * Reset in onPreExecute and set by filter when any station has an HD type; onPostExecute reads
	 * it to show the HD button.
	 */
	private static boolean hasHd;
	private Activity mActivity;

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so onUpdate can finish the activity even when called later.
		mActivity = getActivity();
	}

	@Override
	public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
		// Any exception while reading preferences or arguments is swallowed, and the layout is
		// still inflated, so the list stays empty with no task started.
		try {
			Activity activity = getActivity();
			Bundle bundle = getArguments();

			if (bundle != null && activity != null) {
				// tv_title is looked up in the activity layout, because the fragment's own view
				// does not exist until this method returns.
				TextView tvTitle = activity.findViewById(R.id.tv_title);

				SharedPreferences prefCity = activity.getSharedPreferences("city", Context.MODE_PRIVATE);
				// The saved id falls back to PlayerState.countryCode; the split below expects a
				// dash-separated id.
				stationId = prefCity.getString("id", PlayerState.countryCode);
				// option: "prov", "city" or the default "loc"
				option = prefCity.getString("option", "loc");

				// Defaults for the "loc" option: the whole id is the area, the title is its
				// location name and no area filter is used.
				areaId = stationId;
				title = new LocationLookup().getLocationName(stationId);
				band = "";
				dabAreaId = "";
				areaKey = "";
				// For example "230-5" splits into "230" and "5"; an id without a dash gives a
				// single element, so areas[1] is read only after the length check below.
				String[] areas = stationId.split("-");

				switch (option) {
					case "prov":
						areaId = areas[0];
						title = new ProvinceNameLookup().getProvinceName(stationId);
						// With the prov option and areaId "230", areaKey stays empty, so filter
						// keeps stations from every province.
						if (!areaId.equals("230")) {
							areaKey = "prov_id";
						}
						break;
					case "city":
						areaId = areas[0];
						title = new CityNameLookup().getCityName(stationId);
						areaKey = "city_id";
						break;
				}

				// Only prov and city can reach here with areaId "230" plus a second part, since
				// for loc areaId is the whole dashed id; "230-5" gives dabAreaId "230-5".
				if (areaId.equals("230") && areas.length > 1) {
					dabAreaId = areaId + "-" + areas[1];
				}

				// The prefixed title is stored so onPostExecute can append the band, and
				// onPreExecute can restore it on the main list.
				title = getResources().getString(R.string.local) + " > " + title;
				tvTitle.setText(title);

				// The ListView Data Source
				//data source address
				filePath = bundle.getString("file", "");
				// Without a file argument no task runs and the list keeps its inflated, empty
				// state.
				if (!filePath.equals("")) {
					// execute runs onPreExecute at once on this thread, before this view is
					// returned, so for this first load getView() is still null there and only
					// hasHd is reset.
					new LoadRadioTask(activity, this).execute(new String[]{filePath});
				}
			}

		} catch (Exception ignore) {
		}
		return inflater.inflate(R.layout.list, container, false);
	}

	@Override
	public void onUpdate() {  //touch back button to execute
		// Exceptions are swallowed, so a press that fails does nothing.
		try {
			// On the main list the back press closes the activity with the down/top animation; in
			// a sub-list it clears band and reloads the main file instead.
			if (band.equals("")) {
				mActivity.finish();    // Finished the current interface
				mActivity.overridePendingTransition(R.anim.down_in, R.anim.top_out);
			} else {
				band = "";
				new LoadRadioTask(getActivity(), this).execute(new String[]{filePath});
			}
		} catch (Exception ignored) {
		}
	}

	// Asynchronous Task to Load Data
	static class LoadRadioTask extends AsyncTask<String, Integer, JSONArray> {

		/**
		 * Both references are weak so a running task does not keep a closed screen alive; each UI
		 * callback returns early when either is gone.
		 */
		private WeakReference<Activity> activityReference;
		private WeakReference<RadioListFragment2> fragment;

		// only retain a weak reference to the activity
		LoadRadioTask(Activity context, RadioListFragment2 frag) {
			activityReference = new WeakReference<>(context);
			fragment = new WeakReference<>(frag);
		}

		//jsonArray filter
		private JSONArray filter(JSONArray jsonArray) throws JSONException {
			JSONArray newArray;
			List<JSONObject> list = new ArrayList<>();
			int len = jsonArray.length();
			// Station types treated as HD: one of these in rad_type sets hasHd, and with band "HD"
			// only these are kept.
			String[] types = new String[]{"8", "10", "11", "12", "13", "14"};
			JSONObject jsonObj;
			String type;

			// A station is kept when areaKey is empty or its areaKey field equals the full
			// stationId, and band is not "HD" or its type is listed; with areaKey "city_id" and
			// stationId "12-3", a station with city_id "12-3" and type "1" is kept, but not under
			// HD.
			for (int i = 0; i < len; i++) {
				jsonObj = jsonArray.getJSONObject(i);
				type = jsonObj.optString("rad_type", "");
				if (Arrays.asList(types).contains(type)) {
					// hasHd is set before the area check, so an HD station outside the area also
					// turns on the HD button.
					hasHd = true;
				}

				if (!areaKey.equals("")) {
					if (jsonObj.optString(areaKey, "").equals(stationId)) {
						if (!band.equals("HD") || Arrays.asList(types).contains(type)) {
							list.add(jsonArray.getJSONObject(i));
						}
					}
				} else {
					if (!band.equals("HD") || Arrays.asList(types).contains(type)) {
						list.add(jsonArray.getJSONObject(i));
					}
				}
			}

			// The kept objects stay in their input order.
			newArray = new JSONArray(list);
			return newArray;
		}

		@Override
		protected JSONArray doInBackground(String... params) {
			// Stays null when the file is absent, unreadable or not a JSON array.
			JSONArray jsonArr = null;
			String file = "";

			try {
				file = params[0];
				File cache = new File(file);
				if (cache.exists()) {
					FileReader fileReader = new FileReader(file);
					BufferedReader bufReader = new BufferedReader(fileReader);

					StringBuilder sb = new StringBuilder();
					String line;
					// Lines are joined with no separator, which JSON parsing tolerates.
					while ((line = bufReader.readLine()) != null) {
						sb.append(line);
					}
					String json = sb.toString();
					fileReader.close();

					// A file whose text contains this exact status pair, spacing included, is
					// deleted and no array is returned.
					if (json.contains("\"status\" : \"NG\"")) {
						cache.delete();
					} else {
						jsonArr = new JSONArray(json);
					}

				}
			} catch (Exception ignore) {
			}

			try {
				// Paths containing "SF_" skip filter, so no area or band filtering happens and
				// hasHd stays false; when jsonArr is null, filter throws on length() and the catch
				// keeps the null.
				if (!file.contains("SF_")) {
					// filter by area and band
					jsonArr = filter(jsonArr);
				}
			} catch (Exception ignore) {
			}
			// A null result makes onPostExecute's length() call throw, so the error row is shown.
			return jsonArr;
		}

		@Override
		protected void onPostExecute(JSONArray jsonArr) {  //call back ui
			super.onPostExecute(jsonArr);

			// Nothing is drawn once the activity is finishing or the fragment has been collected.
			Activity activity = activityReference.get();
			if (activity == null || activity.isFinishing()) return;
			TextView tvTitle = activity.findViewById(R.id.tv_title);
			RadioListFragment2 mFragment = fragment.get();
			if (mFragment == null) return;
			// If the fragment view has been destroyed, nothing is updated, not even the progress
			// bar.
			View view = mFragment.getView();

			if (view != null) {
				LinearLayout llDAB = view.findViewById(R.id.ll_DAB);
				LinearLayout llFM = view.findViewById(R.id.ll_FM);
				LinearLayout llHD = view.findViewById(R.id.ll_HD);
				ListView lv = view.findViewById(R.id.lv);
				ProgressBar pb = view.findViewById(R.id.pb);
				ArrayList<HashMap<String, String>> list = new ArrayList<>();

				try {
					int len = jsonArr.length();
					String[] from;
					int[] to;

					// Whether there is data set to adapter source
					if (len == 0) {
						// An empty result shows a single "no data" row; the band buttons stay
						// hidden from onPreExecute.
						HashMap<String, String> map = new HashMap<>();
						map.put("name", activity.getResources().getString(R.string.no_data));
						list.add(map);
						from = new String[]{"name"};
						to = new int[]{R.id.tv_msg};
						ListAdapter adapter = new SimpleAdapter(activity, list, R.layout.item_msg, from, to);
						lv.setAdapter(adapter);
					} else {
						// All three buttons are hidden, then only those that apply are shown
						// again.
						llDAB.setVisibility(View.GONE);
						llFM.setVisibility(View.GONE);
						llHD.setVisibility(View.GONE);

						// Band buttons are offered only on the main list; a sub-list instead shows
						// its band in the title, for example "Local > Name(FM)".
						if (band.equals("")) {
							//has DAB and FM data
							if (option.equals("city")) {
								// DAB list available
								if (PlayerState.dabListFile != null && PlayerState.dabListFile.exists()) {
									// DAB and FM buttons appear only for the city option, and only
									// when their PlayerState file exists.
									llDAB.setVisibility(View.VISIBLE);

									llDAB.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											try {
												//change to dab
												band = "DAB";
												// band is set before execute so that onPreExecute
												// shows the back button and filter, which still runs
												// on this file, applies only the area rule.
												new LoadRadioTask(activity, mFragment).execute(PlayerState.dabListFile.toString());
											} catch (Exception ignore) {
											}
										}
									});
								}

								if (PlayerState.fmListFile != null && PlayerState.fmListFile.exists()) {
									llFM.setVisibility(View.VISIBLE);

									llFM.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											try {
												//change to FM
												band = "FM";
												new LoadRadioTask(activity, mFragment).execute(PlayerState.fmListFile.toString());
											} catch (Exception ignore) {
											}
										}
									});
								}
							}

							// hasHd reflects the stations seen by this load's filter.
							if (hasHd) {
								// HD stations present
								llHD.setVisibility(View.VISIBLE);

								llHD.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										try {
											// change to HD
											band = "HD";
											// HD reloads the main file; filter then keeps only HD
											// types.
											new LoadRadioTask(activity, mFragment).execute(filePath);
										} catch (Exception ignore) {
										}
									}
								});
							}

						} else {
							tvTitle.setText(title + "(" + band + ")");
						}

						JSONArray jsonArrayAfter = jsonArr;
						// FM and DAB lists keep the file order; the main and HD lists go through
						// RadioSorter.
						if (!(band.equals("FM") || band.equals("DAB"))) {
							//sorting
							RadioSorter sorter = new RadioSorter();
							jsonArrayAfter = sorter.sortRadios(jsonArr, false);
						}

						// add each station to the list
						for (int i = 0; i < len; i++) {
							JSONObject jsonObj = jsonArrayAfter.getJSONObject(i);
							String id = jsonObj.optString("rad_id");
							// getString throws when rad_name is absent, which replaces the whole
							// list with the error row.
							String name = jsonObj.getString("rad_name");
							String dabName = jsonObj.optString("dab_name", "");
							String frequency = jsonObj.optString("frequency", "");
							// isNull is true both for an absent key and for a JSON null, so the
							// English name is only considered when both fields hold values.
							if (!jsonObj.isNull("lan_code") && !jsonObj.isNull("rad_ename")) {
								// use the English name for other languages
								String langCode = jsonObj.optString("lan_code", "");
								String enName = jsonObj.optString("rad_ename", "");
								if (!langCode.equals(PlayerState.defaultLanguage) && !enName.equals("")) {
									name = enName;
								}
							}
							// On the DAB band a non-empty dab_name wins over both other names.
							if (band.equals("DAB") && !dabName.equals("")) {
								name = dabName;
							}
							String genreIdList = jsonObj.optString("gen_list", "");
							String locationId = jsonObj.optString("loc_id", "");
							String provinceId = jsonObj.optString("prov_id", "");
							String cityId = jsonObj.optString("city_id", "");
							// The full station JSON is carried as text so play and favorite
							// actions get every field.
							String data = jsonObj.toString();

							HashMap<String, String> map = new HashMap<>();
							map.put("id", id);
							map.put("name", name);
							map.put("freq", frequency);
							map.put("gen_list", genreIdList);
							map.put("loc_id", locationId);
							map.put("prov_id", provinceId);
							map.put("city_id", cityId);
							map.put("data", data);

							list.add(map);
						}

						// The ListView is passed along so logo callbacks can find a row's
						// ImageView by its tag.
						ListAdapter adapter = new RadioAdapter(activity, lv, list);
						lv.setAdapter(adapter);
					}
				} catch (Exception e) {
					// Any failure while building rows, including a null array, leaves one error
					// row shown with the action_item layout.
					HashMap<String, String> map = new HashMap<>();
					map.put("name", activity.getResources().getString(R.string.error_msg));
					list.add(map);
					String[] from = new String[]{"name"};
					int[] to = new int[]{R.id.tv_action};
					ListAdapter adapter = new SimpleAdapter(activity, list, R.layout.action_item, from, to);
					lv.setAdapter(adapter);
				} finally {
					// The progress bar is hidden whether the list, the no-data row or the error
					// row was set.
					pb.setVisibility(View.GONE);
				}
			}
		}

		@Override
		protected void onPreExecute() { //set visible or invisible
			// Reset even when the activity is gone, so a stale true never carries over into this
			// load.
			hasHd = false;
			Activity activity = activityReference.get();
			if (activity == null || activity.isFinishing()) return;
			ImageButton ibBack = activity.findViewById(R.id.ib_back);
			TextView tvTitle = activity.findViewById(R.id.tv_title);
			RadioListFragment2 mFragment = fragment.get();
			View view = mFragment.getView();

			if (view != null) {
				LinearLayout llDAB = view.findViewById(R.id.ll_DAB);
				LinearLayout llFM = view.findViewById(R.id.ll_FM);
				LinearLayout llHD = view.findViewById(R.id.ll_HD);
				ProgressBar pb = view.findViewById(R.id.pb);

				pb.setVisibility(View.VISIBLE);
				// The back button is hidden, then shown only in a sub-list, where it clears band
				// and reloads the main file.
				ibBack.setVisibility(View.GONE);
				llDAB.setVisibility(View.GONE);
				llFM.setVisibility(View.GONE);
				llHD.setVisibility(View.GONE);

				if (!band.equals("")) {
					ibBack.setVisibility(View.VISIBLE);
					ibBack.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								//back to radio station
								band = "";
								new LoadRadioTask(activity, mFragment).execute(filePath);
							} catch (Exception ignore) {
							}
						}
					});
				} else {
					ibBack.setVisibility(View.GONE);
					// The main list restores the title without a band suffix.
					tvTitle.setText(title);
				}
			}
		}
	}

	/**
	 * Builds each row from the station maps, reading the static band, option, areaId and dabAreaId
	 * at bind time, so rows bound after a band change use the new values.
	 */
	private static class RadioAdapter extends BaseAdapter {

		private Activity activity;
		private LayoutInflater inflater;
		private ListView listView;
		private ArrayList<HashMap<String, String>> arrayList;
		private ImageLoader imageLoader;

		private RadioAdapter(Activity a, ListView lv, ArrayList<HashMap<String, String>> list) {
			activity = a;
			inflater = LayoutInflater.from(a);
			listView = lv;
			arrayList = list;
			imageLoader = new ImageLoader();
		}

		@Override
		public int getCount() {
			return arrayList.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are reached by position into arrayList; no item object or stable id is offered.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			try {
				HashMap<String, String> map = arrayList.get(position);
				final String id = map.get("id");
				final String name = map.get("name");
				final String freq = map.get("freq");
				final String genreIdList = map.get("gen_list");
				final String locationId = map.get("loc_id");
				final String provinceId = map.get("prov_id");
				final String cityId = map.get("city_id");
				final String data = map.get("data");
				// The row count feeds the top-icon rule below.
				int len = arrayList.size();

				String genreName = "";
				String location = "";
				String province = "";
				String city = "";
				// The logo is named by station id, for example "123.png".
				String logoFile = id + ".png";

				// Genre ids are comma separated and their names are joined with " / ", for example
				// two ids give "A / B".
				if (genreIdList != null) {
					String[] array = genreIdList.split(",");
					for (String gid : array) {
						if (genreName.equals("")) {
							genreName = new GenreNameLookup().getGenreName(gid);
						} else {
							genreName += " / " + new GenreNameLookup().getGenreName(gid);
						}
					}
					genreName = genreName.trim();
				}

				// Values from this fragment's maps come from optString and so are never null; DAB
				// rows take the station's loc_id, while other rows use the area and, for area
				// "230", the province from dabAreaId.
				if (locationId != null && band.equals("DAB")) {
					location = new LocationLookup().getLocationName(locationId);
				} else if (areaId != null) {
					location = new LocationLookup().getLocationName(areaId);
					if (areaId.equals("230") && !dabAreaId.equals("")) {
						province = new ProvinceNameLookup().getProvinceName(dabAreaId);
					}
				}

				// The station's own prov_id is used only when dabAreaId gave no province.
				if (provinceId != null && province.equals("")) {
					province = new ProvinceNameLookup().getProvinceName(provinceId);
				}

				if (cityId != null) {
					city = new CityNameLookup().getCityName(cityId);
				}

				// prov puts the city before the area name; city puts the city for DAB, or the
				// province otherwise; loc replaces the area name with "city, province" or the
				// province alone, so city "B" and province "C" give "B, C".
				switch (option) {
					case "prov":
						if (!city.equals("")) {
							location = city + ", " + location;
						}
						break;
					case "city":
						if (band.equals("DAB")) {
							if (!city.equals("")) {
								location = city + ", " + location;
							}
						} else {
							if (!province.equals("")) {
								location = province + ", " + location;
							}
						}
						break;
					default:
						if (!city.equals("")) {
							location = city + ", " + province;
						} else {
							location = province;
						}
						break;
				}

				// A new row is inflated and gets its holder and text sizes; a reused row takes the
				// holder from its tag and keeps the sizes it was given.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.item_radio, parent, false);
					holder = new ViewHolder();
					holder.logo = convertView.findViewById(R.id.img_logo);
					holder.topIcon = convertView.findViewById(R.id.iv_top);
					holder.title = convertView.findViewById(R.id.mt_radio);
					holder.locationText = convertView.findViewById(R.id.tv_loc);
					holder.genreText = convertView.findViewById(R.id.tv_gen);
					holder.moreButton = convertView.findViewById(R.id.iv_more);

					// Text sizes are set once when a row view is made, chosen by the value of
					// PlayerState.fontScale; other values keep the layout sizes.
					switch (PlayerState.fontScale) {
						case "1.15":
							holder.title.setTextSize(14);
							holder.locationText.setTextSize(12);
							holder.genreText.setTextSize(12);
							break;
						case "1.19":
							holder.locationText.setTextSize(12);
							holder.genreText.setTextSize(12);
							break;
						case "1.5":
							holder.title.setTextSize(11);
							holder.locationText.setTextSize(10);
							holder.genreText.setTextSize(10);
							break;
						case "1.40":
						case "1.42":
							holder.title.setTextSize(12);
							holder.locationText.setTextSize(10);
							holder.genreText.setTextSize(10);
							break;
						case "1.35":
							holder.title.setTextSize(12);
							holder.locationText.setTextSize(11);
							holder.genreText.setTextSize(11);
							break;
						case "1.3":
							holder.title.setTextSize(13);
							holder.locationText.setTextSize(11);
							holder.genreText.setTextSize(11);
							break;
						case "1.2":
							holder.title.setTextSize(15);
							holder.locationText.setTextSize(12);
							holder.genreText.setTextSize(12);
							break;
					}

					// The top icon marks the first five rows when there are more than ten rows and
					// the band is not FM or DAB; with 12 rows, positions 0 to 4 get it.
					if (len > 10 && position < 5 && !(band.equals("FM") || band.equals("DAB"))) {
						holder.topIcon.setVisibility(View.VISIBLE);
					}

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
					holder.topIcon = convertView.findViewById(R.id.iv_top);
					// A reused view may come from a top row, so the icon is hidden before the rule
					// is applied again.
					holder.topIcon.setVisibility(View.GONE);

					if (len > 10 && position < 5 && !(band.equals("FM") || band.equals("DAB"))) {
						holder.topIcon.setVisibility(View.VISIBLE);
					}
				}

				holder.title.setText(name);
				// The location view is hidden first and shown only when it has text, so a reused
				// row never keeps an old location.
				holder.locationText.setVisibility(View.GONE);

				// FM shows the frequency
				if (band.equals("FM")) {
					if (freq != null) {
						holder.locationText.setText(freq);
						// The typeface is set on each bind because reused rows switch between bold
						// FM frequencies and normal location text.
						holder.locationText.setTypeface(null, Typeface.BOLD);
						holder.locationText.setVisibility(View.VISIBLE);
					}
				} else if (!location.equals("")) {
					holder.locationText.setText(location);
					holder.locationText.setTypeface(null, Typeface.NORMAL);
					holder.locationText.setVisibility(View.VISIBLE);
				}

				if (!genreName.equals("")) {
					holder.genreText.setText(genreName);
					holder.genreText.setVisibility(View.VISIBLE);
				} else {
					// Hidden explicitly so a reused row does not keep an old genre.
					holder.genreText.setVisibility(View.GONE);
				}

				final ViewHolder finalHolder = holder;
				holder.moreButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showActionDialog(activity, id, name, data);
					}
				});

				// Tagging the logo with the station id lets the async callback find this row; if
				// the view has since been rebound to another station, the lookup misses and the
				// bitmap is not applied.
				holder.logo.setTag(id);

				// play the station on tap
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((ListActivity) activity).playStation("L", areaId, data);
					}
				});

				convertView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Focuses the marquee title, opens the same dialog as the more button, and
						// returns true to consume the long press.
						finalHolder.title.requestFocus();
						showActionDialog(activity, id, name, data);
						return true;
					}
				});

				// load the station logo
				Bitmap bitmap = imageLoader.loadBitmap(logoFile, new ImageLoader.ImageCallback() {
					@Override
					public void onBitmapLoaded(Bitmap b, String path) {
						// The tag lookup happens when the bitmap arrives, not when it was
						// requested.
						ImageView iv = (ImageView) listView.findViewWithTag(id);
						if (iv != null && b != null) {
							iv.setImageBitmap(b);
						}
					}
				}, PlayerState.logoWidth, PlayerState.logoHeight);

				// A bitmap returned right away is shown; otherwise the placeholder stays until the
				// callback sets the logo.
				if (bitmap != null) {
					finalHolder.logo.setImageBitmap(bitmap);
				} else {
					finalHolder.logo.setImageBitmap(PlayerState.logoPlaceholderBitmap);
				}

			} catch (Exception ignored) {
			}

			return convertView;
		}

		private void showActionDialog(Activity activity, String id, String name, String data) {
			// Each call builds a new dialog with no title bar.
			final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			View view = View.inflate(activity, R.layout.actions, null);
			ImageView ivCancel = view.findViewById(R.id.iv_cancel);
			TextView tvAction = view.findViewById(R.id.tv_action);
			ListView lv = view.findViewById(R.id.lv_actions);

			tvAction.setText(name);
			ivCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			// action item list
			ArrayList<HashMap<String, String>> list = new ArrayList<>();
			HashMap<String, String> map = new HashMap<>();
			// The three actions are added in a fixed order, and their positions 0, 1 and 2 select
			// the cases in the click handler below.
			map.put("name", this.activity.getResources().getString(R.string.play));
			list.add(map);
			map = new HashMap<>();
			map.put("name", this.activity.getResources().getString(R.string.add_fav));
			list.add(map);
			map = new HashMap<>();
			map.put("name", this.activity.getResources().getString(R.string.u_add));
			list.add(map);

			String[] from = {"name"};
			int[] to = {R.id.tv_action};
			ListAdapter adapter = new SimpleAdapter(activity, list, R.layout.action_item, from, to);
			lv.setAdapter(adapter);

			// run the chosen action
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
					try {
						// While NetworkUtil reports offline, no action runs, but the finally block
						// still dismisses the dialog.
						if (!NetworkUtil.isOffline(RadioAdapter.this.activity)) {
							switch (position) {
								case 0:
									((ListActivity) RadioAdapter.this.activity).playStation("L", areaId, data);
									break;

								case 1:
									((ListActivity) RadioAdapter.this.activity).addFavorite(id, areaId, data);
									break;

								case 2:
									// Adding to the user list needs both a login id and a
									// password; otherwise the login screen is shown. For id "123"
									// the query is "&op=1&id=123&fid=0".
									if (!PlayerState.loginId.equals("") && !PlayerState.loginPassword.equals("")) {
										String query = "&op=1&id=" + id + "&fid=0";
										((ListActivity) RadioAdapter.this.activity).addToUserList(query);
									} else {
										((ListActivity) RadioAdapter.this.activity).showLogin();
									}
									break;
							}
						}
					} catch (Exception ignored) {
					} finally {
						dialog.dismiss();
					}
				}
			});

			dialog.setContentView(view);

			// getWindow can return null, so the transparent background is set only when a window
			// exists.
			if (dialog.getWindow() != null) {
				dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
			}
			dialog.show();
		}

		/**
		 * Holds a row's child views, stored as the row's tag so reused rows skip the findViewById
		 * lookups.
		 */
		private static class ViewHolder {
			MarqueeText title;
			ImageView logo;
			ImageView topIcon;
			ImageView moreButton;
			TextView genreText;
			TextView locationText;
		}
	}
}
