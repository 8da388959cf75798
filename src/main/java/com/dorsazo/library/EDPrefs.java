/*
 * Stores the library's strings and ints in a private SharedPreferences file named "EDPrefs",
 * through static methods. init must run before any of them, since prefs stays null until then.
 */
package com.dorsazo.library;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The values that the library stores, kept in the app's SharedPreferences. EDLibCore gives it
 * the context.
 */
public class EDPrefs {

  private static SharedPreferences prefs;

  static void init(Context context) {
    prefs = context.getSharedPreferences("EDPrefs", Context.MODE_PRIVATE);
  }

  public static String getString(String key) {
    // A missing key gives null here and 0 from getInt.
    return prefs.getString(key, null);
  }

  public static int getInt(String key) {
    return prefs.getInt(key, 0);
  }

  public static void putString(String key, String value) {
    // apply updates the in-memory values at once and writes them to disk in the background.
    prefs.edit().putString(key, value).apply();
  }

  public static void putInt(String key, int value) {
    prefs.edit().putInt(key, value).apply();
  }
}
