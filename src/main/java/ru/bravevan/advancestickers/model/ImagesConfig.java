/*
 * A static catalogue of sticker packs and their image file names, plus the lock and purchase state
 * kept in the "prefs" SharedPreferences file. nextPackId and prevPackId cycle through PACKS, while
 * imagesForPack and the name lookups also know "cats_2", which is not in PACKS. setupLocked must
 * run before isImageLocked: it loads each pack's locked set from preferences, picks a random 60%
 * of the images for any pack without one, and saves the result, so a pack's locked stickers stay
 * the same across launches. Purchase flags are booleans keyed by each pack's SKU string.
 */
package ru.bravevan.advancestickers.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import ru.bravevan.advancestickers.R;

public class ImagesConfig {

    /**
     * The order here sets the swipe sequence. Only these packs get locked lists; any other pack
     * has no list and counts as fully locked.
     */
    static public String[] PACKS = {
        "cats",
        "dogs",
        "fennecs"
    };

    static public String nextPackId(String currentPack)
    {
        // An unknown pack id gives index -1, which still maps into PACKS.
        int cLen = PACKS.length;
        int cIdx = Arrays.asList(PACKS).indexOf(currentPack);
        // Example: "fennecs" is index 2, so (2 + 1) % 3 = 0 gives "cats"; an unknown id gives (-1
        // + 1) % 3 = 0, also "cats".
        int nIdx = (cIdx + 1) % cLen;

        return(PACKS[nIdx]);
    }

    static public String prevPackId(String current)
    {
        // An unknown pack id gives index -1, which still maps into PACKS.
        int cLen = PACKS.length;
        int cIdx = Arrays.asList(PACKS).indexOf(current);
        // Adding cLen keeps the sum non-negative: "cats" gives (3 + 0 - 1) % 3 = 2, which is
        // "fennecs"; an unknown id gives (3 - 1 - 1) % 3 = 1, which is "dogs".
        int pIdx = (cLen + cIdx - 1) % cLen;

        return(PACKS[pIdx]);
    }

    static public String[] IMAGES_CATS = {
            "anger.webp",
            "catBeg.webp",
            "catLove.webp",
            "confusion.webp",
            "cool.webp",
            "curiosity.webp",
            "displeasure.webp",
            "distrust.webp",
            "doubt.webp",
            "dzen600.webp",
            "embrace600.webp",
            "fear.webp",
            "flirting.webp",
            "forgiving.webp",
            "hello.webp",
            "Horns01_600.webp",
            "indifference.webp",
            "laughing.webp",
            "loveHeart600.webp",
            "no600.webp",
            "rain600.webp",
            "rest600.webp",
            "running.webp",
            "santaBag600.webp",
            "sick600.webp",
            "sleep.webp",
            "sleepToy600.webp",
            "sleepy.webp",
            "wink.webp",
            "WTF.webp"
    };

    static public String[] IMAGES_CATS_2 = {
            "solidarity.webp",
            "surprise.webp",
            "vampire600.webp",
            "yes600.webp",
            "sad.webp",
            "noWay600.webp"
    };

    static public String[] IMAGES_DOGS = {
            "bath.webp",
            "charming.webp",
            "dzen.webp",
            "embrace.webp",
            "flower02.webp",
            "innocent.webp",
            "rest.webp",
            "sleep.webp",
            "smart02.webp",
            "smile.webp",
            "sorry02.webp",
            "strictness.webp",
            "style.webp",
            "suprise.webp",
            "tricky.webp",
            "wink.webp",
            "wrong02.webp",
            "yawn.webp",
            "yoga02.webp",
    };

    static public String[] IMAGES_FENNEC = {
            "fenekCoffee408x408_05_01.webp",
            "fenekJump408x408_03_02.webp",
            "fenekCoffee408x408_05_02.webp",
            "fenekKissing408x408_02.webp",
            "fenekDespair408x408_02.webp",
            "fenekKissing408x408_04.webp",
            "fenekEating408x408_04.webp",
            "fenekLove408x408_02.webp",
            "fenekEvil408x408_02.webp",
            "fenekMassage408x408_03.webp",
            "fenekEyes408x408.webp",
            "fenekNo408x408.webp",
            "fenekG\u043e408x408_03.webp",
            "fenekScratching408x408_03.webp",
            "fenekHi408x408.webp",
            "fenekSleep02_408x408.webp",
            "fenekHiding300x300_02_01.webp",
            "fenekSleep408x408_02.webp",
            "fenekHiding300x300_02_02.webp",
            "fenekYawn408x408_02.webp",
            "fenekHiding408x408_04_01.webp",
            "fenekYes408x408_02.webp",
            "fenekHiding408x408_04_02.webp",
            "fenekHunting408x408_05.webp",
            "fenekJump408x408_03_01.webp",
    };

    /**
     * Returns the shared static arrays themselves, so a change made by a caller alters the
     * catalogue. A null pack throws NullPointerException in the string switch.
     */
    static public String[] imagesForPack(String pack)
    {
        switch (pack) {
            case "cats": return IMAGES_CATS;
            case "cats_2": return IMAGES_CATS_2;
            case "dogs": return IMAGES_DOGS;
            case "fennecs": return IMAGES_FENNEC;
        }

        return new String[0];
    }

    /**
     * Example: "cats" gives "cats_full_version", which is also the preference key that
     * isFullVersion checks.
     */
    static public String getSkuForPack(String pack)
    {
        return pack + "_full_version";
    }

