package com.zallalin.aplication.template.Helpers;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Settings read from assets/settings.xml and the style of the text being edited, shared by the
 * screens.
 */
public class Constants {

    public static String CURRENT_TEXT = "";
    /** File name under the assets "fonts/" folder; null keeps the default typeface. */
    public static String CURRENT_FONT;
    public static int CURRENT_FONT_COLOR = Color.WHITE;
    public static int CURRENT_SHADOW_COLOR = Color.WHITE;
    public static int CURRENT_SHADOW_RADIUS = 20;
    public static int CURRENT_FONT_OP = 100;
    public static int CURRENT_OUTLINE_OP = 100;

    private static Constants instance;

    private ArrayList<Font> fonts = new ArrayList<>();
    private HashMap<String, String> values = new HashMap<>();

    public static Constants getInstance() {
        if (instance == null) {
            instance = new Constants();
        }
        return instance;
    }

    public ArrayList<Font> getFonts() {
        return fonts;
    }

    public void putValue(String key, String value) {
        values.put(key, value);
    }
}
