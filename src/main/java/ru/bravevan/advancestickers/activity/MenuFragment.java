/*
 * Slide-in side menu fragment that lists one row per image pack plus a settings row and reports
 * the chosen row to its host. The host must implement InteractionListener, which receives pack and
 * settings choices and a notice once hiding finishes. onCreateView fills the list, sizes it to its
 * widest row plus 32 dp, and calls prepareShow to park the foreground panel off-screen to the
 * left. showMenu and hideMenu animate the panel's translationX to 0 or to minus its width over 500
 * ms. The _menuShown flag that each one sets when its animation ends decides which of them
 * toggleMenu calls.
 */
package ru.bravevan.advancestickers.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;

import ru.bravevan.advancestickers.R;
import ru.bravevan.advancestickers.adapter.MenuAdapter;
import ru.bravevan.advancestickers.model.ImagesConfig;
import ru.bravevan.advancestickers.utils.UnitsHelper;

public class MenuFragment extends Fragment {

    private static final String TAG = "MenuFragment";

    private Context _context		= null;
    private View _view				= null;
    private InteractionListener _listener = null;
    private int _menuWidth = 0;
    private boolean _menuShown = false;

    public MenuFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachInternal(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The SDK check leaves attachment on M and later to the Context overload above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachInternal(activity);
        }
    }

    private void onAttachInternal(Context ctx) {
        _context = ctx;

        // Precondition: the host must implement InteractionListener, or attaching throws a
        // RuntimeException after _context is already stored.
        if (!(ctx instanceof InteractionListener)) {
            throw new RuntimeException(ctx.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        _listener = (InteractionListener) ctx;
    }

    @Override
    public void onDetach() {
        _context = null;
        super.onDetach();
        _listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        _view = view;

        view.findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
            }
        });

        populateMenu();

        prepareShow();

        return view;
    }

    /**
     * Must run after _view is inflated, because it looks up the list inside it.
     */
    private void populateMenu() {
        ListView lstMenu = _view.findViewById(R.id.menu_lst_items);
        ArrayList<String> items = new ArrayList<>();
        for (String pack : ImagesConfig.PACKS) {
            // The "pack_" prefix lets the click handler tell packs from the settings row; a pack
            // id "abc" becomes "pack_abc", and the substring at the click strips it back to "abc".
            items.add("pack_" + pack);
        }
        items.add("settings");

        final MenuAdapter lAdapter = new MenuAdapter(_context, items);
        lstMenu.setAdapter(lAdapter);

        lstMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = (String) parent.getItemAtPosition(position);
                if (item.contentEquals("settings")) {
                    _listener.onMenuWantsToSwitchToSettings();
                } else if (item.startsWith("pack_")) {
                    _listener.onMenuWantsToSwitchToPack(item.substring("pack_".length()));
                }
            }
        });

        // For example, if the widest row measures 200 px and pxFromDp gives 64 for 32 dp, the menu
        // width becomes 264 px.
        _menuWidth = getWidestView(_context, lAdapter) + (int) UnitsHelper.pxFromDp(_context, 32);

        lstMenu.getLayoutParams().width = _menuWidth;
    }

    /**
     * Reuses one convertView across all rows and measures each inside a throwaway FrameLayout
     * parent so the adapter can inflate against it; an empty adapter yields 0.
     */
    public static int getWidestView(Context pCtx, MenuAdapter lAdapter) {
        int maxWidth = 0;
        View view = null;
        FrameLayout fakeParent = new FrameLayout(pCtx);
        int count = lAdapter.getCount();
        for (int i = 0; i < count; i++) {
            view = lAdapter.getView(i, view, fakeParent);
            // An UNSPECIFIED spec on both axes lets each row report its natural width.
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int itemWidth = view.getMeasuredWidth();
            if (itemWidth > maxWidth) maxWidth = itemWidth;
        }
        return maxWidth;
    }

    public boolean isMenuShown() {
        return _menuShown;
    }

    public void prepareShow() {
        ViewGroup fore = _view.findViewById(R.id.menu_fore);
        fore.setVisibility(View.VISIBLE);
        // The measured width stays 0 until a measure pass has run, which is why _menuWidth serves
        // as the fallback below.
        int menuW = fore.getMeasuredWidth();

        _view.forceLayout();

        // Not measured yet: fall back to the width computed from the menu items
        if (menuW == 0) {
            menuW = _menuWidth;
        }
        // A negative translation equal to the full width pushes the panel entirely past the left
        // edge, ready for showMenu to slide it in.
        fore.setTranslationX(-menuW);
    }

    public void showMenu() {
        final ViewGroup fore = _view.findViewById(R.id.menu_fore);
        int menuW = fore.getMeasuredWidth();

        if (menuW == 0) {
            menuW = _menuWidth;
        }

        // Only the end value 0 is given, so the animation starts from the current translation,
        // including a partly hidden position.
        ObjectAnimator animFore = ObjectAnimator.ofFloat(fore, "translationX", .0f);
        animFore.setDuration(500);
        animFore.setInterpolator(new AccelerateDecelerateInterpolator());

        AnimatorSet animSet = new AnimatorSet();
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                fore.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The flag flips only when the slide finishes, so a toggle during the animation
                // still sees the old state.
                _menuShown = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animSet.play(animFore);
        animSet.start();
    }

    public void hideMenu() {
        final View fore = _view.findViewById(R.id.menu_fore);
        int menuW = fore.getMeasuredWidth();

        // The target is minus the measured width, so the panel slides out exactly its own width.
        ObjectAnimator animFore = ObjectAnimator.ofFloat(fore, "translationX", -menuW);
        animFore.setDuration(500);
        animFore.setInterpolator(new AccelerateInterpolator());

        AnimatorSet animSet = new AnimatorSet();
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                _menuShown = false;
                // The listener is cleared in onDetach, and the animation can end after that, hence
                // the null check.
                if (_listener != null) {
                    _listener.onMenuClosed();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        animSet.play(animFore);
        animSet.start();
    }

    /**
     * Relies on _menuShown, which is set only at the end of each animation.
     */
    public void toggleMenu() {
        if (_menuShown) {
            hideMenu();
        } else {
            showMenu();
        }
    }

    /**
     * The host activity receives the pack id without its "pack_" prefix, a settings request, and a
     * callback once the menu has finished hiding.
     */
    public interface InteractionListener {
        void onMenuWantsToSwitchToPack(String lPackId);
        void onMenuWantsToSwitchToSettings();
        void onMenuClosed();
    }

}
