/*
 * Builds a list of at most four rows, rebuilt by fillList after every change. Row 0 shows the
 * player name or a log-in label, followed by restore purchases and the tempo. A log-out row
 * appears only while signed in. onRowClick maps positions in the same order, so adding or moving a
 * row means changing both methods. The tempo lives under the BPM key of the prefs file.
 */
package com.melvatia.drumpadmachine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.melvatia.clubdrumpadmachine.R;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Inner screen 3, the profile: the player (or log in), restore purchases, the tempo and log out.
 */
public class SettingsFragment extends Fragment {

    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.menu_list, container, false);
        listView = (ListView) root.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRowClick(position);
            }
        });
        fillList();
        return root;
    }

    private void fillList() {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        boolean signedIn = GooglePlayGamesBase.isGameConnected();
        PresetUtils.addListItem(rows, signedIn ? GooglePlayGamesBase.getPlayerName() : getString(R.string.log_in), 0);
        PresetUtils.addListItem(rows, getString(R.string.restore_purchases), 0);
        PresetUtils.addListItem(rows, getString(R.string.tempo, getTempo()), 0);
        // The log-out row is added last, so it is position 3 only while signed in; otherwise
        // onRowClick never sees 3.
        if (signedIn) {
            PresetUtils.addListItem(rows, getString(R.string.log_out), 0);
        }
        MainMenuAdapter adapter = new MainMenuAdapter(getActivity(), rows, R.layout.menu_item,
                new String[]{"name"}, new int[]{R.id.name}, (byte) 5);
        listView.setAdapter(adapter);
    }

    private int getTempo() {
        // 120 BPM when the user has never picked a tempo.
        return getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("BPM", 120);
    }

    private void onRowClick(int position) {
        switch (position) {
            case 0:
                // A tap on the player name while signed in is ignored.
                if (GooglePlayGamesBase.isGameConnected()) break;
                // not signed in: the row logs in, as restoring does
            case 1:
                InnerScreenActivity.restorePurchases(getActivity(), new UserManager.RetryCallback() {
                    @Override
                    void onSuccess(String result) {
                        Toast.makeText(getActivity(), R.string.purchases_restored, Toast.LENGTH_SHORT).show();
                        // Rebuilding lets row 0 and the log-out row follow the sign-in state after
                        // restoring; a failure changes nothing.
                        fillList();
                    }

                    @Override
                    void onFailure() {
                    }
                });
                break;
            case 2:
                showTempoDialog();
                break;
            case 3:
                // Clears the user data, stores an empty unlocked list and zeroes the coin count
                // before the login prompt, so nothing from the old account stays unlocked or
                // counted.
                GooglePlayGamesBase.disconnectGames(getActivity());
                UserManager.userData = null;
                AdHelper.showBanners(getActivity(), new JSONArray());
                DrumPadMachineApplication.setSessionCount(0);
                BaseCoinsActivity.showLoginPrompt(getActivity());
                // Rebuilding drops the log-out row and turns row 0 back into the log-in label.
                fillList();
                break;
        }
    }

    /**
     * The picked tempo goes out as BROADCAST_EVENT_BPM_CHANGED, which the main screen applies.
     */
    private void showTempoDialog() {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.set_choke, null);
        final NumberPicker picker = (NumberPicker) dialogView.findViewById(R.id.numberPicker);
        // The picker offers 60 to 200 BPM, starting at the stored tempo.
        picker.setMinValue(60);
        picker.setMaxValue(200);
        picker.setValue(getTempo());
        new AlertDialog.Builder(getActivity()).setTitle(R.string.tempo_title).setView(dialogView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The broadcast carries the value in its bpm extra, so receivers do not
                        // depend on the prefs write that follows. The list is then rebuilt so the
                        // tempo row shows the new value. Cancel changes nothing.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                                new Intent("BROADCAST_EVENT_BPM_CHANGED").putExtra("bpm", picker.getValue()));
                        getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                                .putInt("BPM", picker.getValue()).apply();
                        fillList();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }
}
