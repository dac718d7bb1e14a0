// Stand-in for the ActiveAndroid ORM's query start (com.activeandroid.query.Select).
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public Select() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
