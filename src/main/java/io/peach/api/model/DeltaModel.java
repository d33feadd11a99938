package io.peach.api.model;

import org.litepal.crud.LitePalSupport;

/**
 * One catalogue item stored by DeltaManager: the config file and category key it came from, the
 * item as JSON, and when it was first stored.
 */
public class DeltaModel extends LitePalSupport {
    /**
     * LitePal assigns id when the row is saved. There is no setter here.
     */
    private long id;
    /**
     * Written through setFile only; this class never reads it back.
     */
    private String file;
    private String key;
    private String item;
    private long date;

    public long getId() {
        return id;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