    static public String getNameForPack(Context context, String pack)
    {
        int id = getNameResourceIdForPack(pack);
        return context.getResources().getString(id);
    }

    /**
     * Unknown ids fall back to the default name resource rather than failing.
     */
    static private int getNameResourceIdForPack(String pack)
    {
        switch(pack) {
            case "cats": return R.string.pack_name_cats;
            case "cats_2": return R.string.pack_name_cats_2;
            case "dogs": return R.string.pack_name_dogs;
            case "fennecs": return R.string.pack_name_fennecs;
        }
        return R.string.pack_name_default;
    }

    /**
     * Lowercased using the default locale.
     */
    static public String getSubstituteNameForPack(Context context, String pack)
    {
        return getNameForPack(context, pack).toLowerCase();
    }


    ////////////////////////////////////////////////////////////
    //region Locking images
    ////////////////////////////////////////////////////////////

    static private final String TAG = "ImagesConfig";

    static public boolean isImageLocked(String stickerId, String packId)
    {
        List<String> list = SHARED_INSTANCE.getLockedIds(packId);
        // A pack with no list counts as locked, so every sticker in it is locked; this covers
        // "cats_2" and any pack before setupLocked has run.
        return (list == null) || (list.contains(stickerId));
    }

    static public void setupLocked(Context context)
    {
        // Replaces the in-memory map with what is stored, dropping any lists set earlier.
        SHARED_INSTANCE.readLockedIds(context);

        for(String pack : PACKS) {
            List<String> list = SHARED_INSTANCE.getLockedIds(pack);
            // A list is generated only when nothing was stored, so the random choice is made once
            // per pack and reused on later launches.
            if (list == null) {
                list = generatePaidIds(pack);
            }
            SHARED_INSTANCE.setLockedIds(list, pack);
        }

        // storeLockedIds relies on this loop having given every pack in PACKS a list.
        SHARED_INSTANCE.storeLockedIds(context);
    }

    private void readLockedIds(Context context)
    {
        _lockedIds = new HashMap<>();

        SharedPreferences prefs = getPreferences(context);
        for(String pack : PACKS) {
            // The key is the pack id plus "_locked", e.g. "dogs_locked"; a missing key leaves that
            // pack out of the map.
            Set<String> ids = prefs.getStringSet(pack + "_locked", null);
            if (ids != null) {
                // The stored value is a set, so the original order of the ids is not kept.
                _lockedIds.put(pack, new ArrayList<>(ids));
            }
        }
    }

    private void storeLockedIds(Context context)
    {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        for(String pack : PACKS) {
            List<String> list = getLockedIds(pack);
            // new HashSet throws on a null list, so every pack needs a list here; setupLocked
            // ensures that before it calls this.
            editor.putStringSet(pack + "_locked", new HashSet<String>(list));
        }
        // apply writes in the background, unlike the commit used for the purchase flags.
        editor.apply();
    }

    /**
     * A null list removes the pack, which isImageLocked then treats as fully locked.
     */
    public void setLockedIds(List<String> images, String pack)
    {
        if (images != null) {
            _lockedIds.put(pack, images);
        } else {
            _lockedIds.remove(pack);
        }
    }

    public List<String> getLockedIds(String pack)
    {
        return _lockedIds.get(pack);
    }

    static private List<String> generatePaidIds(String pack) {
        ArrayList<String> all = new ArrayList<>(Arrays.asList(imagesForPack(pack)));
        double roadblock = 0.6;
        // Rounds 60% of the pack size: 30 cats images give 18, 19 dogs images give round(11.4) =
        // 11, and 25 fennec images give 15.
        int count = (int) Math.round(all.size() * roadblock);
        ArrayList<String> targets = new ArrayList<>();

        for(int i = 0; i < count; i++) {
            // Each pick is removed from all, so no image is drawn twice. count never exceeds the
            // starting size, so nextInt always gets a positive bound, and an empty pack skips the
            // loop.
            int index = new Random().nextInt(all.size());
            targets.add(all.get(index));
            all.remove(index);
        }

        return targets;
    }

    /**
     * The single package-private instance behind the static methods; its map lives only in memory
     * until storeLockedIds saves it.
     */
    static ImagesConfig SHARED_INSTANCE = new ImagesConfig();
    private HashMap<String, List<String>> _lockedIds = new HashMap<>();

    //endregion

    ////////////////////////////////////////////////////////////
    //region Paid Version Management
    ////////////////////////////////////////////////////////////

    static public SharedPreferences getPreferences(Context context)
    {
        // One private preferences file holds both the locked-id sets and the purchase flags.
        final String key = "prefs";
        return context.getSharedPreferences(key, Context.MODE_PRIVATE);
    }

    static public boolean isFullVersion(Context context, String pack)
    {
        String sku = getSkuForPack(pack);

        SharedPreferences prefs = getPreferences(context);
        // Defaults to false, so a pack is not full until setFullVersion stores a true flag under
        // its SKU.
        boolean isFull = prefs.getBoolean(sku, false);

        return isFull;
    }

    static public void setFullVersion(Context context, String purchasedSku) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(purchasedSku, true);
        // commit writes synchronously, so a later isFullVersion call sees the flag.
        editor.commit();
    }

    static public void resetFullVersion(Context context, String notPurchasedSku) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // Removing the key makes isFullVersion fall back to false.
        editor.remove(notPurchasedSku);
        editor.commit();
    }

    //endregion
}
