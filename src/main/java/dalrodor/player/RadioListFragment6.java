/*
 * Shows either the user's saved genre and location favorites or a list of radio stations read from
 * a local JSON file, optionally filtered by genre, location or province. onCreateView copies its
 * arguments into static fields and calls startUpdate, which takes one of three paths. It can start
 * a sync service and poll PlayerState.updatingStatus until it leaves "Updating" and then call
 * itself again. It can run LocalListLoadTask or FavoriteLoadTask when the favorites file exists.
 * Otherwise it starts an update service and polls the same way. Tapping a favorite sets the static
 * filters and then either loads an existing station file in place or pushes a new instance of this
 * fragment with sync arguments. The static fields are shared by every instance and read by the
 * static nested tasks and the adapter.
 */
package dalrodor.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import dalrodor.player.state.PlayerState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioListFragment6 extends Fragment implements Callback {

	/**
	 * Static, so every instance and the nested tasks see the same values. When both are non-empty,
	 * startUpdate takes the sync path, then empties both so its next pass loads the file instead.
	 */
	private static String syncParam;
	private static String fileParam;

	/**
	 * Filter criteria read by LocalListLoadTask.filterArray and RadioAdapter.getView. They are set
	 * from the fragment arguments or by a tap on a favorite.
	 */
	private static String filterOp;
	private static String filterId;
	private static String filterPid;

	/**
	 * File whose stations are shown once any sync is done. It is set whenever arguments exist,
	 * even when the "file" argument is empty; when there are no arguments it stays null and
	 * startUpdate shows the favorites instead.
	 */
	private File pendingFile;
	private Activity activity;
	/**
	 * Runs the status poll. Before a new Handler replaces it, its pending callbacks are removed so
	 * that at most one poll loop from this fragment is active.
	 */
	private Handler handler;

	private ListView listView;
	private ProgressBar progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_u, container, false);

		// startUpdate dereferences PlayerState.myUOptionFile, so AppSetup is constructed first
		// whenever that field is still null.
		activity = getActivity();
		if (activity != null && PlayerState.myUOptionFile == null) new AppSetup(activity);

		// Resets the shared statics on every creation so that values from an earlier instance do
		// not apply to this one. filterId is not reset here; it changes only when arguments are
		// present.
		filterPid = "";
		filterOp = "";
		fileParam = "";
		syncParam = "";

		PlayerState.inFavLocGenSubList = false;

		Bundle args = getArguments();
		if (args != null) {
			syncParam = args.getString("sync", "");
			fileParam = args.getString("file", "");
			filterOp = args.getString("filter_op", "");
			// Defaults to "0" rather than "" when the argument is absent.
			filterId = args.getString("filter_id", "0");
			filterPid = args.getString("filter_pid", "");
			pendingFile = new File(fileParam);
		}

		// The option row is hidden in this list.
		LinearLayout optionLayout = view.findViewById(R.id.ll_option);
		optionLayout.setVisibility(View.GONE);

		listView = view.findViewById(R.id.lv);
		progressBar = view.findViewById(R.id.pb);

		// Must run after listView and progressBar are assigned, because every path in startUpdate
		// can touch them.
		startUpdate();
		return view;
	}

	private void startUpdate() {
		try {
			// Sync path: needs both a sync query and a target file path, which FavoriteLoadTask
			// supplies when the station file does not exist yet.
			if (!syncParam.equals("") && !fileParam.equals("")) {
				Intent intent = new Intent();
				intent.setClass(activity, LoginSyncService.class);
				intent.putExtra("sync", syncParam);
				intent.putExtra("file", fileParam);
				// From Android O onward a background start has to use startForegroundService.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					activity.startForegroundService(intent);
				} else {
					activity.startService(intent);
				}
				// Clearing the sync parameters makes the re-entered startUpdate fall through to
				// the file-exists branch and load pendingFile.
				pendingFile = new File(fileParam);
				fileParam = "";
				syncParam = "";
				if (handler != null) handler.removeCallbacksAndMessages(null);
				// The status is set to "Updating" before polling begins; the loop ends only when
				// something else changes PlayerState.updatingStatus.
				PlayerState.updatingStatus = "Updating";
				handler = new Handler();
				// The first check runs after 1000 ms and later checks every 500 ms. For example, a
				// status change at 1.7 s is seen at the 2.0 s check, and startUpdate then runs
				// again.
				handler.postDelayed(new Runnable() {
					public void run() {
						if (!PlayerState.updatingStatus.equals("Updating")) {
							if (handler != null) handler.removeCallbacksAndMessages(null);
							startUpdate();
						} else handler.postDelayed(this, 500);
					}
				}, 1000);

			} else if (PlayerState.myUOptionFile.exists()) {
				// A non-null pendingFile means this instance was opened for a station list;
				// without arguments the favorites are shown.
				if (pendingFile != null)
					new LocalListLoadTask(activity, this).execute(pendingFile);
				else
					new FavoriteLoadTask(activity, this).execute();

			} else {
				// No favorites file yet: an update service is started and the same poll re-enters
				// startUpdate, which checks the file again once the status changes.
				progressBar.setVisibility(View.VISIBLE);

				Intent intent = new Intent();
				intent.setClass(activity, UpdateUService.class);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					activity.startForegroundService(intent);
				} else {
					activity.startService(intent);
				}
				if (handler != null) handler.removeCallbacksAndMessages(null);
				PlayerState.updatingStatus = "Updating";
				handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						if (!PlayerState.updatingStatus.equals("Updating")) {
							if (handler != null) handler.removeCallbacksAndMessages(null);
							startUpdate();
						} else handler.postDelayed(this, 500);
					}
				}, 1000);
			}
		} catch (Exception e) {
			// Any exception on these paths, for example a null myUOptionFile, leaves a single
			// no_data row in place of the list.
			progressBar.setVisibility(View.GONE);

			ArrayList<HashMap<String, String>> msgItems = new ArrayList<>();
			HashMap<String, String> item = new HashMap<>();
			item.put("name", activity.getResources().getString(R.string.no_data));
			msgItems.add(item);

			SimpleAdapter listAdapter = new SimpleAdapter(activity, msgItems, R.layout.item_msg, new String[]{"name"}, new int[]{R.id.tv_msg});
			listView.setAdapter(listAdapter);
		}
	}

	/**
	 * Callback hook: reloads the favorites and returns the shared title and sub-list flag to the
	 * top level. It does nothing without an activity, and exceptions are swallowed.
	 */
	@Override
	public void onUpdate() {
		try {
			if (activity != null) {
				new FavoriteLoadTask(activity, this).execute();
				PlayerState.favLocGenTitle = activity.getString(R.string.fav_loc_gen);
				PlayerState.inFavLocGenSubList = false;
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Loads a station file in the background and shows it as a RadioAdapter list. The task holds
	 * only weak references, so a destroyed activity or fragment ends onPostExecute early.
	 */
	static class LocalListLoadTask extends AsyncTask<File, Integer, JSONArray> {

		private WeakReference<Activity> activityRef;
		private WeakReference<RadioListFragment6> fragmentRef;

		LocalListLoadTask(Activity activity, RadioListFragment6 fragment) {
			this.activityRef = new WeakReference<>(activity);
			this.fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		protected JSONArray doInBackground(File... files) {
			// The file's lines are joined with no separator and parsed as one JSON array. Any read
			// or parse failure returns null, and onPostExecute's catch block turns that into an
			// error row.
			String jrString;
			JSONArray jrArray = null;
			try {
				String localFile = files[0].toString();
				FileReader ipReader = new FileReader(localFile);
				BufferedReader ipBufReader = new BufferedReader(ipReader);
				StringBuilder ipText = new StringBuilder();
				String ipString;

				while ((ipString = ipBufReader.readLine()) != null) {
					ipText.append(ipString);
				}

				ipReader.close();
				jrString = ipText.toString();
				jrArray = new JSONArray(jrString);

				// Filtering runs only when an operation or a province filter is set; otherwise the
				// whole array is passed on unchanged.
				if (!filterOp.equals("") || !filterPid.equals("")) {
					jrArray = filterArray(jrArray);
				}

			} catch (Exception ignored) {
			}
			return jrArray;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * Shows the spinner before loading, if the fragment still has a view.
		 */
		@Override
		protected void onPreExecute() {
			RadioListFragment6 fragment = fragmentRef.get();
			View view = fragment.getView();
			if (view != null) {
				ProgressBar progressBar = view.findViewById(R.id.pb);
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPostExecute(JSONArray output) {
			super.onPostExecute(output);
			Activity activity = activityRef.get();
			if (activity == null || activity.isFinishing()) return;

			LinearLayout titleLayout = activity.findViewById(R.id.ll_title);
			ImageButton backButton = activity.findViewById(R.id.ib_back);

			RadioListFragment6 fragment = fragmentRef.get();
			if (fragment == null) return;
			View view = fragment.getView();

			// In a station list the title bar and back button both return to the favorites list by
			// running FavoriteLoadTask.
			titleLayout.setEnabled(true);
			titleLayout.setOnClickListener(v -> new FavoriteLoadTask(activity, fragment).execute());

			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(v -> new FavoriteLoadTask(activity, fragment).execute());

			if (view != null) {
				ListView listView = view.findViewById(R.id.lv);
				ProgressBar progressBar = view.findViewById(R.id.pb);
				ArrayList<HashMap<String, String>> msgItems = new ArrayList<>();
				// the error message is appended to whichever list was being filled
				ArrayList<HashMap<String, String>> items2 = msgItems;

				try {
					int items = output.length();
					String total = activity.getResources().getString(R.string.total) + " : " + items;
					if (items != 0) {
						String locId;
						String radId;
						String provId;
						String cityId;
						String genreList;
						String rawName;
						String properName;

						String radName;
						String radEname;

						// From here on, errors append to this partly filled list, so rows built
						// before a failure stay visible above the error row.
						items2 = new ArrayList<>();
						RadioSorter radioSorter = new RadioSorter();
						// Rows are read from the sorted array by position, while the row count
						// comes from the original output.
						JSONArray sortedArray = radioSorter.sortRadios(output, false);

						for (int i = 0; i < items; i++) {
							final JSONObject radObject = sortedArray.getJSONObject(i);
							String lanCode = radObject.optString("lan_code");
							radId = radObject.optString("rad_id");
							radName = radObject.optString("rad_name");
							radEname = radObject.optString("rad_ename");
							genreList = radObject.optString("gen_list", "");
							String genId = radObject.optString("gen_id", "0");
							locId = radObject.optString("loc_id", "");
							provId = radObject.optString("prov_id", "");
							cityId = radObject.optString("city_id", "");

							// A station without a gen_list falls back to its single gen_id, so the
							// adapter always has a comma-separated id string to split.
							if (genreList.equals("")) genreList = genId;

							// Only in lists of more than 10 stations do the first five use
							// rad_ename, and only when it is non-empty and the station's lan_code
							// differs from PlayerState.defaultLanguage. For example, with 12
							// stations, index 3, lan_code "fr", default "en" and a non-empty
							// rad_ename, the English name is shown. RadioAdapter marks the same
							// five rows with the top icon.
							if (i < 5 && items > 10) {
								if (!radEname.equals("") && !PlayerState.defaultLanguage.equals(lanCode)) {
									properName = radEname;
								} else {
									properName = radName;
								}
								rawName = properName;
							} else {
								rawName = radName;
							}

							HashMap<String, String> item = new HashMap<>();
							item.put("id", radId);
							item.put("name", rawName);
							item.put("genre", genreList);
							item.put("loc_id", locId);
							item.put("prov_id", provId);
							item.put("city_id", cityId);
							// The full station JSON is kept so that play and add-favorite actions
							// can pass it on unchanged.
							item.put("data", radObject.toString());
							items2.add(item);
						}
						RadioAdapter listAdapter = new RadioAdapter(activity, listView, items2);
						listView.setAdapter(listAdapter);
					} else {
						HashMap<String, String> item = new HashMap<>();
						item.put("name", activity.getResources().getString(R.string.no_data));
						msgItems.add(item);

						SimpleAdapter listAdapter = new SimpleAdapter(activity, msgItems, R.layout.item_msg, new String[]{"name"}, new int[]{R.id.tv_msg});
						listView.setAdapter(listAdapter);
					}
				} catch (Exception e) {
					HashMap<String, String> item = new HashMap<>();
					item.put("name", activity.getResources().getString(R.string.error_msg));
					items2.add(item);

					String[] from = {"name"};
					int[] to = new int[]{R.id.tv_msg};
					SimpleAdapter listAdapter = new SimpleAdapter(activity, items2, R.layout.item_msg, from, to);
					listView.setAdapter(listAdapter);
				} finally {
					// The spinner is hidden on every outcome, including an empty list and an
					// error.
					progressBar.setVisibility(View.GONE);
					titleLayout.setEnabled(true);
				}
			}
		}

		/**
		 * Keeps matching stations in their original order using the three static filters. With
		 * "gen_list", a station matches if any of its comma-separated genre ids equals filterId.
		 * For example, "3,7,12" matches filterId "7"; break stops a station from being added
		 * twice. With an empty operation only the province must match. Any other operation
		 * compares that field exactly. In every mode a non-empty filterPid must also equal the
		 * station's prov_id.
		 */
		private JSONArray filterArray(JSONArray jrArray) throws JSONException {
			JSONArray jrArray2;
			List<JSONObject> jsonObjArray = new ArrayList<>();
			JSONObject jrObject;
			int totalItems = jrArray.length();
			for (int i = 0; i < totalItems; i++) {
				jrObject = jrArray.getJSONObject(i);
				String value = jrObject.optString(filterOp, "");
				String pid = jrObject.optString("prov_id", "");
				if (filterOp.equals("gen_list")) {
					for (String genId : value.split(",")) {
						if (genId.equals(filterId)) {
							if (filterPid.equals("") || pid.equals(filterPid)) {
								jsonObjArray.add(jrArray.getJSONObject(i));
								break;
							}
						}
					}
				} else if (filterOp.equals("")) {
					// Reached only when filterPid is non-empty, since doInBackground skips
					// filtering when both filters are empty.
					if (pid.equals(filterPid)) jsonObjArray.add(jrArray.getJSONObject(i));
				} else {
					if (value.equals(filterId) && (filterPid.equals("") || pid.equals(filterPid)))
						jsonObjArray.add(jrArray.getJSONObject(i));
				}
			}
			jrArray2 = new JSONArray(jsonObjArray);
			return jrArray2;
		}
	}

	/**
	 * Reads the saved favorites from myUOptionFile and shows them, each with a delete action and a tap
	 * that opens the matching station list.
	 */
	private static class FavoriteLoadTask extends AsyncTask<JSONArray, Void, ArrayList<HashMap<String, String>>> {

		/**
		 * Weak references, as in LocalListLoadTask, so a pending task does not keep a closed
		 * screen alive.
		 */
		private WeakReference<Activity> activityRef;
		private WeakReference<RadioListFragment6> fragmentRef;

		FavoriteLoadTask(Activity activity, RadioListFragment6 fragment) {
			this.activityRef = new WeakReference<>(activity);
			this.fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(JSONArray... params) {
			String favName;
			String favString;
			JSONArray favArray;
			ArrayList<HashMap<String, String>> items = new ArrayList<>();
			try {
				FileReader ipReader = new FileReader(PlayerState.myUOptionFile);
				BufferedReader ipBufReader = new BufferedReader(ipReader);
				StringBuilder ipText = new StringBuilder();
				String ipString;

				while ((ipString = ipBufReader.readLine()) != null) {
					ipText.append(ipString);
				}

				ipReader.close();
				favString = ipText.toString();
				favArray = new JSONArray(favString);
				if (favArray.length() <= 0) return items;

				items = new ArrayList<>();
				int count = 0;
				int length = favArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject favObject = (JSONObject) favArray.get(i);
					String favId = favObject.optString("fav_id");
					String genId = favObject.optString("gen_id");
					String locId = favObject.optString("loc_id");
					String provId = favObject.optString("prov_id");
					String provName = favObject.optString("prov_name");
					String genreName = "";
					String locationName;

					// optString returns "" for a missing key, so these null checks always pass.
					if (genId != null) {
						for (String id : genId.split(",")) {
							if (genreName.equals("")) {
								genreName = new GenreNameLookup().getGenreName(id).trim();
							} else
								genreName = genreName + " / " + new GenreNameLookup().getGenreName(id).trim();
						}
						genreName = genreName.trim();
					}

					if (locId != null) {
						locationName = new LocationLookup().getLocationName(locId);
					} else {
						locationName = "";
					}
					if (!provName.equals("")) locationName = provName + ", " + locationName;

					favName = genreName + (!genreName.equals("") && !locationName.equals("") ? " + " : "") + locationName;
					// Favorites with an empty label are skipped. count advances only for added
					// rows, so it equals each row's index in items.
					if (!favName.equals("")) {
						HashMap<String, String> item = new HashMap<>();
						item.put("fav_id", favId);
						item.put("gen_id", genId);
						item.put("loc_id", locId);
						item.put("prov_id", provId);
						item.put("name", favName);
						// The row index is encoded after "_" so that the view binder can split it
						// out and find this row again, for example "A + C_2" gives index 2.
						item.put("actions", favName + "_" + count);
						items.add(item);
						count++;
					}
				}
			} catch (Exception ignored) {
			}
			return items;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> output) {
			Activity activity = activityRef.get();
			if (activity == null || activity.isFinishing()) return;

			LinearLayout titleLayout = activity.findViewById(R.id.ll_title);
			ImageButton backButton = activity.findViewById(R.id.ib_back);

			// The favorites list is the top level, so the title is not clickable and the back
			// button is hidden.
			titleLayout.setEnabled(false);
			backButton.setVisibility(View.INVISIBLE);

			TextView title = activity.findViewById(R.id.tv_title);

			// The title is set only when PlayerState.myUTabIndex is 1.
			if (PlayerState.myUTabIndex == 1) title.setText(R.string.fav_loc_gen);

			RadioListFragment6 fragment = fragmentRef.get();
			if (fragment == null) return;
			View view = fragment.getView();
			if (view != null) {
				ListView listView = view.findViewById(R.id.lv);
				ProgressBar progressBar = view.findViewById(R.id.pb);
				progressBar.setVisibility(View.VISIBLE);
				try {
					if (output.size() > 0) {
						SimpleAdapter listAdapter = new SimpleAdapter(activity, output, R.layout.item_more, new String[]{"name", "actions"}, new int[]{R.id.tv_item, R.id.iv_more});
						// The binder handles only the ImageView bound to "actions": it sets the
						// more icon and a delete prompt, then returns true so SimpleAdapter skips
						// its own binding. For the text view it returns false and the default
						// binding applies.
						listAdapter.setViewBinder((view1, item, textRepresentation) -> {
							if ((view1 instanceof ImageView) & (item instanceof String)) {
								String[] array = textRepresentation.split("_");
								final int favId = Integer.parseInt(array[1]);
								ImageView imageView = (ImageView) view1;
								imageView.setImageResource(R.drawable.btn_more_vert);
								imageView.setOnClickListener(v -> {
									try {
										String id = output.get(favId).get("fav_id");
										String favFullName = output.get(favId).get("name");

										String msgDelete = activity.getResources().getString(R.string.msg_delete);
										msgDelete = msgDelete.replace("*", "\"" + favFullName + "\"");

										View alert = View.inflate(activity, R.layout.alert, null);

										ImageView cancelButton = alert.findViewById(R.id.iv_cancel);
										TextView titleText = alert.findViewById(R.id.tv_title);
										TextView contentText = alert.findViewById(R.id.tv_msg);
										TextView cancel = alert.findViewById(R.id.tv_cancel);
										TextView submit = alert.findViewById(R.id.tv_submit);

										titleText.setText(R.string.fav_loc_gen);
										contentText.setText(msgDelete);

										Dialog alertDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
										alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
										alertDialog.setContentView(alert);

										Window window = alertDialog.getWindow();
										if (window != null) {
											window.setBackgroundDrawableResource(R.color.transparent);
										}

										cancelButton.setOnClickListener(v1 -> alertDialog.dismiss());
										cancel.setOnClickListener(v12 -> alertDialog.dismiss());

										submit.setText(R.string.ok);
										// Confirming sends op=3 with the favorite id through
										// MainActivity. This list is not changed here; onUpdate
										// can reload it later.
										submit.setOnClickListener(v13 -> {
											progressBar.setVisibility(View.VISIBLE);
											String urlParams;
											// pass user favorite id
											urlParams = "&op=3&fav_id=" + id;
											((MainActivity) activity).sendUserRequest("option", urlParams);
											alertDialog.dismiss();
										});

										alertDialog.show();
									} catch (Exception e) {
										Toast.makeText(activity, activity.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
									}
								});
								return true;
							}
							return false;
						});
						listView.setAdapter(listAdapter);
						// Maps a favorite to a station file and filters. gen "5", loc "40", prov
						// "" gives Genre_5.json filtered by loc_id 40. With prov "7" it becomes
						// Genre_5.json filtered by prov_id 7. gen "0" and loc "230" give
						// USA_<prov>.json with no filter. gen "0", loc "40", prov "7" gives
						// Country_40.json with filterPid 7.
						listView.setOnItemClickListener((adapterView, view1, i, l) -> {
							try {
								String favFullName = output.get(i).get("name");
								String genId = output.get(i).get("gen_id");
								String locId = output.get(i).get("loc_id");
								String provId = output.get(i).get("prov_id");
								String type;
								String id;
								String fileName;

								if (genId == null) genId = "0";
								if (locId == null) locId = "0";
								if (provId == null) provId = "";
								// The statics are cleared before each choice, because
								// LocalListLoadTask and RadioAdapter read them and an earlier
								// favorite's filter would otherwise still apply.
								filterPid = "";
								filterId = "";
								filterOp = "";

								if (!genId.equals("0")) {
									type = "Genre";
									id = genId;
									fileName = type + "_" + id;

									if (!locId.equals("0")) {
										filterOp = "loc_id";
										filterId = locId;
										if (!provId.equals("")) {
											filterOp = "prov_id";
											filterId = provId;
										}
									}
								} else if (locId.equals("230")) {
									type = "USA";
									id = provId;
									fileName = type + "_" + id;
								} else {
									type = "Country";
									id = locId;
									fileName = type + "_" + id;
									if (!provId.equals("")) filterPid = provId;
								}

								fileName = fileName + ".json";
								File jrFile = new File(PlayerState.radioDirectory, fileName);

								title.setText(favFullName);
								// Missing file: a new instance replaces the fragment in the
								// container and goes on the back stack. Its arguments make
								// startUpdate take the sync path and then load the file with these
								// filters.
								if (!jrFile.exists()) {
									// sync then populate list
									progressBar.setVisibility(View.VISIBLE);
									String syncParam = "&type=" + type + "&id=" + id;

									Bundle bundle = new Bundle();
									bundle.putString("sync", syncParam);
									bundle.putString("file", jrFile.toString());
									bundle.putString("filter_op", filterOp);
									bundle.putString("filter_id", filterId);
									bundle.putString("filter_pid", filterPid);

									Fragment newFragment = new RadioListFragment6();
									newFragment.setArguments(bundle);

									FragmentTransaction transaction = fragment.getParentFragmentManager().beginTransaction();
									transaction.replace(R.id.fl, newFragment, "list");
									transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out);
									transaction.addToBackStack(null);
									transaction.commit();

								} else {
									// Existing file: it is loaded into this fragment, and the
									// shared flag and title record that a sub-list is shown.
									PlayerState.inFavLocGenSubList = true;
									PlayerState.favLocGenTitle = favFullName;
									new LocalListLoadTask(activity, fragment).execute(jrFile);
								}
							} catch (Exception ignored) {
							}
						});

						// A long press opens the same delete prompt as the more icon. Returning
						// true consumes the press, so the item click does not also fire.
						listView.setOnItemLongClickListener((adapterView, view1, i, l) -> {
							String id = output.get(i).get("fav_id");
							String favFullName = output.get(i).get("name");
							// delete user favorite
							String msgDelete = activity.getResources().getString(R.string.msg_delete);
							msgDelete = msgDelete.replace("*", "\"" + favFullName + "\"");

							View alert = View.inflate(activity, R.layout.alert, null);

							ImageView cancelButton = alert.findViewById(R.id.iv_cancel);
							TextView titleText = alert.findViewById(R.id.tv_title);
							TextView contentText = alert.findViewById(R.id.tv_msg);
							TextView cancel = alert.findViewById(R.id.tv_cancel);
							TextView submit = alert.findViewById(R.id.tv_submit);

							titleText.setText(R.string.fav_loc_gen);
							contentText.setText(msgDelete);

							Dialog alertDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
							alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							alertDialog.setContentView(alert);

							Window window = alertDialog.getWindow();
							if (window != null) {
								window.setBackgroundDrawableResource(R.color.transparent);
							}

							cancelButton.setOnClickListener(v -> alertDialog.dismiss());
							cancel.setOnClickListener(v -> alertDialog.dismiss());

							submit.setText(R.string.ok);
							submit.setOnClickListener(v -> {
								progressBar.setVisibility(View.VISIBLE);
								String urlParams;
								// pass user favorite id
								urlParams = "&op=3&fav_id=" + id;
								((MainActivity) activity).sendUserRequest("option", urlParams);
								alertDialog.dismiss();
							});

							alertDialog.show();
							return true;
						});
					} else {
						// With no favorites, the not_set row is added to output itself and shown
						// with the message layout.
						HashMap<String, String> item = new HashMap<>();
						item.put("name", activity.getResources().getString(R.string.not_set));
						output.add(item);
						listView.setAdapter(new SimpleAdapter(activity, output, R.layout.item_msg, new String[]{"name"}, new int[]{R.id.tv_msg}));
					}
				} catch (Exception e) {
					// Any binding error appends an error row to the same output list.
					HashMap<String, String> item = new HashMap<>();
					item.put("name", activity.getResources().getString(R.string.error));
					output.add(item);
					listView.setAdapter(new SimpleAdapter(activity, output, R.layout.item_msg, new String[]{"name"}, new int[]{R.id.tv_msg}));
				} finally {
					progressBar.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Binds station rows from the maps built in LocalListLoadTask; each row is read directly from
	 * radioItems by position.
	 */
	private static class RadioAdapter extends BaseAdapter {

		private Activity activity;
		private LayoutInflater inflater;
		private ListView listView;
		private ArrayList<HashMap<String, String>> radioItems;

		private RadioAdapter(Activity activity, ListView listView, ArrayList<HashMap<String, String>> items) {
			this.activity = activity;
			inflater = LayoutInflater.from(activity);
			this.listView = listView;
			radioItems = items;
		}

		@Override
		public int getCount() {
			return radioItems.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(final int i, View convertView, ViewGroup viewGroup) {
			View itemView = convertView;

			HashMap<String, String> radioMap = radioItems.get(i);
			String radId = radioMap.get("id");
			if (radId == null) radId = "";
			else radId = radId.trim();

			String fullName = radioMap.get("name");
			String genreIds = radioMap.get("genre");
			String locId = radioMap.get("loc_id");
			String provId = radioMap.get("prov_id");
			String cityId = radioMap.get("city_id");
			String radData = radioMap.get("data");

			int items = radioItems.size();

			// The trimmed station id is both the logo file name stem and the logo view's tag.
			final String locApiId = radId;
			String fileName = radId + ".png";

			try {
				String genreName = "";
				String locationName;
				if (genreIds != null) {
					StringBuilder output = new StringBuilder();
					int n = 0;
					for (String id : genreIds.split(",")) {
						String genreName2 = new GenreNameLookup().getGenreName(id);
						if (n > 0) genreName2 = " / " + genreName2;
						n++;
						output.append(genreName2);
					}
					genreName = output.toString();
				}

				if (locId != null) {
					locationName = new LocationLookup().getLocationName(locId);
				} else {
					locationName = "";
				}

				// The province name is prepended only when the list is not already filtered by
				// province. The city then goes in front, or replaces the whole text when filterOp
				// is "prov_id". For example, location C, province P and city T with no filters
				// give "T, P, C"; with filterOp "prov_id" and an empty filterPid, the result is
				// "T".
				if (provId != null && filterPid.equals("")) {
					String provName = new ProvinceNameLookup().getProvinceName(provId);
					if (!provName.equals("")) {
						locationName = !locationName.equals("") ? provName + ", " + locationName : provName;
					}
				}

				if (cityId != null) {
					String cityName = new CityNameLookup().getCityName(cityId);
					if (!cityName.equals("")) {
						locationName = !locationName.equals("") && !filterOp.equals("prov_id") ? cityName + ", " + locationName : cityName;
					}
				}

				// Setting View Holder
				ViewHolder viewHolder;
				if (convertView == null) {
					itemView = inflater.inflate(R.layout.item_radio, viewGroup, false);
					viewHolder = new ViewHolder();

					viewHolder.logo = itemView.findViewById(R.id.img_logo);
					viewHolder.topIcon = itemView.findViewById(R.id.iv_top);
					viewHolder.title = itemView.findViewById(R.id.mt_radio);
					viewHolder.locationView = itemView.findViewById(R.id.tv_loc);
					viewHolder.genreView = itemView.findViewById(R.id.tv_gen);
					viewHolder.moreButton = itemView.findViewById(R.id.iv_more);

					// Text sizes are adjusted only when a row is first inflated. A fontScale not
					// listed here keeps the layout sizes, and "1.19" changes only the two smaller
					// lines.
					switch (PlayerState.fontScale) {
						case "1.5":
							viewHolder.title.setTextSize(11f);
							viewHolder.locationView.setTextSize(10f);
							viewHolder.genreView.setTextSize(10f);
							break;
						case "1.40":
						case "1.42":
							viewHolder.title.setTextSize(12f);
							viewHolder.locationView.setTextSize(10f);
							viewHolder.genreView.setTextSize(10f);
							break;
						case "1.35":
							viewHolder.title.setTextSize(12f);
							viewHolder.locationView.setTextSize(11f);
							viewHolder.genreView.setTextSize(11f);
							break;
						case "1.3":
							viewHolder.title.setTextSize(13f);
							viewHolder.locationView.setTextSize(11f);
							viewHolder.genreView.setTextSize(11f);
							break;
						case "1.15":
							viewHolder.title.setTextSize(14f);
							viewHolder.locationView.setTextSize(12f);
							viewHolder.genreView.setTextSize(12f);
							break;
						case "1.2":
							viewHolder.title.setTextSize(15f);
							viewHolder.locationView.setTextSize(12f);
							viewHolder.genreView.setTextSize(12f);
							break;
						case "1.19":
							viewHolder.locationView.setTextSize(12f);
							viewHolder.genreView.setTextSize(12f);
							break;
					}

					// The top icon marks the same first five rows of a list longer than 10 that
					// received the rad_ename name rule.
					if (items > 10 && i < 5) {
						viewHolder.topIcon.setVisibility(View.VISIBLE);
					}

					itemView.setTag(viewHolder);

				} else {
					viewHolder = (ViewHolder) convertView.getTag();
					viewHolder.topIcon = convertView.findViewById(R.id.iv_top);
					// A recycled row may come from a top position, so its icon is hidden before it
					// is shown again where needed.
					viewHolder.topIcon.setVisibility(View.GONE);

					if (items > 10 && i < 5) {
						viewHolder.topIcon.setVisibility(View.VISIBLE);
					}
				}

				// Setting All Values in Listview
				viewHolder.title.setText(fullName);
				viewHolder.locationView.setVisibility(View.GONE);
				viewHolder.genreView.setVisibility(View.GONE);

				// The genre text goes into the tv_loc view and the location text into the tv_gen
				// view; each is shown only when non-empty.
				if (!genreName.equals("")) {
					viewHolder.locationView.setText(genreName);
					viewHolder.locationView.setVisibility(View.VISIBLE);
				}

				if (!locationName.equals("")) {
					viewHolder.genreView.setText(locationName);
					viewHolder.genreView.setVisibility(View.VISIBLE);
				}

				// Tagging the logo view with the station id lets the loader callback find the
				// current view for this station. A row recycled for another station then carries a
				// different tag and does not receive this bitmap.
				viewHolder.logo.setTag(locApiId);
				viewHolder.moreButton.setVisibility(View.VISIBLE);
				viewHolder.moreButton.setOnClickListener(v -> showActionDialog(locApiId, fullName, locId, radData));

				// Tapping a row plays the station with source "U" and its full JSON.
				itemView.setOnClickListener(v -> ((MainActivity) activity).playRadio("U", locId, radData));
				itemView.setOnLongClickListener(v -> {

					showActionDialog(locApiId, fullName, locId, radData);
					return true;
				});

				// Check for radio logo
				ImageLoader imgLoader = new ImageLoader();
				// A bitmap returned at once is shown directly; otherwise the placeholder is shown
				// until the callback sets the image on the view that carries this tag.
				Bitmap bitmap = imgLoader.loadBitmap(fileName, (bitmap1, tag) -> {
					ImageView imageView = listView.findViewWithTag(locApiId);
					if (imageView != null && bitmap1 != null)
						imageView.setImageBitmap(bitmap1);
				}, PlayerState.logoWidth, PlayerState.logoHeight);

				if (bitmap != null) {
					viewHolder.logo.setImageBitmap(bitmap);
				} else {
					viewHolder.logo.setImageBitmap(PlayerState.logoPlaceholderBitmap);
				}

			} catch (Exception ignored) {
			}

			return itemView;
		}

		/**
		 * Action menu with play, add favorite and "u_add" at positions 0, 1 and 2. The "u_add"
		 * entry sends a "fav" request with op=1, the station id and fid=0. When NetworkUtil
		 * reports offline, no action runs, but the dialog is still dismissed in the finally block.
		 */
		private void showActionDialog(String id, String name, String locId, String radData) {
			Dialog alertDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
			alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View view = View.inflate(activity, R.layout.actions, null);

			ImageView cancelButton = view.findViewById(R.id.iv_cancel);
			TextView titleText = view.findViewById(R.id.tv_action);
			ListView optionListView = view.findViewById(R.id.lv_actions);
			titleText.setText(name);
			cancelButton.setOnClickListener(v -> alertDialog.dismiss());

			ArrayList<HashMap<String, String>> items = new ArrayList<>();
			HashMap<String, String> item = new HashMap<>();
			item.put("name", activity.getResources().getString(R.string.play));
			items.add(item);

			item = new HashMap<>();
			item.put("name", activity.getResources().getString(R.string.add_fav));
			items.add(item);

			item = new HashMap<>();
			item.put("name", activity.getResources().getString(R.string.u_add));
			items.add(item);

			SimpleAdapter listAdapter = new SimpleAdapter(activity, items, R.layout.action_item, new String[]{"name"}, new int[]{R.id.tv_action});
			optionListView.setAdapter(listAdapter);

			optionListView.setOnItemClickListener((adapterView1, view1, i1, l1) -> {
				try {
					if (!NetworkUtil.isOffline(activity)) {
						switch (i1) {
							case 0:
								((MainActivity) activity).playRadio("U", locId, radData);
								break;

							case 1:
								((MainActivity) activity).addFavorite(id, locId, radData);
								break;

							case 2:
								String urlParams;
								urlParams = "&op=1&id=" + id + "&fid=0";
								((MainActivity) activity).sendUserRequest("fav", urlParams);
								break;
						}
					}
				} catch (Exception ignored) {
				} finally {
					alertDialog.dismiss();
				}
			});

			alertDialog.setContentView(view);

			Window window = alertDialog.getWindow();
			if (window != null) window.setBackgroundDrawableResource(R.color.transparent);

			alertDialog.show();
		}

		/**
		 * Caches a row's child views in the row's tag so that recycled rows skip findViewById,
		 * except for the top icon, which is looked up again.
		 */
		private static class ViewHolder {
			ImageView logo;
			ImageView topIcon;
			ImageView moreButton;
			MarqueeText title;
			TextView locationView;
			TextView genreView;
		}
	}
}
