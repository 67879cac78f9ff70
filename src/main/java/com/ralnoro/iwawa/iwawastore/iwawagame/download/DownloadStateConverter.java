package com.ralnoro.iwawa.iwawastore.iwawagame.download;

import android.database.Cursor;

import org.xutils.db.converter.ColumnConverter;
import org.xutils.db.sqlite.ColumnDbType;

/**
 * Stores a DownloadState as its ordinal in an INTEGER column. A null state stays NULL.
 */
public class DownloadStateConverter implements ColumnConverter<DownloadState> {

    @Override
    public DownloadState getFieldValue(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : DownloadState.values()[cursor.getInt(index)];
    }

    @Override
    public Object fieldValue2DbValue(DownloadState fieldValue) {
        return fieldValue == null ? null : fieldValue.ordinal();
    }

    @Override
    public ColumnDbType getColumnDbType() {
        return ColumnDbType.INTEGER;
    }
}
