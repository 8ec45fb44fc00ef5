/*
 * A settings screen that shows a formatted block of text and lets the user restore purchases or
 * close the screen, passing both requests to the host activity through InteractionListener. A
 * progress view, settings_waiter, is shown when a restore starts and hidden on close or when the
 * host calls onNeedToHideWaiter. Its visibility also serves as the restoring state that
 * isRestoringPurchases reads. The host must be an Activity that implements the listener, because
 * showWaiter casts the context to Activity to post work to the UI thread.
 */
package ru.bravevan.advancestickers.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import ru.bravevan.advancestickers.R;

public class SettingsFragment extends Fragment {

    static final private String TAG = "Settings";

    private Context _context = null;
    private View _view = null;
    private InteractionListener _listener = null;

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
     * A host that does not implement InteractionListener fails here with a RuntimeException.
     */
    private void onAttachInternal(Context context)
    {
        _context = context;

        if (context instanceof InteractionListener) {
            _listener = (InteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        _context = null;
        super.onDetach();

        _listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        _view = view;

        String text = _context.getResources().getString(R.string.settings_placeholder);
        SpannableStringBuilder strSpans = new SpannableStringBuilder(text);

        // Make the first line of every section after the first one bold.
        String[] sections = TextUtils.split(text, "\n\n");
        // Starting at 1 leaves the first section plain. Example: "Intro\n\nRestore\nText" splits
        // into "Intro" and "Restore\nText", so only "Restore" becomes bold.
        for(int i = 1; i < sections.length; i++) {
            String[] paragraphs = TextUtils.split(sections[i], "\n");
            // Offsets are taken from the full text because the span is set on strSpans, which
            // holds the whole string, not just this section.
            int start = text.indexOf(paragraphs[0]);
            int end = start + paragraphs[0].length();
            strSpans.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TextView tv_hello = view.findViewById(R.id.settings_hello);
        tv_hello.setText(strSpans);

        Button btn_restore = _view.findViewById(R.id.settings_btn_restore_purchases);
        // Clearing the transformation method drops the default all-caps styling of the button
        // label.
        btn_restore.setTransformationMethod(null);
        btn_restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The waiter is shown before the request goes out, and it stays visible until
                // onNeedToHideWaiter or the back button hides it.
                SettingsFragment.this.showWaiter(true);

                if (_listener != null) {
                    _listener.onSettingsWantsToRestorePurchases();
                }
            }
        });

        ImageButton btn_back = view.findViewById(R.id.settings_btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the waiter on close makes isRestoringPurchases report false afterwards.
                SettingsFragment.this.showWaiter(false);

                if (_listener != null) {
                    _listener.onSettingsWantsToClose();
                }
            }
        });

        // Swallow clicks so they don't reach views underneath.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return view;
    }

    public interface InteractionListener {
        void onSettingsWantsToClose();
        void onSettingsWantsToRestorePurchases();
    }

    /**
     * Called by the host when restoring ends; isRestoringPurchases returns false once the posted
     * update has run.
     */
    public void onNeedToHideWaiter()
    {
        showWaiter(false);
    }

    /**
     * Posting through runOnUiThread lets callers on any thread use this: on the UI thread the
     * change applies at once, and from other threads it is queued. It needs an attached fragment
     * whose view has been created.
     */
    public void showWaiter(final boolean doShow)
    {
        Activity activity = (Activity)_context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View waiter = _view.findViewById(R.id.settings_waiter);
                // The null check covers a layout that has no waiter view, in which case nothing is
                // changed.
                if (waiter != null) {
                    waiter.setVisibility(doShow ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * Reads the visibility directly, so after a showWaiter call from a background thread it
     * reports the old state until the queued update runs.
     */
    public boolean isRestoringPurchases()
    {
        View waiter = _view.findViewById(R.id.settings_waiter);
        return (waiter != null) && (waiter.getVisibility() == View.VISIBLE);
    }
}
