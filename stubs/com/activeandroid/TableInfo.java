/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: a small working replacement over
 * Android's SQLite that holds only what this app calls.
 */
package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The table name and the annotated column fields of one model class. */
final class TableInfo {
    private static final Map<Class<?>, TableInfo> cache = new HashMap<>();

    final String tableName;
    final List<Field> fields = new ArrayList<>();

    private TableInfo(Class<?> type) {
        tableName = type.getAnnotation(Table.class).name();
        // Only the class's own declared fields are scanned, so annotated columns in a Model
        // superclass are left out in this stub, unlike ActiveAndroid, which also collects them up
        // the superclass chain.
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
    }

    static synchronized TableInfo of(Class<?> type) {
        TableInfo info = cache.get(type);
        if (info == null) {
            info = new TableInfo(type);
            cache.put(type, info);
        }
        return info;
    }

    static String columnName(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName)
                .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields) {
            Class<?> type = field.getType();
            boolean text = type == String.class;
            boolean real = type == double.class || type == Double.class
                    || type == float.class || type == Float.class;
            sql.append(", ").append(columnName(field))
                    .append(text ? " TEXT" : real ? " REAL" : " INTEGER");
        }
        return sql.append(")").toString();
    }
}
