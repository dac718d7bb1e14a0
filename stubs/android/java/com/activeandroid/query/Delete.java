// Stand-in for the ActiveAndroid ORM's delete start (com.activeandroid.query.Delete).
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public Delete() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
