// Part of the stand-in for the ActiveAndroid ORM (com.activeandroid): reads rows back into models for the query classes.
package com.activeandroid;

import android.database.Cursor;

public final class ModelAccess {
    private ModelAccess() {
    }

    public static Model querySingle(Class<? extends Model> type, String where, String[] args) {
        String sql = "SELECT * FROM \"" + ActiveAndroid.getTableName(type) + "\""
                + (where.length() > 0 ? " WHERE " + where : "") + " LIMIT 1";
        Cursor cursor = ActiveAndroid.getDatabase(type).rawQuery(sql, args);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Model model = type.getDeclaredConstructor().newInstance();
            model.loadFromCursor(cursor);
            return model;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
    }
}
