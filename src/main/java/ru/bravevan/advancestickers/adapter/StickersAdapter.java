/*
 * Fills the pack grid with one cell per file name, in list order, using the position as the item
 * id. Each getView call decodes the image straight from the app's assets, with no caching. It sets
 * the lock mark by asking ImagesConfig two things: whether the file is locked in this pack, and
 * whether the pack's full version is owned.
 */
package ru.bravevan.advancestickers.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import ru.bravevan.advancestickers.R;
import ru.bravevan.advancestickers.model.ImagesConfig;

/**
 * The pack grid's cells: the sticker from assets/<pack>/<name>, with a lock mark while it is
 * locked and the pack is not full version.
 */
public class StickersAdapter extends BaseAdapter {

    private final Context _context;
    private final List<String> _images;
    private final String _packId;

    public StickersAdapter(Context context, List<String> images, String packId) {
        _context = context;
        _images = images;
        _packId = packId;
    }

    @Override
    public int getCount() {
        return _images.size();
    }

    @Override
    public String getItem(int position) {
        return _images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Recycled cells keep their old image and lock mark, so both are set on every call below;
        // skipping either would leave a previous sticker's state showing.
        if (view == null) {
            view = LayoutInflater.from(_context).inflate(R.layout.item_sticker, parent, false);
        }

        String image = getItem(position);
        ImageView ivSticker = view.findViewById(R.id.sticker_image);
        try (InputStream stream = _context.getAssets().open(_packId + "/" + image)) {
            ivSticker.setImageDrawable(Drawable.createFromStream(stream, image));
        } catch (IOException e) {
            ivSticker.setImageDrawable(null);
        }

        boolean isLocked = ImagesConfig.isImageLocked(image, _packId)
                && !ImagesConfig.isFullVersion(_context, _packId);
        view.findViewById(R.id.sticker_lock).setVisibility(isLocked ? View.VISIBLE : View.GONE);

        return view;
    }
}
