package com.zallalin.aplication.template.Helpers;

/**
 * A font from settings.xml: its shown name and its file under the assets "fonts/" folder.
 */
public class Font {

    private String name;
    private String file;

    public Font(String name, String file) {
        this.name = name;
        this.file = file;
    }

    public String getFile() {
        return file;
    }
}
