/*
 * Drives turn-by-turn guidance over a GraphHopper InstructionList that the host activity supplies
 * through NavigationCallback. The view starts in a prepare state. The go button sets started and
 * switches to the hints view. After that, each onLocationChanged call finds the nearest
 * instruction, measures the distance to its first point, sums the remaining route length and
 * updates the hint text, icon and distances. Voice output goes through listener.announce, and two
 * sets record which instructions were already spoken or warned, so each is announced at most once
 * per threshold. The started flag survives recreation through onSaveInstanceState and
 * restoreState.
 */
package com.beldario.appid1849.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;
import com.beldario.appid1849.R;
import com.beldario.appid1849.callbacks.NavigationCallback;
import com.beldario.appid1849.helper.DirectionsLang;
import com.beldario.appid1849.helper.LogUtils;
import com.beldario.appid1849.holder.NavigatorViewHolder;

import java.util.HashSet;
import java.util.Locale;

public class NavigatorFragment extends Fragment implements View.OnClickListener {

    public static NavigatorFragment newInstance(double distance, int titleColor, int statusBarHeight) {
        final NavigatorFragment fragment = new NavigatorFragment();
        Bundle bundle = new Bundle();
        bundle.putDouble("distance", distance);
        bundle.putInt("titleColor", titleColor);
        bundle.putInt("statusBarHeight", statusBarHeight);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Built in onCreateView; every method that touches the UI relies on it, so none of them may
     * run before the view exists.
     */
    private NavigatorViewHolder views;

    private NavigationCallback listener;
    private boolean started = false;
    /**
     * Instructions already announced on close approach (under 75 m), so the announcement does not
     * repeat on every location update.
     */
    private HashSet<Instruction> spokenInstructions = new HashSet<>();
    /**
     * Instructions already warned in the 250 to 350 m window. This set is kept apart from the
     * spoken set, so one instruction can get both the early warning and the close announcement.
     */
    private HashSet<Instruction> warnedInstructions = new HashSet<>();
    /**
     * Recorded even before navigation starts, so the reload button can tell whether any location
     * has arrived.
     */
    private Location lastLocation;

    /**
     * The host context must implement NavigationCallback; any other host fails here with a
     * ClassCastException instead of at first use.
     */
    @Override
    public void onAttach(Context context) {
        Log.d("NavigatorFragment", "onAttach");
        super.onAttach(context);
        try {
            listener = (NavigationCallback) context;
        } catch(ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFavorite");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.navigator, container, false);

        Button goButton = (Button) v.findViewById(R.id.navigator_go);
        goButton.setOnClickListener(this);

        Button cancelButton = (Button) v.findViewById(R.id.navigator_cancel);
        cancelButton.setOnClickListener(this);

        LinearLayout prepareNavigatorRootView = (LinearLayout) v.findViewById(R.id.navigator_prepare_root);

        FrameLayout hintsRootView = (FrameLayout) v.findViewById(R.id.navigator_hints_root);
        TextView purposeDistanceTv = (TextView) v.findViewById(R.id.navigator_total_distance);
        TextView nextHintDistanceTv = (TextView) v.findViewById(R.id.navigator_next_hint_dist);
        TextView nextHintTv = (TextView) v.findViewById(R.id.navigator_next_hint_text);
        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.navigator_next_hint_loader);

        ImageButton close = (ImageButton) v.findViewById(R.id.navigator_close);
        close.setOnClickListener(this);

        Button reload = (Button) v.findViewById(R.id.navigator_reload);
        reload.setOnClickListener(this);

        LinearLayout reloadRootView = (LinearLayout) v.findViewById(R.id.navigator_reload_root);
        LinearLayout navigatorRoot = (LinearLayout) v.findViewById(R.id.navigator_root);
        ImageView directionIv = (ImageView) v.findViewById(R.id.navigator_hint_iv);
        TextView distanceTv = (TextView) v.findViewById(R.id.navigator_info_distance);

        views = new NavigatorViewHolder(goButton, cancelButton, prepareNavigatorRootView, hintsRootView,
                purposeDistanceTv, nextHintDistanceTv, nextHintTv, progressBar, navigatorRoot, reloadRootView,
                directionIv, distanceTv);

        // Called after views is assigned, because restoreState writes to the views and may start
        // navigation.
        restoreState(savedInstanceState);

        return v;
    }

    /**
     * Nothing is shown until started is true and the callback returns a non-empty instruction
     * list; a null location is stored but otherwise ignored.
     */
    public void onLocationChanged(Location newLocation) {
        lastLocation = newLocation;
        InstructionList instructions = listener.getInstructions();
        if(started && instructions != null && !instructions.isEmpty() && newLocation != null) {
            // 3000 is passed to find as its distance limit; if no instruction is found, the hint
            // view stays unchanged.
            Instruction nextInstruction = instructions.find(newLocation.getLatitude(), newLocation.getLongitude(), 3000);
            if(nextInstruction != null) {
                float distance = distanceToInstruction(nextInstruction, newLocation);
                double remainingDistance = computeRemainingDistance(nextInstruction, instructions, distance);
                LogUtils.debug("NavigatorFragment", "instruction: " + nextInstruction.toString());
                LogUtils.debug("NavigatorFragment", "sign: " + nextInstruction.getSign());

                // When the callback rejects the location, the reload row is shown and the hint is
                // left as it was; an accepted location hides that row again.
                if(!listener.acceptLocation(newLocation)) {
                    views.reloadRoot.setVisibility(View.VISIBLE);
                } else {
                    views.reloadRoot.setVisibility(View.GONE);
                    showInstruction(nextInstruction.getTurnDescription(new DirectionsLang(getContext())), distance, nextInstruction, remainingDistance);
                }
            }
        }
    }

    /**
     * Adds the length of the next instruction, and of every instruction after it in list order, to
     * the distance already measured to the next one. For example, with lengths 100, 200 and 300,
     * the second as next and 40 m to reach it, the result is 40 + 200 + 300 = 540.
     */
    private double computeRemainingDistance(Instruction nextInstruction, InstructionList instructions, float distance) {
        double remainingDistance = distance;
        boolean counting = false;
        for(Instruction instruction : instructions) {
            // Once a match is found, counting stays true, so every later instruction is included;
            // if nothing matches, only the passed distance is returned.
            if(instruction.equals(nextInstruction)) {
                counting = true;
            }
            if(counting) {
                remainingDistance += instruction.getDistance();
            }
        }
        return remainingDistance;
    }

    /**
     * Measures the straight-line distance in metres from the location to the instruction's first
     * point; an instruction without points yields -1.
     */
    private float distanceToInstruction(Instruction nextInstruction, Location newLocation) {
        if(nextInstruction.getPoints().size() > 0) {
            Location toLocation = new Location("toLocation");
            toLocation.setLatitude(nextInstruction.getPoints().getLatitude(0));
            toLocation.setLongitude(nextInstruction.getPoints().getLongitude(0));
            return toLocation.distanceTo(newLocation);
        }
        return -1;
    }

    private void showInstruction(String instruction, double distance, Instruction instructionObj, double remainingDistance) {
        views.nextHintLoader.setVisibility(View.GONE);
        views.nextHintText.setText(instruction);
        views.nextHintDistance.setVisibility(View.VISIBLE);
        views.nextHintDistance.setText(formatDistance(distance));
        views.infoDistance.setText(formatDistance(remainingDistance));

        views.hintImage.setImageDrawable(getTurnDrawable(instructionObj.getSign()));
        // The close announcement fires once per instruction; reaching the finish instruction also
        // asks the callback to recalculate.
        if(distance < 75 && !spokenInstructions.contains(instructionObj)) {
            spokenInstructions.add(instructionObj);
            listener.announce(instruction);
            if(instructionObj.getSign() == Instruction.FINISH) {
                listener.recalculate();
            }
        }

        // The early warning fires once per instruction while it is 250 to 350 m away. With a
        // Russian default locale, a Russian prefix naming the 300 m distance is added; other
        // locales hear the bare instruction.
        if(distance > 250 && distance < 350 && !warnedInstructions.contains(instructionObj)) {
            warnedInstructions.add(instructionObj);
            if(Locale.getDefault().getLanguage().equals("ru")) {
                listener.announce("Через 300 метров " + instruction);
            } else {
                listener.announce(instruction);
            }
        }
    }

    /**
     * Signs without a matching case, including the finish sign, give null, which clears the image.
     */
    private Drawable getTurnDrawable(int sign) {
        switch(sign) {
            case Instruction.TURN_SHARP_LEFT: return getResources().getDrawable(R.drawable.sharp_left);
            case Instruction.TURN_LEFT: return getResources().getDrawable(R.drawable.left);
            case Instruction.TURN_SLIGHT_LEFT: return getResources().getDrawable(R.drawable.slight_left);
            case Instruction.CONTINUE_ON_STREET: return getResources().getDrawable(R.drawable.ahead);
            case Instruction.TURN_SLIGHT_RIGHT: return getResources().getDrawable(R.drawable.slight_right);
            case Instruction.TURN_RIGHT: return getResources().getDrawable(R.drawable.right);
            case Instruction.TURN_SHARP_RIGHT: return getResources().getDrawable(R.drawable.sharp_right);
            default: return null;
        }
    }

    /**
     * Above 1000 m the distance is shown in kilometres with two decimals, otherwise in whole
     * metres: 1500 becomes "1.50" plus the km abbreviation, while exactly 1000 stays "1000" plus
     * the metre abbreviation.
     */
    private String formatDistance(double distance) {
        if(distance > 1000) {
            return String.format(Locale.getDefault(), "%.2f %s", distance / 1000., getString(R.string.km_abbr));
        } else {
            return String.format(Locale.getDefault(), "%.0f %s", distance, getString(R.string.m_abbr));
        }
    }

    /**
     * Both announcement sets are cleared first, so instructions may be announced again after
     * recreation.
     */
    public void restoreState(Bundle bundle) {
        spokenInstructions.clear();
        warnedInstructions.clear();
        Bundle arguments = getArguments();
        if(arguments != null) {
            double distance = arguments.getDouble("distance");
            int titleColor = arguments.getInt("titleColor");
            int statusBarHeight = arguments.getInt("statusBarHeight");
            LogUtils.debug("NavigatorFragment", "statusBarHeight: " + statusBarHeight);
            // The distance argument is printed as given, with two decimals and the kilometre
            // abbreviation; it is not divided by 1000 the way formatDistance does.
            views.totalDistance.setText(String.format(Locale.getDefault(), "%.2f %s", distance, getString(R.string.km_abbr)));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Push the navigator root below the status bar
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) views.navigatorRoot.getLayoutParams();
                params.setMargins(0, statusBarHeight, 0, 0);
                views.navigatorRoot.setLayoutParams(params);
            }
            views.hintsRoot.setBackgroundColor(titleColor);
        }
        if(bundle != null) {
            // The flag comes from onSaveInstanceState; restarting here restores the hints view and
            // shows a hint right away.
            started = bundle.getBoolean("isStarted");
            if(started) {
                startNavigation();
            }
        }
    }

    private void showNavigatingView() {
        views.prepareRoot.setVisibility(View.GONE);
        views.hintsRoot.setVisibility(View.VISIBLE);
    }

    /**
     * Passing in the callback's last known location gives an immediate hint instead of waiting for
     * the next location update.
     */
    private void startNavigation() {
        showNavigatingView();
        onLocationChanged(listener.getLastLocation());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.navigator_go) {
            // started must be set before startNavigation, because onLocationChanged ignores
            // locations while it is false.
            started = true;
            startNavigation();
        } else if(id == R.id.navigator_close || id == R.id.navigator_cancel) {
            // Close and cancel both unmute the voice and ask the callback to recalculate.
            listener.setMuteVoice(false);
            listener.recalculate();
        } else if(id == R.id.navigator_reload) {
            // Reload needs at least one location seen by onLocationChanged; without one, only a
            // toast is shown.
            if(lastLocation != null) {
                listener.recalculate();
                listener.setVisible(true);
                listener.isActive();
            } else {
                Toast.makeText(getContext(), "Error. Location is empty.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        LogUtils.debug("NavigatorFragment", "onSaveInstanceState");
        bundle.putBoolean("isStarted", started);
    }
}
