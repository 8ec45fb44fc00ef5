/*
 * Sends a pack to WhatsApp with an enabling intent whose extras carry the pack id, this app's
 * provider authority and the pack's display name. It then waits for the answer under RC_ADD_PACK.
 * Subclasses supply onPackAdded, which runs only when that request comes back with RESULT_OK; a
 * cancel or another request's result is ignored. When no installed app handles the action, a long
 * toast is shown instead.
 */
package ru.bravevan.advancestickers.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import ru.bravevan.advancestickers.R;
import ru.bravevan.advancestickers.provider.StickerContentProvider;

/**
 * Hands a sticker pack to WhatsApp, which then reads it through StickerContentProvider.
 */
public abstract class AddStickerPackActivity extends FragmentActivity {

    // (arbitrary) request code for adding a pack
    static final int RC_ADD_PACK = 200;

    protected void addStickerPackToWhatsApp(String identifier, String stickerPackName) {
        Intent intent = new Intent("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", identifier);
        intent.putExtra("sticker_pack_authority", StickerContentProvider.AUTHORITY);
        intent.putExtra("sticker_pack_name", stickerPackName);
        try {
            // startActivityForResult throws ActivityNotFoundException when no activity matches the
            // action, so the catch is the path taken when WhatsApp is not installed.
            startActivityForResult(intent, RC_ADD_PACK);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.add_pack_no_whatsapp, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_ADD_PACK && resultCode == RESULT_OK) {
            onPackAdded();
        }
    }

    protected abstract void onPackAdded();
}
