/*
 * Extends the support-library FileProvider unchanged, adding no behaviour of its own.
 */
package ru.bravevan.advancestickers.utils;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
