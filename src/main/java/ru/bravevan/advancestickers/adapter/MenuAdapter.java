/*
 * Labels menu rows from string keys. ArrayAdapter inflates item_menu and first writes the raw key
 * into menu_item_title, and getView then overwrites that text with a readable label.
 */
package ru.bravevan.advancestickers.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.bravevan.advancestickers.R;
import ru.bravevan.advancestickers.model.ImagesConfig;

/**
 * Menu rows: "pack_<id>" shows the pack's name, "settings" the settings label.
 */
public class MenuAdapter extends ArrayAdapter<String> {

    public MenuAdapter(Context context, ArrayList<String> items) {
        super(context, R.layout.item_menu, R.id.menu_item_title, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        String item = getItem(position);
        // Any key without the prefix gets the settings label, not only "settings" itself. For
        // example, "pack_dogs" looks up the name of pack "dogs".
        if (item.startsWith("pack_")) {
            view.setText(ImagesConfig.getNameForPack(getContext(), item.substring("pack_".length())));
        } else {
            view.setText(R.string.menu_settings);
        }
        return view;
    }
}
