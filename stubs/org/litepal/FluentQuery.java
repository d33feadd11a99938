/*
 * Queries SQLite with the first condition as the where clause and the rest as its arguments, then
 * fills new model instances by reflection; only String, long, int and boolean fields are read,
 * while LitePal also maps types such as float, double and Date.
 */
package org.litepal;

import android.database.Cursor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Replacement for LitePal's query: where, order, then find the rows as model objects.
 */
public class FluentQuery {

    private final String[] conditions;
    private String order;

    FluentQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public FluentQuery order(String column) {
        this.order = column;
        return this;
    }

    public <T> List<T> find(Class<T> type) {
        return find(type, null);
    }

    public <T> T findFirst(Class<T> type) {
        List<T> list = find(type, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    private <T> List<T> find(Class<T> type, String limit) {
        String where = conditions.length > 0 ? conditions[0] : null;
        String[] args = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
        List<T> list = new ArrayList<>();
        Cursor cursor = LitePal.database(type).query(LitePal.table(type), null, where, args, null, null, order, limit);
        try {
            List<Field> fields = LitePal.fields(type);
            Field id = LitePal.idField(type);
            while (cursor.moveToNext()) {
                T model = type.newInstance();
                id.setLong(model, cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                for (Field field : fields) {
                    int column = cursor.getColumnIndexOrThrow(field.getName());
                    Class<?> kind = field.getType();
                    if (kind == String.class) {
                        field.set(model, cursor.getString(column));
                    } else if (kind == long.class) {
                        field.setLong(model, cursor.getLong(column));
                    } else if (kind == int.class) {
                        field.setInt(model, cursor.getInt(column));
                    } else if (kind == boolean.class) {
                        field.setBoolean(model, cursor.getInt(column) != 0);
                    }
                }
                list.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return list;
    }
}
