/*
 * Builds one of several menu screens as a list or grid, chosen by viewType: the main menu,
 * sound-pack presets, saved records, a get-coins screen, more apps, a video feed, a sample picker
 * and a placeholder list. onCreateView inflates the layout and fills listView with an adapter;
 * some adapters are built on background threads and handed to the UI thread through Handlers or
 * posted runnables. Every tap goes to onMenuItemClick, which switches on the same viewType. The
 * adapter and dir fields link building and clicking: record and sample taps form file paths from
 * dir, and preset and video taps ask the MainMenuAdapter for per-row data. setViewType must be
 * called before the view is created, and setMenuItems before main-menu taps.
 */
package com.melvatia.drumpadmachine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.melvatia.clubdrumpadmachine.R;
import com.melvatia.drumpadmachine.sound.SoundManager;
import com.melvatia.drumpadmachine.ui.HtmlPopupFragment;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_OK;

public class MenuFragment extends Fragment {
    /**
     * Selects which screen onCreateView builds and how onMenuItemClick reads taps; the handled
     * values are 0, 1, 2, 5, 6, 7, 8 and 9. It is saved under "DMP_type" so a recreated fragment
     * rebuilds the same screen.
     */
    byte viewType;
    /**
     * Holds either a ListView or a GridView, which is why applyAdapter and postAdapter cast to the
     * concrete type before setting an adapter.
     */
    private AbsListView listView;
    /**
     * Folder whose file names fill the records or samples list; click handling joins it with the
     * tapped name to form a full path, so it must come from the same build that filled the list.
     */
    private File dir;
    /**
     * Main-menu entries in row order; onMenuItemClick indexes this array by the tapped position,
     * so its order must match the adapter's rows.
     */
    private MenuItems[] menuItems;
    /**
     * Adapter currently in use, read by click handling and by presetsReceiver; it is replaced
     * whenever a screen builds or rebuilds its content.
     */
    private SimpleAdapter adapter;
    /**
     * Redraws the rows when the local "new-presets-updated" broadcast arrives. Only the main-menu
     * build registers it, and an IllegalStateException from the refresh is ignored.
     */
    private BroadcastReceiver presetsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (listView != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (IllegalStateException e) {
            }
        }
    };

    /**
     * Inflates the layout for viewType, fills listView and sets the title shown in the activity's
     * menuTitle view. Every branch that inflates also assigns listView, which the empty-view and
     * click-listener steps after the switch rely on.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final ViewGroup root;
        final TextView title = (TextView) getActivity().findViewById(R.id.menuTitle);
        // On recreation the saved type is restored. A bundle without the key closes the menu, or
        // finishes a host that is not MainActivity, and the build still goes on with the current
        // viewType.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("DMP_type")) {
                viewType = savedInstanceState.getByte("DMP_type");
            } else {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).closeMenu();
                } else {
                    getActivity().finish();
                }
            }
        }
        switch (viewType) {
            case 0:


                root = (ViewGroup) inflater.inflate(R.layout.menu_list, container, false);
                listView = (AbsListView) root.findViewById(R.id.list);
                // The main-menu adapter comes from AdHelper; the receiver registered below redraws
                // it when presets change.
                adapter = AdHelper.createMenuAdapter(getActivity(), this);
                applyAdapter(adapter);
                title.setText(R.string.menu);
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(presetsReceiver, new IntentFilter("new-presets-updated"));
                break;
            case 1:
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                final boolean gridFlag;
                // Compares the screen width in dp with 600. For example, 1080 px at density 3
                // gives 360 dp and a list, while 1600 px at density 2 gives 800 dp and a grid.
                if ((displayMetrics.widthPixels / displayMetrics.density) < 600) {
                    root = (ViewGroup) inflater.inflate(R.layout.menu_list, container, false);
                    gridFlag = false;
                } else {
                    root = (ViewGroup) inflater.inflate(R.layout.menu_grid, container, false);
                    gridFlag = true;
                }
                listView = (AbsListView) root.findViewById(R.id.list);
                // Only the list form drops its dividers; a grid has none to remove.
                if (!gridFlag) {
                    ((ListView) listView).setDivider(null);
                }
                // Created here on the UI thread, so handleMessage runs there. It shows the adapter
                // built in the background and appends a disabled "more presets are coming" row
                // under the list.
                @SuppressLint("HandlerLeak") final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        applyAdapter(adapter);
                        LinearLayout menuListParentView = (LinearLayout) root.findViewById(R.id.menuListParentView);
                        ViewGroup inactiveNotification = (ViewGroup) inflater.inflate(R.layout.list_inactive_item, null);
                        menuListParentView.addView(inactiveNotification);
                        TextView name = (TextView) inactiveNotification.findViewById(R.id.itemName);
                        name.setText(R.string.more_presets_are_coming);
                    }
                };
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The preset config and network work run at low priority so they compete
                        // less with drawing.
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                        // Built off the UI thread. It is null when the fragment has lost its
                        // activity, and then nothing further happens.
                        adapter = createPresetAdapter();

                        if (adapter != null) {
                            ((MainMenuAdapter) adapter).setHasHeader(gridFlag);
                            // The list is shown before the stats request starts, so the presets
                            // appear without waiting on the network.
                            handler.sendEmptyMessage(0);
                            // The open counts are expected as a JSON array of objects that carry
                            // presetId and openings.
                            String response = PresetUtils.httpGet("http://stats.example:3560/api/v1/app/preset");
                            try {
                                JSONArray jArray = new JSONArray(response);
                                final SparseIntArray openCounts = new SparseIntArray(jArray.length());
                                for (int i = 0; i < jArray.length(); i++) {
                                    JSONObject entry = jArray.getJSONObject(i);
                                    // Entries without presetId are skipped. An entry without
                                    // openings throws JSONException, which drops the whole update.
                                    int presetId = entry.optInt("presetId", -1);
                                    if (presetId != -1) {
                                        openCounts.put(presetId, entry.getInt("openings"));
                                    }
                                }
                                if (adapter != null) {
                                    ((MainMenuAdapter) adapter).setOpenCounts(openCounts);
                                    // This is the count of visible rows. For
                                    // example, first 3 and last 7 gives 5 rows. Only those rows
                                    // are updated directly; rows scrolled in later get their
                                    // counts from the adapter.
                                    int visibleCount = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition() + 1;
                                    for (int i = 0; i < visibleCount; i++) {
                                        ViewGroup row = (ViewGroup) listView.getChildAt(i);
                                        int posInAdapter = i + listView.getFirstVisiblePosition();
                                        // Skips visible positions past the adapter's last row.
                                        if (posInAdapter < adapter.getCount()) {
                                            final int presetId = ((MainMenuAdapter) adapter).getPresetId(posInAdapter);
                                            // Rows whose id is -1 have no preset id and get no
                                            // count.
                                            if (presetId != -1) {
                                                TextView tvOpens = (TextView) row.findViewById(R.id.preset_opens);
                                                // The text is posted to the view so the change runs
                                                // on the UI thread. The count is formatted with
                                                // locale grouping, so 12345 shows as "12,345 opens"
                                                // in an English locale; a preset with no entry shows
                                                // 0. The text fades in over 400 ms.
                                                tvOpens.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        tvOpens.setText(NumberFormat.getNumberInstance().format(openCounts.get(presetId, 0)) + " " + tvOpens.getContext().getString(R.string.opens));
                                                        tvOpens.setAlpha(0);
                                                        tvOpens.animate().alpha(1).setDuration(400);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
                title.setText(R.string.sound_packs);
                break;
            case 2:
                root = (ViewGroup) inflater.inflate(R.layout.menu_list, container, false);
                listView = (AbsListView) root.findViewById(R.id.list);
                // Without read permission or records, this adapter holds a single message row
                // instead of files.
                adapter = createRecordsAdapter();
                applyAdapter(adapter);
                title.setText(R.string.records);
                break;

            case 5:
                root = (ViewGroup) inflater.inflate(R.layout.menu_list, container, false);
                listView = (AbsListView) root.findViewById(R.id.list);
                // Setting the selector to the background colour hides the tap highlight. No
                // adapter is set in this branch; AdHelper receives the fragment here, and taps go
                // to AdHelper.handleMenuItem.
                listView.setSelector(R.color.main_bg);
                AdHelper.setMenuEnabled(this, false);
                title.setText(R.string.get_coins);
                break;
            case 6:

                root = (ViewGroup) inflater.inflate(R.layout.menu_list, container, false);
                listView = (AbsListView) root.findViewById(R.id.list);
                // The more-apps adapter comes from AdHelper; taps run the per-row handler through
                // MainMenuAdapter.runClickHandler.
                applyAdapter(AdHelper.createAppsAdapter(getActivity()));
                title.setText(R.string.more_apps);
                break;

            case 8:

                root = (ViewGroup) inflater.inflate(R.layout.menu_list, container, false);
                listView = (AbsListView) root.findViewById(R.id.list);

                String state = Environment.getExternalStorageState();

                // Read-only media is accepted because the samples only need to be listed.
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    dir = new File(PresetUtils.getExternalPath("Drumpad Machine Dev Samples"));

                    // A missing folder gives a single "no samples" row, and the break skips the
                    // listing.
                    if (!dir.exists()) {
                        adapter = createInfoAdapter(getResources().getString(R.string.no_samples));
                        applyAdapter(adapter);
                        break;
                    }

                    String[] samplesList = dir.list();

                    // A null listing (folder unreadable) and an empty one are handled alike.
                    if (null == samplesList || samplesList.length == 0) {
                        adapter = createInfoAdapter(getResources().getString(R.string.no_samples));
                        applyAdapter(adapter);
                        break;
                    }

                    if (null != samplesList) {

                        // Each file name becomes one row bound to R.id.name. A tap appends that
                        // name to the samples path.
                        List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < samplesList.length; i++) {
                            HashMap<String, String> temp = new HashMap<String, String>(1);
                            temp.put("name", samplesList[i]);
                            data.add(temp);
                        }
                        String[] arrayFrom = {"name"};
                        int[] arrayTo = {R.id.name};
                        adapter = new SimpleAdapter(DrumPadMachineApplication.getInstance(), data, R.layout.menu_item, arrayFrom, arrayTo);
                    }
                } else {
                    adapter = createInfoAdapter(getResources().getString(R.string.ext_storage_not_available));
                }
                applyAdapter(adapter);
                break;
            case 7:

                root = (ViewGroup) inflater.inflate(R.layout.menu_list, container, false);
                listView = (AbsListView) root.findViewById(R.id.list);
                // From API 23 the colour is resolved through the overload that takes a theme;
                // older versions use the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    root.setBackgroundColor(getResources().getColor(R.color.main_bg_dark, null));
                } else {
                    root.setBackgroundColor(getResources().getColor(R.color.main_bg_dark));
                }
                ((ListView) listView).setDivider(null);
                title.setText(R.string.video_and_tutorials);

                // Without a network only a message row is shown, and no request is made.
                if (!PresetUtils.isNetworkAvailable(getActivity())) {

                    adapter = createInfoAdapter(getString(R.string.check_connection));
                    applyAdapter(adapter);

                } else {

                    // Runs on the UI thread because it was created in onCreateView; it turns the
                    // feed lines into rows.
                    @SuppressLint("HandlerLeak") final Handler responseHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            // A null array means the download returned an empty body.
                            String[] response = msg.getData().getStringArray("response");

                            if (response != null) {

                                List<HashMap<String, Object>> feedItems = new ArrayList<HashMap<String, Object>>(response.length);

                                final String[] videoIds = new String[response.length];

                                for (int i = 0; i < response.length; i++) {
                                    // Each line has the form id;name. For example, "abc;Intro"
                                    // gives the id abc and the name Intro, while "abc" alone has
                                    // no second field and gets the app name.
                                    String[] temp = response[i].split(";");
                                    HashMap<String, Object> tempItem = new HashMap<String, Object>();
                                    videoIds[i] = temp[0];
                                    try {
                                        tempItem.put("name", temp[1]);
                                    } catch (ArrayIndexOutOfBoundsException e) {
                                        tempItem.put("name", DrumPadMachineApplication.getInstance().getResources().getString(R.string.app_name));
                                    }
                                    feedItems.add(tempItem);
                                }

                                String[] arrayFrom = {"name"};
                                int[] arrayTo = {R.id.name};

                                // videoIds is kept in step with the rows, so getVideoUrl(position)
                                // can map a tap back to its video.
                                adapter = new MainMenuAdapter(DrumPadMachineApplication.getInstance(), feedItems, R.layout.video_feed_item, arrayFrom, arrayTo, (byte) 7);
                                ((MainMenuAdapter) adapter).setVideoIds(videoIds);

                            } else {

                                // getString needs an attached fragment, so a failed feed that
                                // arrives after the fragment has detached is dropped.
                                if (isAdded()) {
                                    adapter = createInfoAdapter(getString(R.string.can_not_load_video_feed));
                                } else {
                                    return;
                                }
                            }
                            applyAdapter(adapter);
                        }
                    };

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String feed = PresetUtils.httpGet(AdHelper.getVideoFeedUrl());
                            Bundle bundle = new Bundle();
                            // An empty body is passed on as a null array. Any other body is split
                            // into lines on LF or CRLF.
                            if (feed.equals("")) {
                                bundle.putStringArray("response", null);
                            } else {
                                bundle.putStringArray("response", feed.split("\\r?\\n"));
                            }

                            // Message.obtain takes a message from the shared pool instead of
                            // allocating a new one.
                            Message message = Message.obtain();
                            message.setData(bundle);

                            responseHandler.sendMessage(message);
                        }
                    }).start();
                }
                break;
            case 9:

                root = (ViewGroup) inflater.inflate(R.layout.menu_list, container, false);
                listView = (AbsListView) root.findViewById(R.id.list);

                // Five empty placeholder rows
                List<HashMap<String, String>> placeholders = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < 5; i++) {
                    placeholders.add(new HashMap<String, String>());
                }
                String[] placeholderFrom = {"name"};
                int[] placeholderTo = {R.id.name};
                // onMenuItemClick has no case for type 9, so taps on these rows do nothing.
                adapter = new SimpleAdapter(DrumPadMachineApplication.getInstance(), placeholders, R.layout.menu_item, placeholderFrom, placeholderTo);
                applyAdapter(adapter);

                break;
            default:
                // An unknown type yields no view.
                root = null;
        }
        if (root != null) {
            // The empty view is shown while the adapter has no rows.
            listView.setEmptyView(root.findViewById(R.id.empty));
        }

        // One listener serves all types; onMenuItemClick splits the behaviour by viewType.
        final AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onMenuItemClick((AbsListView) parent, v, position, id);
            }
        };
        listView.setOnItemClickListener(clickListener);
        return root;
    }

    /**
     * Must run on the UI thread because it sets the adapter on the view directly. It also stores
     * the adapter in the field, so clicks and refreshes use the one on screen.
     */
    void applyAdapter(SimpleAdapter adapter) {
        if (listView instanceof ListView) {
            ((ListView) listView).setAdapter(adapter);
        } else {
            ((GridView) listView).setAdapter(adapter);
        }
        this.adapter = adapter;
    }

    /**
     * For callers that should not touch the view directly: the view gets the adapter when the
     * posted runnable runs, but the field is updated at once, so for a moment the field can be
     * ahead of what is shown.
     */
    void postAdapter(final SimpleAdapter adapter) {
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (listView instanceof ListView) {
                    ((ListView) listView).setAdapter(adapter);
                } else {
                    ((GridView) listView).setAdapter(adapter);
                }
            }
        });
        this.adapter = adapter;
    }

    ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the get-coins screen has its divider removed here, after its view exists.
        if (viewType == 5 && listView instanceof ListView) {
            ((ListView) listView).setDivider(null);
        }
    }

    protected void setMenuItems(MenuItems[] menuItems) {
        this.menuItems = menuItems;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putByte("DMP_type", viewType);
    }

    @Override
    public void onDestroy() {
        // Unregisters the preset receiver that the main-menu build registered.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(presetsReceiver);
        super.onDestroy();
        // LeakCanary watches the destroyed fragment so that a reference still held later is
        // reported.
        com.squareup.leakcanary.RefWatcher refWatcher = DrumPadMachineApplication.refWatcher;
        if (refWatcher != null) {
            refWatcher.watch(this);
        }
    }

    /**
     * Builds a one-row adapter that shows value in R.id.itemName of the inactive-item layout, with
     * items disabled through setItemsEnabled(false).
     */
    MainMenuAdapter createInfoAdapter(String value) {
        List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> temp = new HashMap<String, String>();
        temp.put("name", value);
        data.add(temp);
        String[] arrayFrom = {"name"};
        int[] arrayTo = {R.id.itemName};
        MainMenuAdapter adapter = new MainMenuAdapter(getActivity(), data, R.layout.list_inactive_item, arrayFrom, arrayTo, (byte) 2);
        adapter.setItemsEnabled(false);
        return adapter;
    }

    /**
     * Reads the preset config, keeps visible presets, orders them by orderBy, and builds rows
     * holding name, click handler, opened flag, price, id and icon URL. Returns null when the
     * fragment has no activity.
     */
    private MainMenuAdapter createPresetAdapter() {
        List<JSONObject> orderArray = new ArrayList<>();
        MainMenuAdapter adapter = null;
        ArrayList<HashMap<String, Object>> data = new ArrayList<>();

        JSONObject config = PresetUtils.loadPresetsConfig(DrumPadMachineApplication.getInstance());
        try {
            for (Iterator it = config.keys(); it.hasNext(); ) {
                final JSONObject jObj = config.getJSONObject((String) it.next());
                // Hidden presets are listed only once they are unlocked.
                if (!jObj.optBoolean("hidden") || PresetUtils.isPresetUnlocked(getActivity(), jObj.getInt("id"))) {
                    int orderBy = jObj.optInt("orderBy", 0);
                    boolean added = false;
                    // Insertion sort in descending orderBy: a new preset goes before the first
                    // existing one whose orderBy is not greater. For example, inserting 3 into [5,
                    // 2] checks 5 (no) and then 2 (yes), giving [5, 3, 2]. An equal value is
                    // placed ahead of the existing one.
                    for (int i = 0; i < orderArray.size(); i++) {
                        JSONObject otherObj = orderArray.get(i);
                        int otherOrderBy = 0;
                        try {
                            // The neighbour's orderBy is read as a string and parsed; a missing
                            // key leaves it at 0.
                            otherOrderBy = Integer.parseInt(otherObj.getString("orderBy"));
                        } catch (JSONException e) {
                        }
                        if (orderBy >= otherOrderBy) {
                            orderArray.add(i, jObj);
                            added = true;
                            break;
                        }
                    }
                    if (!added) {
                        orderArray.add(jObj);
                    }
                }
            }
            for (int i = 0; i < orderArray.size(); i++) {
                final JSONObject jObj = orderArray.get(i);
                HashMap<String, Object> tempItem = new HashMap<>();
                tempItem.put("name", jObj.getString("name"));
                // Each row carries its own handler, so a tap on the row opens its preset through
                // bindPresetItem.
                tempItem.put("clickHandler", new ClickHandler() {
                    @Override
                    public void handleClick(View view) {
                        bindPresetItem(jObj, (ViewGroup) view);
                    }
                });
                tempItem.put("isOpened", PresetUtils.isPresetOpened(getActivity(), jObj.getString("id")));
                short price = 0;
                try {
                    // The price is stored as a short; a preset without a price gets 0.
                    price = (short) jObj.getInt("price");
                } catch (JSONException e) {
                }

                tempItem.put("price", price);

                short presetId = -1;
                try {
                    // The id is stored as a short; a missing id gives -1, which the open-count
                    // code treats as having no id.
                    presetId = Short.parseShort(jObj.getString("id"));
                } catch (JSONException e) {
                }
                tempItem.put("id", presetId);
                tempItem.put("iconURL", jObj.optString("icon"));
                data.add(tempItem);
            }
        } catch (JSONException | NullPointerException e) {
            // A JSONException or NullPointerException anywhere, such as a null config, discards
            // the rows built so far and uses the built-in option names instead.
            data = createFallbackList();
        }
        String[] arrayFrom = {"name"};
        int[] arrayTo = {R.id.name};

        // Without an activity no adapter is made, and the caller receives null.
        if (getActivity() != null) {
            adapter = new MainMenuAdapter(getActivity(), data, R.layout.list_item_presets,
                    arrayFrom, arrayTo, (byte) 1);

            if (0 != 0) {
                adapter.setAdPositions((ArrayList) null);
            }
            // Gives the adapter a reference back to this fragment.
            adapter.setFragment(this);
        }

        return adapter;
    }

    MainMenuAdapter createRecordsAdapter() {
        MainMenuAdapter adapter;
        // The runtime check applies only from API 23; older versions rely on the install-time
        // grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getContext(), READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            MainActivity activity = (MainActivity) getActivity();
            // When a rationale is due, a popup with request code 176 is shown, and its OK result
            // makes onActivityResult ask again; otherwise permission is requested directly. Either
            // way the screen shows the permission message until it is rebuilt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), READ_EXTERNAL_STORAGE)) {
                PresetUtils.showFragmentPopup(this, R.string.attention, R.string.permission_request_read_records, -1, R.string.allow,
                        R.string.deny, true, 176);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{READ_EXTERNAL_STORAGE}, 176);
            }
            adapter = createInfoAdapter(getResources().getString(R.string.permission_request_read_records));
        } else {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                dir = new File(PresetUtils.getExternalPath(getResources().getString(R.string.records_folder)));

                if (!dir.exists()) {
                    adapter = createInfoAdapter(getResources().getString(R.string.no_records));
                } else {
                    String[] recordsList = dir.list();
                    if (null == recordsList || recordsList.length == 0) {
                        adapter = createInfoAdapter(getResources().getString(R.string.no_records));
                    } else {
                        List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < recordsList.length; i++) {
                            HashMap<String, String> temp = new HashMap<String, String>();
                            // fullName is kept apart from the displayed name, and the click path
                            // is built from fullName.
                            temp.put("fullName", recordsList[i]);
                            temp.put("name", recordsList[i]);
                            data.add(temp);
                        }
                        String arrayFrom[] = {"name"};
                        int arrayTo[] = {R.id.name};
                        adapter = new MainMenuAdapter(DrumPadMachineApplication.getInstance(), data, R.layout.menu_item, arrayFrom, arrayTo, (byte) 2);
                    }
                }
            } else {
                adapter = createInfoAdapter(getResources().getString(R.string.ext_storage_not_available));
            }
            // setFragment is reached only when permission is already granted or not needed; the
            // permission-message adapter above skips it.
            adapter.setFragment(this);
        }
        return adapter;
    }

    void bindPresetItem(JSONObject jObj, ViewGroup viewGroup) {
        // optString returns an empty value for a missing id, so a preset without an id opens
        // nothing.
        String presetId = jObj.optString("id");
        if (!presetId.isEmpty()) {
            // If this was not already known, remove "new"-mark, and mark as opened
            if (!PresetUtils.isPresetOpened(getActivity(), presetId)) {
                PresetUtils.markPresetOpened(getActivity(), presetId);
                viewGroup.findViewById(R.id.newIndicator).setVisibility(View.GONE);
            }
            // The preview opens on every tap, and the row's pic view is passed along.
            PresetUtils.openPresetPreview(jObj, getActivity(), viewGroup.findViewById(R.id.pic));
        }
    }

    private ArrayList<HashMap<String, Object>> createFallbackList() {
        ArrayList<HashMap<String, Object>> data = new ArrayList<>();
        // The two arrays are read in parallel: names[i] is shown, and optionsNames[i] is loaded
        // only when that row is tapped.
        final String[] names = PresetUtils.getAllOptionNames();
        final String[] optionsNames = PresetUtils.getOptionNames();
        for (int i = 0; i < names.length; i++) {
            HashMap<String, Object> tempItem = new HashMap<>();
            tempItem.put("name", names[i]);
            final int index = i;
            tempItem.put("clickHandler", new ClickHandler() {
                @Override
                public void handleClick(View view) {
                    try {
                        JSONObject presetJson = AdHelper.loadPreset(optionsNames[index]).toJson(false);
                        bindPresetItem(presetJson, (ViewGroup) view);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            data.add(tempItem);
        }
        return data;
    }

    /**
     * Handles a tap according to viewType. The main menu maps the tapped position to a MenuItems
     * entry; the other screens read row data from the current adapter or from dir.
     */
    public void onMenuItemClick(AbsListView parent, View v, int position, long id) {
        Activity activity = getActivity();

        switch (viewType) {
            case 0:

                // The entry at the tapped position decides the action; an entry with no matching
                // branch does nothing.
                if (menuItems[position] == MenuItems.OPEN_PRESET) {
                    ((MainActivity) getActivity()).openInnerScreen((byte) 1, 7861);
                    ((MainActivity) activity).showInterstitialIfDue();

                } else if (menuItems[position] == MenuItems.OPEN_RECORDS) {
                    ((MainActivity) getActivity()).showMenuScreen((byte) 2, true);
                    ((MainActivity) activity).showInterstitialIfDue();

                } else if (menuItems[position] == MenuItems.GET_COINS) {
                    ((MainActivity) getActivity()).openInnerScreen((byte) 5, -1);

                } else if (menuItems[position] == MenuItems.PITCH) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    // The menu state is set before the menu closes.
                    mainActivity.setMenuState((byte) 1);
                    mainActivity.closeMenu();

                } else if (menuItems[position] == MenuItems.VIDEO) {
                    ((MainActivity) getActivity()).openInnerScreen((byte) 7, -1);
                    ((MainActivity) activity).showInterstitialIfDue();

                } else if (menuItems[position] == MenuItems.MORE_APPS) {
                    ((MainActivity) getActivity()).showMenuScreen((byte) 6, true);

                } else if (menuItems[position] == MenuItems.FACEBOOK) {
                    ((MainActivity) getActivity()).closeMenu();
                    // The event is logged before leaving the app; if no app can open the page, an
                    // info popup is shown instead.
                    PresetUtils.logEvent("user_go_to_facebook", "user_action");

                    Intent facebookIntent = new Intent(Intent.ACTION_VIEW);

                    facebookIntent.setData(Uri.parse("https://www.facebook.com/exampleapp"));

                    try {
                        startActivity(facebookIntent);
                    } catch (ActivityNotFoundException e) {
                        PresetUtils.showActivityPopup(getActivity(), R.string.info, R.string.please_install_web_browser_or_facebook_app, -1, R.string.ok, -1, false, -1);
                    }

                } else if (menuItems[position] == MenuItems.VK) {
                    ((MainActivity) getActivity()).closeMenu();
                    PresetUtils.logEvent("user_go_to_vkontakte", "user_action");

                    Intent vkontakteIntent = new Intent(Intent.ACTION_VIEW);
                    vkontakteIntent.setData(Uri.parse("http://vk.com/exampleapp"));

                    try {
                        startActivity(vkontakteIntent);
                    } catch (ActivityNotFoundException e) {
                        PresetUtils.showActivityPopup(getActivity(), R.string.info, R.string.please_install_web_browser_or_vk_app, -1, R.string.ok, -1, false, -1);
                    }

                } else if (menuItems[position] == MenuItems.SETTINGS) {
                    ((MainActivity) getActivity()).openInnerScreen((byte) 3, -1);

                    // The interstitial after opening settings appears only when rating is enabled.
                    if (DrumPadMachineApplication.isRatingEnabled()) {
                        AdHelper.showInterstitial(activity);
                    }

                } else if (menuItems[position] == MenuItems.CONTACT_US) {
                    ((MainActivity) getActivity()).closeMenu();
                    PresetUtils.sendFeedbackEmail(getActivity());

                } else if (menuItems[position] == MenuItems.DOWNLOAD_DPM) {
                    // If that package is installed it is launched; otherwise its store page is
                    // opened.
                    if (PresetUtils.isPackageInstalled(activity, "com.melvatia.drumpadmachine")) {
                        startActivity(activity.getPackageManager().getLaunchIntentForPackage("com.melvatia.drumpadmachine"));
                    } else {
                        StoreLinks.openDpmStore(getActivity());
                    }

                } else if (menuItems[position] == MenuItems.PRIVACY_POLICY) {

                    // Shows the bundled privacy policy page; the OK button dismisses the popup.
                    final HtmlPopupFragment popup = HtmlPopupFragment.newInstance("file:///android_asset/DPMAndroidPrivacyPolicyv1.0.html", R.string.ok);
                    popup.setButtonListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popup.dismiss();
                        }
                    });
                    popup.show(getFragmentManager(), "ppDialog");
                }
                break;
            case 1:
                // Preset rows carry their own handlers; a row without one ignores the tap.
                ClickHandler handler = ((MainMenuAdapter) adapter).getClickHandler(position);
                if (handler != null) {
                    handler.handleClick(v);
                }
                break;
            case 2:
                // The sequencer is reset before playback starts. The record path is dir plus "/"
                // plus the row's fullName.
                SoundManager.resetSequencer();
                Intent play = new Intent(getActivity(), PlayRecordActivity.class);
                play.putExtra("record_path", dir.getPath() + "/" + ((HashMap) adapter.getItem(position)).get("fullName"));
                startActivity(play);
                break;
            case 5:
                AdHelper.handleMenuItem((byte) 5, this, position);
                break;
            case 6:
                ((MainMenuAdapter) adapter).runClickHandler(position);
                break;
            case 7:
                // The URL comes from the video ids stored in the adapter when the feed was parsed.
                String url = ((MainMenuAdapter) adapter).getVideoUrl(position);
                Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                videoIntent.setData(Uri.parse(url));

                try {
                    startActivity(videoIntent);
                } catch (ActivityNotFoundException e) {
                    PresetUtils.showPopupSimple(getActivity(), R.string.error, R.string.can_not_open_link, R.string.ok);
                    // Breaking here skips the slide transition when no app could open the link.
                    break;
                }
                getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                break;
            case 8:
                // Reads the file name from the tapped row; the host activity must be a
                // PickSampleActivity to receive the full sample path.
                HashMap<String, String> item = (HashMap<String, String>) listView.getAdapter().getItem(position);

                String name = item.get("name");
                ((PickSampleActivity) activity).onSampleSelected(PresetUtils.getExternalPath("Drumpad Machine Dev Samples") + "/" + name);
                break;
            default:
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2564 rebuilds the records list with postAdapter after an OK result. 176 is the rationale
        // popup from createRecordsAdapter, and an OK result there asks for the permission again.
        switch (requestCode) {
            case 2564:
                if (resultCode == RESULT_OK) {
                    postAdapter(createRecordsAdapter());
                }
                break;
            case 176:
                if (resultCode == RESULT_OK) {
                    ActivityCompat.requestPermissions((MainActivity) getActivity(), new String[]{READ_EXTERNAL_STORAGE}, 176);
                }
        }
    }

    public void setViewType(byte type) {
        viewType = type;
    }

    public byte getViewType() {
        return viewType;
    }

    public File getDir() {
        return dir;
    }

    /**
     * Per-row action stored under "clickHandler" in preset rows; it receives the tapped row's
     * view.
     */
    interface ClickHandler {
        void handleClick(View view);
    }


    /**
     * Main-menu entries; onMenuItemClick picks an action by comparing menuItems[position] with
     * these constants.
     */
    protected enum MenuItems {
        OPEN_PRESET,
        OPEN_RECORDS,
        GET_COINS,
        PITCH,
        VIDEO,
        MORE_APPS,
        FACEBOOK,
        VK,
        SETTINGS,
        CONTACT_US,
        DOWNLOAD_DPM,
        PRIVACY_POLICY
    }
}
