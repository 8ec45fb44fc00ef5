/*
 * Shows one sticker pack as a grid and passes user actions to the host activity through
 * InteractionListener. Attaching stores the context, the "pack_id" argument and the host as the
 * listener. onCreateView inflates the layout, keeps it in _view, sets up the send button and fills
 * the grid. Swipes across the grid ask the host for the next or previous pack, and a tap on a
 * sticker asks it to open the purchase screen or the share screen. _isCancelTouch links the two
 * grid listeners so that a swipe is not also counted as a tap.
 */
package ru.bravevan.advancestickers.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import java.util.Arrays;
import java.util.List;

import ru.bravevan.advancestickers.R;
import ru.bravevan.advancestickers.adapter.StickersAdapter;
import ru.bravevan.advancestickers.model.ImagesConfig;
import ru.bravevan.advancestickers.utils.AnalyticsHelper;
import ru.bravevan.advancestickers.utils.OnSwipeTouchListener;
import ru.bravevan.advancestickers.utils.UnitsHelper;
import ru.bravevan.advancestickers.utils.WhitelistCheck;

public class PackDisplayFragment extends Fragment {

    static public final String TAG = "PackFragment";

    private Context _context = null;
    private View _view = null;
    private InteractionListener _listener = null;

    /**
     * Set from the arguments on attach and again in onCreateView; every lookup in ImagesConfig and
     * WhitelistCheck uses it.
     */
    private String _packId = null;
    /**
     * Set by any swipe, and cleared on the next ACTION_DOWN or by the click it suppresses, so the
     * item click that ends a swipe is dropped.
     */
    private boolean _isCancelTouch = false;

    public String getPackId()
    {
        return _packId;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        onAttachInternal(context);
    }

    /**
     * On devices below M this deprecated path also runs onAttachInternal; a repeated run just
     * reassigns the same fields.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachInternal(activity);
        }
    }

    /**
     * The fragment must be created with an arguments Bundle holding "pack_id". A host that does
     * not implement InteractionListener fails here with a RuntimeException rather than at the
     * first callback.
     */
    private void onAttachInternal(Context context)
    {
        _context = context;
        _packId = getArguments().getString("pack_id");

        if (context instanceof InteractionListener) {
            _listener = (InteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Clearing the listener lets the null checks in the swipe handlers skip host callbacks once
     * the fragment is detached.
     */
    @Override
    public void onDetach() {
        _context = null;

        super.onDetach();

        _listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _packId = getArguments().getString("pack_id");

        // Create and save view for later update.
        View view = inflater.inflate(R.layout.fragment_pack_display, container, false);
        // _view must be set before updateSendButton and populateGrid run, because both look up
        // their views through it.
        _view = view;

        Button btn_send = view.findViewById(R.id.pack_display_btn_send_to_whatsapp);
        // Clearing the transformation method drops the button's default all-caps styling, so the
        // label shows as written in the resources.
        btn_send.setTransformationMethod(null);

        updateSendButton();

        // Setup grid view.
        GridView stickersGrid = view.findViewById(R.id.pack_display_grid);
        stickersGrid.setOnTouchListener(new OnSwipeTouchListener(_context) {

            // Each new touch starts without the flag, as a swipe that gave no item click leaves it set.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    _isCancelTouch = false;
                }
                return super.onTouch(v, event);
            }

            // A right swipe moves forward through the packs and a left swipe moves back; vertical
            // swipes only set the flag, so they are not taken as a tap.
            public void onSwipeRight() {
                _isCancelTouch = true;

                if (_listener != null) {
                    _listener.onShowNextPack();
                }
            }

            public void onSwipeLeft() {
                _isCancelTouch = true;

                if (_listener != null) {
                    _listener.onShowPrevPack();
                }
            }

            public void onSwipeTop() {
                _isCancelTouch = true;
            }

            public void onSwipeBottom() {
                _isCancelTouch = true;
            }
        });

        stickersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A swipe that ended on an item arrives here as a click; it is consumed once and
                // the flag is reset.
                if (_isCancelTouch) {
                    _isCancelTouch = false;
                    return;
                }

                StickersAdapter gridAdapter = (StickersAdapter) parent.getAdapter();
                String stickerId = gridAdapter.getItem(position);
                // Example: a sticker in the pack's locked list goes to purchase while the pack's
                // "<pack>_full_version" preference is false; once that flag is true, locked
                // stickers go to share like unlocked ones.
                boolean isLocked = ImagesConfig.isImageLocked(stickerId, _packId);
                boolean isFullVersion = ImagesConfig.isFullVersion(_context, _packId);

                // The selection is logged before routing, so taps that lead to the purchase screen
                // are counted as well.
                AnalyticsHelper.registerStickerSelected(_context, _packId, stickerId);

                if (!isFullVersion && isLocked) {
                    _listener.onSwitchToPurchase(_packId);
                } else {
                    _listener.onSwitchToShare(stickerId);
                }
            }
        });

        populateGrid();

        return view;
    }

    /**
     * Can be called again after creation to refresh the label and handler for the pack's current
     * whitelist state. It needs _view from onCreateView and an attached context. Each call
     * replaces the click listener, so only the handler for the current state is active.
     */
    public void updateSendButton()
    {
        final boolean isWhitelisted = WhitelistCheck.isWhitelisted(_context, _packId);
        Button btn = _view.findViewById(R.id.pack_display_btn_send_to_whatsapp);
        if (isWhitelisted) {
            btn.setText(R.string.details_pack_btn_title_pack_added);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertAlreadyAdded();
                }
            });
        } else {
            btn.setText(R.string.details_pack_btn_title_add_pack);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performSendToWhatsapp();
                }
            });
        }
    }

    public void populateGrid()
    {
        GridView stickersGrid = _view.findViewById(R.id.pack_display_grid);
        // AUTO_FIT with a 150 dp column width lets the column count follow the grid width, and
        // STRETCH_SPACING_UNIFORM spreads any leftover space into the gaps. For example, a 480 dp
        // wide grid fits three columns.
        stickersGrid.setNumColumns(GridView.AUTO_FIT);
        stickersGrid.setColumnWidth((int)UnitsHelper.pxFromDp(_context, 150));
        stickersGrid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);

        // An id with no image list gives an empty array, which leaves the grid empty.
        List<String> images = Arrays.asList(ImagesConfig.imagesForPack(_packId));
        StickersAdapter gridAdapter = new StickersAdapter(_context, images, _packId);
        stickersGrid.setAdapter(gridAdapter);

        // Invalidating after setAdapter redraws item views that already exist when populateGrid is
        // called again on a live grid.
        stickersGrid.invalidateViews();
        stickersGrid.invalidate();
    }

    /**
     * Implemented by the host activity; onAttachInternal rejects any other host.
     */
    public interface InteractionListener {
        void onSwitchToPurchase(String packId);
        void onSwitchToShare(String stickerId);
        void onShowNextPack();
        void onShowPrevPack();

        void onSendToWhatsappPressed();
        void onResetPurchasesPressed();
    }

    private void testResetPurchases()
    {
        if (_listener != null) {
            _listener.onResetPurchasesPressed();
        }
    }

    private void performSendToWhatsapp()
    {
        if (_listener != null) {
            _listener.onSendToWhatsappPressed();
        }
    }

    /**
     * Needs an attached fragment, because _context is null after onDetach.
     */
    private void alertAlreadyAdded() {
        new AlertDialog.Builder(_context)
                .setMessage(R.string.alert_pack_already_added)
                .setNeutralButton("OK", null)
                .create().show();
    }
}
