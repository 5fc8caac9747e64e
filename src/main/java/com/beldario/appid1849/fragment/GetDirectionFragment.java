/*
 * Hosts a panel that slides down into place when its view is created, holding from and to buttons,
 * a walk/car toggle, a swap control and a generate button. Pressing from or to expands a
 * bottom-sheet option list and records which end was pressed. A pick in that list goes to the
 * PlayerCallback host together with that end, and the sheet then collapses. The route type is kept
 * through Prefs and restored on each view creation. Closing, or generating while the host is not
 * active, slides the panel up and then asks the host to close directions.
 */
package com.beldario.appid1849.fragment;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beldario.appid1849.R;
import com.beldario.appid1849.adapter.DirectionsAdapter;
import com.beldario.appid1849.callbacks.PlayerCallback;
import com.beldario.appid1849.helper.Prefs;
import com.beldario.appid1849.listeners.RecyclerTouchListener;

/**
 * Drawer to get directions between points
 */

public class GetDirectionFragment extends Fragment implements View.OnClickListener {

    /**
     * Panel moved by slideIn and slideOut; kept hidden until slideIn shows it.
     */
    private LinearLayout drawerContainer;
    /**
     * Drives the option list as a bottom sheet: openDrawer expands it and closeDrawer collapses
     * it.
     */
    private BottomSheetBehavior sheetBehavior;
    /**
     * Read only in onCreateView, so setBackgroundColor must be called before the view is created;
     * the default 0 is fully transparent.
     */
    private int backgroundColor = 0;
    /**
     * Overlay shown while the sheet is open; tapping it closes the sheet.
     */
    private View blackBackground;
    /**
     * Which end the sheet was opened for; sent with every option pick.
     */
    private boolean isFromPoint = false;
    private Button fromButton;
    private Button toButton;
    private Button generateButton;
    /**
     * In pixels; set at the end of onCreateView and used by slideIn as the starting offset.
     */
    private int drawerHeight = 0;
    private PlayerCallback listener;
    private ImageView walkButton;
    private ImageView carButton;
    private String fromText = "";
    private String toText = "";
    /**
     * When true, each view creation calls skipTrack and stopAudio on the host.
     */
    private boolean loadHistoryFlag = true;

    public GetDirectionFragment() {
    }

