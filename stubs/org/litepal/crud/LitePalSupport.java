/*
 * Saving and updating write every field, defaults included, whereas LitePal's update skips fields
 * still at their Java default value unless setToDefault names them.
 */
package org.litepal.crud;

import android.content.ContentValues;

import org.litepal.LitePal;

/**
 * Replacement for LitePal's model base: save inserts a new row (and sets the model's id) or
 * updates the row it came from; update writes every field into the row with the given id.
 */
public class LitePalSupport {

    public boolean save() {
        try {
            java.lang.reflect.Field id = LitePal.idField(getClass());
            long rowId = id.getLong(this);
            if (rowId > 0) {
                return update(rowId) > 0;
            }
            rowId = LitePal.database(getClass()).insert(LitePal.table(getClass()), null, values());
            if (rowId == -1) {
                return false;
            }
            id.setLong(this, rowId);
            return true;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public int update(long id) {
        return LitePal.database(getClass()).update(LitePal.table(getClass()), values(), "id = ?",
                new String[]{String.valueOf(id)});
    }

    private ContentValues values() {
        ContentValues values = new ContentValues();
        try {
            for (java.lang.reflect.Field field : LitePal.fields(getClass())) {
                Object value = field.get(this);
                if (value instanceof Boolean) {
                    values.put(field.getName(), (Boolean) value ? 1 : 0);
                } else if (value instanceof Number) {
                    values.put(field.getName(), ((Number) value).longValue());
                } else {
                    values.put(field.getName(), (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }
}
