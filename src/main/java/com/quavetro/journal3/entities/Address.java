/*
 * Stores places in tableAddressPool. An Address instance reloads, inserts, updates or flags its
 * own row by id. Static helpers find the stored place nearest a coordinate, list names for
 * selection, delete rows by id, and pass column-to-JSON-key mappings to bulk import and export
 * routines. The hash column is used as bit flags: writes set bit 2, an instance delete that cannot
 * remove the row sets 7, and the name listing skips rows with bit 4 set.
 */
package com.quavetro.journal3.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.data.PR;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Address {
    public String address;
    public double latitude;
    public double longitude;
    /**
     * -1 means no row yet, and save() inserts only then; the field starts at 0, so a new object
     * needs id set to -1 before saving.
     */
    public int id;
    public long hash;
    public String name;

    /**
     * Refills every field except id from the row with this id. Returns false and leaves the fields
     * untouched when id is -1 or no row matches.
     */
    public boolean reload(DataBox box) {
        boolean ret = false;
        if (this.id != -1) {
            Cursor cur = box.query("tableAddressPool", null, "id=" + id, null, "1");
            if (cur.moveToFirst()) {
                if (cur.getCount() > 0) {
                    name = cur.getString(cur.getColumnIndex("name"));
                    address = cur.getString(cur.getColumnIndex("address"));
                    latitude = cur.getDouble(cur.getColumnIndex("latitude"));
                    longitude = cur.getDouble(cur.getColumnIndex("longitude"));
                    hash = cur.getLong(cur.getColumnIndex("hash"));
                    ret = true;
                }
            }
            cur.close();
        }
        return ret;
    }

    public boolean save(DataBox box) {
        if (this.id == -1)
            return create(box);
        return update(box);

    }

    /**
     * Writes hash as 2 whatever the field holds, without updating the field. It then replaces id
     * with insert's return value rather than the getAvailableId value; -1 counts as failure and
     * leaves the object unsaved.
     */
    private boolean create(DataBox box) {
        ContentValues content = new ContentValues();
        content.put("address", address);
        content.put("hash", 2);
        content.put("latitude", latitude);
        content.put("longitude", longitude);
        content.put("name", name);
        content.put("id", box.getAvailableId("tableAddressPool"));
        id = (int) box.insert("tableAddressPool", content);
        return id != -1;
    }

    /**
     * ORs bit 2 into the in-memory hash, so 1 becomes 3 and 3 stays 3. Returns true only when
     * exactly one row changed, so an id with no row gives false.
     */
    private boolean update(DataBox box) {
        ContentValues content = new ContentValues();
        content.put("address", address);
        content.put("latitude", latitude);
        content.put("longitude", longitude);
        content.put("name", name);
        content.put("hash", hash | 2L);
        return box.update("tableAddressPool", content, "id=" + id) == 1;
    }

    /**
     * The row is removed outright only while its bit 1 is clear. Only when that removes nothing
     * does the short-circuit || run the update, setting hash to 7 so the row remains but drops out
     * of the bit-4-filtered listing.
     */
    public boolean delete(DataBox box) {
        ContentValues content = new ContentValues();
        content.put("hash", 7);
        return box.delete("tableAddressPool", "id=" + id
                + " AND hash & 1 = 0") > 0
                || box.update("tableAddressPool", content, "id=" + id) == 1;
    }

    /**
     * Measures every row, flagged or not, with Location.distanceBetween in metres, truncating to
     * whole metres; the first of equal minimums wins. Returns null for an empty table or when the
     * closest is 500 m or more; 499.9 m truncates to 499 and qualifies. The result has only
     * coordinates, address and name, with id and hash left at 0.
     */
    public static Address getNearest(DataBox box, double latitude, double longitude) {
        Cursor cur = box.query("tableAddressPool", null, null, null, null);
        int number = cur.getCount();
        if (number >= 1) {
            Address ret = new Address();
            int[] distance = new int[number];
            float[] res = new float[1];
            for (int i = 0; i < number; i++) {
                cur.moveToPosition(i);
                // The coordinates of ret serve as scratch space during the scan and are
                // overwritten with the winner's below.
                ret.latitude = cur.getDouble(cur.getColumnIndex("latitude"));
                ret.longitude = cur.getDouble(cur.getColumnIndex("longitude"));
                Location.distanceBetween(latitude, longitude, ret.latitude, ret.longitude, res);
                distance[i] = (int) res[0];
            }
            int min = 0;
            for (int i = 1; i < number; i++) {
                if (distance[i] < distance[min])
                    min = i;
            }
            // only addresses closer than 500 meters count as nearby
            if (distance[min] < 500 && cur.moveToPosition(min)) {
                ret.latitude = cur.getDouble(cur.getColumnIndex("latitude"));
                ret.longitude = cur.getDouble(cur.getColumnIndex("longitude"));
                ret.address = cur.getString(cur.getColumnIndex("address"));
                ret.name = cur.getString(cur.getColumnIndex("name"));
            } else {
                ret = null;
            }
            cur.close();
            return ret;
        } else {
            cur.close();
            return null;
        }
    }

    /**
     * Slot k of columns pairs with slot k of columnsMap, and within a slot the n-th column matches
     * the n-th JSON key, e.g. latitude with lati. Both arrays must keep the same shape when a
     * column is added.
     */
    public static void insertFromJS(DataBox box, JSONArray dataSet) {
        String[][] columns = new String[][]{
                new String[]{}
                , new String[]{}
                , new String[]{"latitude", "longitude"}
                , new String[]{}
                , new String[]{"address", "name"}
        };

        String[][] columnsMap = new String[][]{
                new String[]{}
                , new String[]{}
                , new String[]{"lati", "lgit"}
                , new String[]{}
                , new String[]{"addr", "name"}
        };
        PR.Methods.insertFromJS(box, dataSet, "tableAddressPool", columns, columnsMap, "id", "id");

    }

    /**
     * Uses the same slot layout and pairing as insertFromJS, with id added in slot 0; the delete
     * arrays carry only id.
     */
    public static JSONObject collectAsJS(DataBox box) {

        String[] columnsAll = new String[]{"address", "id", "latitude", "longitude", "name"};
        String[][] columns = new String[][]{
                new String[]{"id"}
                , new String[]{}
                , new String[]{"latitude", "longitude"}
                , new String[]{}
                , new String[]{"address", "name"}};

        String[][] columnsMap = new String[][]{
                new String[]{"id"}
                , new String[]{}
                , new String[]{"lati", "lgit"}
                , new String[]{}
                , new String[]{"addr", "name"}};
        String[][] columnsDelete = new String[][]{
                new String[]{"id"}
                , new String[]{}
                , new String[]{}
                , new String[]{}
                , new String[]{}
        };

        String[][] columnsDeleteMap = new String[][]{
                new String[]{"id"}
                , new String[]{}
                , new String[]{}
                , new String[]{}
                , new String[]{}
        };
        return box.collectAsJS("tableAddressPool", columnsAll, columns, columnsMap, columnsDelete, columnsDeleteMap);
    }

    /**
     * Removes each listed id outright with no flag check, unlike the instance delete; a null or
     * empty list does nothing.
     */
    public static void delete(DataBox box, ArrayList<Integer> deleteList) {
        if (deleteList != null && deleteList.size() >= 1) {
            int length = deleteList.size();
            for (int i = 0; i < length; i++) {
                int tempId = deleteList.get(i);
                box.delete("tableAddressPool", "id=" + String.valueOf(tempId));
            }

        }
    }

    /**
     * Results come back through slot 0 of each array argument, so callers pass arrays of length at
     * least one. Both slots receive new arrays of equal length, empty when no row passes the bit-4
     * filter.
     */
    public static void getAllAddressInfo(DataBox box, String[][] address, Integer[][] id) {
        // Fills address[0] with the address names and id[0] with the matching ids, ordered by name
    	String[] columns  = {"id", "name"};
    	String condition = "hash & 4 = 0" ;
    	String sortOrder = "name";
        Cursor cur = box.query("tableAddressPool", columns, condition, sortOrder, null);
        int idIndex = cur.getColumnIndex("id");
        int nameIndex = cur.getColumnIndex("name");
        int count = cur.getCount();
        address[0] = new String[count];
        id[0] = new Integer[count];
        for (int i = 0; i < count; i++) {
            cur.moveToPosition(i);
            address[0][i] = cur.getString(nameIndex);

            id[0][i] = cur.getInt(idIndex);
        }
        cur.close();
    }
}
