/*
 * A LitePal table row holding one translated text, keyed by source file, language and key. The
 * file has only a setter, and the id has only a getter; LitePal fills the id when the row is
 * saved.
 */
package io.peach.api.model;

import org.litepal.crud.LitePalSupport;

/**
 * One localized text of a catalogue config file, by language and key.
 */
public class LocalizableModel extends LitePalSupport {
    private long id;
    private String file;
    private String language;
    private String key;
    private String text;

    public long getId() {
        return id;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
