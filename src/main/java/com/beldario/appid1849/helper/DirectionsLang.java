/*
 * Turns GraphHopper routing instruction keys into text from the app's string resources, acting as
 * its Translation. Only tr produces text: it compares the key with a fixed set of instruction
 * names and formats the matching resource with the given parameters, each turned into a string
 * with String.valueOf. Any key it does not match falls through to the unknown string, which
 * receives the key itself as its argument.
 */
package com.beldario.appid1849.helper;

import android.content.Context;
import android.util.Log;

import com.graphhopper.util.Translation;
import com.beldario.appid1849.R;

import java.util.Locale;
import java.util.Map;

public class DirectionsLang implements Translation {

	private static final String LOG_TAG = "Test";
	private Context context;

	/**
	 * The context is kept for every resource lookup made in tr, so it must stay usable for as long
	 * as this object translates.
	 */
	public DirectionsLang(Context context){
		this.context = context;
	}
	/**
	 * None of asMap, getLocale and getLanguage supplies data; each returns null, so callers get
	 * text only through tr.
	 */
	@Override
	public Map<String, String> asMap() {
		return null;
	}

	@Override
	public Locale getLocale() {
		return null;
	}

	@Override
	public String getLanguage() {
		return null;
	}

	@Override
	public String tr(String key, Object... params) {
		Log.d(LOG_TAG, "key: "+key);

		// Each branch tests the key for null, so a null key skips every branch and reaches the
		// unknown string. Keys that take arguments also require those parameters to be non-null.
		// If one is null, no later branch can match the same key, so that case also ends in the
		// unknown string. For example, tr("turn_onto", "left", null) fails the turn_onto test and
		// returns the unknown text formatted with "turn_onto". Two-argument resources receive
		// params[0] and params[1] in that order, and a number such as exit 2 arrives as "2".
		if(key!= null && key.equals("continue"))
			return context.getString(R.string.continue_);
		else if(key!= null &&  key.equals("continue_onto") && params[0] != null)
			return context.getString(R.string.continue_onto, String.valueOf(params[0]));
		else if(key!= null &&  key.equals("turn_left"))
			return context.getString(R.string.turn_left);
		else if(key!= null &&  key.equals("turn_right"))
			return context.getString(R.string.turn_right);
		else if(key!= null &&  key.equals("turn_slight_left"))
			return context.getString(R.string.turn_slight_left);
		else if(key!= null &&  key.equals("turn_slight_right"))
			return context.getString(R.string.turn_slight_right);
		else if(key!= null &&  key.equals("turn_sharp_left"))
			return context.getString(R.string.turn_sharp_left);
		else if(key!= null &&  key.equals("turn_sharp_right"))
			return context.getString(R.string.turn_sharp_right);
		else if(key!= null &&  key.equals("keep_left"))
			return context.getString(R.string.keep_left);
		else if(key!= null &&  key.equals("keep_right"))
			return context.getString(R.string.keep_right);
		else if(key!= null &&  key.equals("turn_onto") && params[0] != null && params[1] != null)
			return context.getString(R.string.turn_onto, String.valueOf(params[0]), String.valueOf(params[1]));
		else if(key!= null &&  key.equals("u_turn"))
			return context.getString(R.string.u_turn);
		else if(key!= null &&  key.equals("finish"))
			return context.getString(R.string.finish);
		else if(key!= null &&  key.equals("off_bike"))
			return context.getString(R.string.off_bike);
		else if(key!= null &&  key.equals("roundabout_enter"))
			return context.getString(R.string.roundabout_enter);
		else if(key!= null &&  key.equals("roundabout_exit") && params[0] != null)
			return context.getString(R.string.roundabout_exit, String.valueOf(params[0]));
		else if(key!= null &&  key.equals("roundabout_exit_onto") && params[0] != null && params[1] != null)
			return context.getString(R.string.roundabout_exit_onto, String.valueOf(params[0]), String.valueOf(params[1]));
		else if(key!= null &&  key.equals("way_contains_ford"))
			return context.getString(R.string.way_contains_ford);
		else if(key!= null &&  key.equals("pt_start_trip") && params[0] != null)
			return context.getString(R.string.pt_start_trip, String.valueOf(params[0]));
		else if(key!= null &&  key.equals("pt_end_trip") && params[0] != null)
			return context.getString(R.string.pt_end_trip, String.valueOf(params[0]));
		else if(key!= null &&  key.equals("pt_transfer_to") && params[0] != null)
			return context.getString(R.string.pt_transfer_to, String.valueOf(params[0]));
		else
			return context.getString(R.string.unknown, key);
	}
}
