/*
 * Pairs a row id with a hash-derived value and builds arrays of such pairs, either from JSON or
 * from a table, each closed by a sentinel whose id is Integer.MAX_VALUE. The static sort orders
 * such an array in place by id.
 */
package com.quavetro.journal3.entities;

import android.database.Cursor;

import com.quavetro.journal3.data.DataBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DataSummary {
    public int id = 0;
    public int hash = 0;

    public DataSummary(int id, int hash) {
        this.id = id;
        this.hash = hash;
    }

    public static DataSummary getEndPadding() {
        return new DataSummary(Integer.MAX_VALUE, 0);
    }

    /**
     * Returns null for null input or when any element lacks an int id or hash. Otherwise n
     * elements give an array of n + 1 in JSON order, with the sentinel last.
     */
    public static DataSummary[] jsArrayToDataSummary(JSONArray jsSet) {
        if (jsSet != null) {
            int dataCount = jsSet.length();
            DataSummary result[] = new DataSummary[dataCount + 1];
            JSONObject element;
            for (int i = 0; i < dataCount; ++i) {
                try {
                    element = jsSet.getJSONObject(i);
                    result[i] = new DataSummary(element.getInt("id"), element.getInt("hash"));
                } catch (JSONException ex) {
                    return null;
                }
            }
            result[dataCount] = DataSummary.getEndPadding();
            return result;
        }
        return null;

    }

    /**
     * Selects rows with bit 1 set and bit 4 clear, that is hash & 5 equal to 1, and keeps hash
     * shifted right by 10, so 3073 becomes 3.
     */
    public static DataSummary[] collectSummary(DataBox box, String tableName) {
        Cursor cursor = box.query(tableName, new String[]{"hash", "id"},
                "hash& (1|4) = 1",
                "id", null);
        int total = cursor.getCount();
        int columnIdId = cursor.getColumnIndex("id");
        int columnIdHash = cursor.getColumnIndex("hash");
        DataSummary result[] = new DataSummary[total + 1];
        for (int i = 0; i < total; ++i) {
            cursor.moveToPosition(i);
            result[i] = new DataSummary(cursor.getInt(columnIdId), cursor.getInt(columnIdHash) >> 10);
        }
        cursor.close();
        result[total]=DataSummary.getEndPadding();
        return result;
    }

    /**
     * Selection sort through a scratch array: each pass moves the smallest remaining id to the
     * next slot and nulls its source until only nulls remain, then copies back. Takes quadratic
     * time and is not stable; for ids 1, 2, 1 the later 1 comes out first.
     */
    public static void sort(DataSummary[] tmpDS) {

        // Sorts in place by ascending id; null slots end up at the tail
        if (tmpDS == null || tmpDS.length < 2)
            return;
        int length = tmpDS.length;

        DataSummary[] result = new DataSummary[length];
        int position;
        int insertPosition = 0;
        while (true) {
            boolean quitState = true;
            position = 0;
            for (int i = 0; i < length; ++i) {
                if (tmpDS[i] != null) {
                    position = i;
                    quitState = false;
                }
            }

            if (quitState)
                break;
            for (int i = 0; i < length; ++i) {
                if (tmpDS[i] != null) {
                    if (tmpDS[i].id < tmpDS[position].id)
                        position = i;
                }
            }

            result[insertPosition++] = tmpDS[position];

            tmpDS[position] = null;
        }

        for (int i = 0; i < length; ++i) {
            tmpDS[i] = result[i];
            result[i] = null;
        }
    }
}