    @Override
    public void onAttach(Context context) {
        Log.d("GetDirectionFragment", "onAttach");
        // Fails fast with a ClassCastException if the host does not implement PlayerCallback,
        // since every control calls into listener.
        super.onAttach(context);
        try {
            listener = (PlayerCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnDirections");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Runs after onCreateView returns, so drawerContainer and drawerHeight are already set
        // when slideIn reads them.
        super.onViewCreated(view, savedInstanceState);
        slideIn();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.get_directions_fragment, container, false);
        View closeButton = view.findViewById(R.id.get_directions_drawer_close);
        closeButton.setOnClickListener(this);
        blackBackground = view.findViewById(R.id.get_directions_drawer_black_fon);
        blackBackground.setOnClickListener(this);
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.get_directions_drawer_rv);
        rv.addOnItemTouchListener(new RecyclerTouchListener(getContext(), rv,
                new RecyclerTouchListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // Positions 0, 1 and 2 each send isFromPoint to a different host method; any other
                // position only closes the sheet.
                if (position == 0) {
                    listener.setVisible(isFromPoint);
                }
                if (position == 1) {
                    listener.setPlaying(isFromPoint);
                }
                if (position == 2) {
                    listener.setEnabled(isFromPoint);
                }
                closeDrawer();
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        DirectionsAdapter adapter = new DirectionsAdapter(getContext());
        rv.setAdapter(adapter);

        // BottomSheetBehavior.from throws IllegalArgumentException unless rv's layout params carry
        // a bottom-sheet behavior in a CoordinatorLayout. A peek height of 0 leaves nothing
        // visible when collapsed.
        sheetBehavior = BottomSheetBehavior.from(rv);
        sheetBehavior.setPeekHeight(0);
        drawerContainer = (LinearLayout) view.findViewById(R.id.get_directions_drawer_ll);
        drawerContainer.setBackgroundColor(backgroundColor);
        drawerContainer.setVisibility(View.GONE);

        walkButton = (ImageView) view.findViewById(R.id.get_directions_drawer_walk);
        carButton = (ImageView) view.findViewById(R.id.get_directions_drawer_car);
        carButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useCarRoute();
            }
        });
        walkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useFootRoute();
            }
        });

        fromButton = (Button) view.findViewById(R.id.get_directions_drawer_from);
        // Texts set before view creation replace the layout's labels; an empty string keeps the
        // layout's label.
        if (!fromText.isEmpty()) {
            fromButton.setText(fromText);
        }
        toButton = (Button) view.findViewById(R.id.get_directions_drawer_to);
        if (!toText.isEmpty()) {
            toButton.setText(toText);
        }

        generateButton = (Button) view.findViewById(R.id.get_directions_drawer_generate);
        ImageView changeButton = (ImageView) view.findViewById(R.id.get_directions_drawer_change);
        if (changeButton != null) {
            changeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.swapEnds();
                }
            });
        }

        bindFromButton();
        bindToButton();
        generateButton.setOnClickListener(this);

        Log.d("GetDirectionFragment", "isLoadHistory: " + loadHistoryFlag);

        if (loadHistoryFlag) {
            listener.skipTrack();
            listener.stopAudio();
        }

        // Restores the last saved route type; the chosen method also saves it again.
        if (Prefs.isRoteTypeFoot()) {
            useFootRoute();
        } else {
            useCarRoute();
        }

        // Converts 190 dp to pixels; for example, density 2.0 gives 380, the distance above its
        // place where slideIn starts the panel.
        float density = getContext().getResources().getDisplayMetrics().density;
        drawerHeight = (int) (190 * density);
        return view;
    }

    /**
     * An alpha of 255 is opaque and 130 dims the unselected mode; false is saved to mean car.
     */
    private void useCarRoute() {
        carButton.setAlpha(255);
        walkButton.setAlpha(130);
        Prefs.setRouteType(false);
    }

    private void useFootRoute() {
        carButton.setAlpha(130);
        walkButton.setAlpha(255);
        Log.d("GetDirectionFragment", "foot");
        Prefs.setRouteType(true);
    }

    /**
     * Must be called after onCreateView, because it uses blackBackground and sheetBehavior.
     */
    public void openDrawer(boolean isFrom) {
        this.isFromPoint = isFrom;
        blackBackground.setVisibility(View.VISIBLE);
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Tells the host first; runs for option picks and overlay taps alike.
     */
    public void closeDrawer() {
        listener.onDrawerClosed();
        blackBackground.setVisibility(View.GONE);
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Only takes effect once the view exists; before that, use setToText.
     */
    public void setToLabel(String text) {
        if (toButton != null) {
            toButton.setText(text);
        }
    }

    public void setFromLabel(String text) {
        if (fromButton != null) {
            fromButton.setText(text);
        }
    }

    private void bindToButton() {
        toButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDrawer(false);
            }
        });
    }

    private void bindFromButton() {
        fromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDrawer(true);
            }
        });
    }

    /**
     * Moves the panel up by its own current height over 250 ms. closeDirections is called only
     * when the animation ends, since the cancel callback does nothing.
     */
    public void slideOut() {
        drawerContainer.animate().setDuration(250).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.closeDirections();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).translationY(-drawerContainer.getHeight());
    }

    /**
     * Places the panel drawerHeight pixels above its place and animates it back to 0 over 250 ms.
     * Setting a listener here replaces any earlier listener on the view's animator, so the one
     * from slideOut does not fire.
     */
    public void slideIn() {
        drawerContainer.setTranslationY(-drawerHeight);
        drawerContainer.setVisibility(View.VISIBLE);
        drawerContainer.animate().setDuration(250).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).translationY(0);
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    @Override
    public void onClick(View view) {
        // The checks are independent. Generate slides the panel out only when listener.isActive()
        // is false; otherwise the panel stays open.
        if (view.getId() == R.id.get_directions_drawer_black_fon) {
            closeDrawer();
        }
        if (view.getId() == R.id.get_directions_drawer_close) {
            slideOut();
        }
        if (view.getId() == R.id.get_directions_drawer_generate) {
            if (!listener.isActive()) {
                slideOut();
            }
        }
    }

    /**
     * Read only in onCreateView; for a view that already exists, use setFromLabel.
     */
    public void setFromText(String fromText) {
        this.fromText = fromText;
    }

    public void setToText(String toText) {
        this.toText = toText;
    }

    /**
     * Read only in onCreateView, so it must be set before the view is created to change that run.
     */
    public void setLoadHistory(boolean loadHistoryFlag) {
        this.loadHistoryFlag = loadHistoryFlag;
    }
}
