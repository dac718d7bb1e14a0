// Stand-in for the ActiveAndroid ORM's query body (com.activeandroid.query.From): where clauses joined by AND, values bound.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.ModelAccess;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<String> mArguments = new ArrayList<String>();

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From where(String clause, Object... args) {
        if (mWhere.length() > 0) {
            mWhere.append(" AND ");
        }
        mWhere.append("(").append(clause).append(")");
        for (Object arg : args) {
            if (arg instanceof Boolean) {
                mArguments.add(((Boolean) arg) ? "1" : "0");
            } else {
                mArguments.add(String.valueOf(arg));
            }
        }
        return this;
    }

    /**
     * Select: the first matching row as a new instance, or null. Delete: removes the first
     * matching row and returns null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        Model row = ModelAccess.querySingle(mType, mWhere.toString(), mArguments.toArray(new String[mArguments.size()]));
        if (mDelete) {
            if (row != null) {
                row.delete();
            }
            return null;
        }
        return (T) row;
    }
}
