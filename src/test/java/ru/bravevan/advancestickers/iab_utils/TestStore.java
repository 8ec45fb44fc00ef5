package ru.bravevan.advancestickers.iab_utils;

/** Switches the billing stand-in's store between unpaid and paid; tests alone use it. */
public final class TestStore {

    public static void reset(boolean paid) {
        IabHelper.sPaid = paid;
        IabHelper.sOwned.clear();
    }
}
