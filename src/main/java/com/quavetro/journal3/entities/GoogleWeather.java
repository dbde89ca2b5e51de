/*
 * Holds the weather reading stored for one journal entry and moves rows of the weather diary table
 * between the database, JSON and this object. The JSON methods describe columns with parallel
 * two-dimensional arrays, where each row of a field array pairs position by position with the same
 * row of its map array, which gives the short JSON key. fetchWeather reads one row back into the
 * public fields, and delete removes rows by entry.
 */
package com.quavetro.journal3.entities;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.quavetro.journal3.ViewView;
import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.data.PR;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.helpers.DefaultHandler;

public class GoogleWeather extends DefaultHandler {
	public String		condition;
	public String		humidity;
	public String		icon;
	public float		temperatureCurrent;
	public float		temperatureHigh;
	public float		temperatureLow;
	public float		temperatureIndoor;
	public String		windCondition;
	public int			type;

	public long			hash;
	public long			forcast_date;
	public int			entry_entryId;

	public GoogleWeather()
	{
	}

	/**
	 * Each column in data_field is written from the JSON key at the same position in
	 * data_field_map, so "temperatureHigh" takes its value from "high".
	 */
	public static void insertFromJS(DataBox db, JSONArray jsa)
	{
		final String[][] data_field = { { "type", "entryId" }, // 0
			{
			}, { "temperatureCurrent", "temperatureHigh", "temperatureIndoor", "temperatureLow" }, // 2
			{
			}, // 3
			{ "condition", "humidity", "iconName", "windCondition" }, };

		final String[][] data_field_map = {
			{ "type", "drid_id" },
			{ "tmpr", "high", "tpin", "tlow" },
			{
			}, {
			}, {
			}, { "cond", "humd", "icon", "wdco" }, };

		PR.Methods.insertFromJS(db, jsa, "tableWeatherDiary", data_field, data_field_map, "id", "id");
	}

	/**
	 * Unlike the insert arrays, these also carry "id" in their first row, so exported objects keep
	 * the row identifier.
	 */
	public static JSONObject collectAsJS(DataBox db)
	{
		final String[] fields_needed = { "condition",
			"humidity",
			"iconName",
			"temperatureCurrent",
			"temperatureHigh",
			"temperatureIndoor",
			"temperatureLow",
			"type",
			"windCondition",
			"entryId",
			"id" };

		final String[][] data_field = { { "type", "entryId", "id" }, // 0
			{
			}, // 1
			{ "temperatureCurrent", "temperatureHigh", "temperatureIndoor", "temperatureLow" }, // 2
			{
			}, // 3
			{ "condition", "humidity", "iconName", "windCondition" }, // 4
		};

		final String[][] data_field_map = {
			{ "type", "drid_id", "id" },
			{
			},
			{ "tmpr", "high", "tpin", "tlow" },
			{
			}, { "cond", "humd", "icon", "wdco" }, };

		final String[][] delete_fields = { {
		}, // 0
			{
			}, // 1
			{
			}, { }, { }, };

		final String[][] delete_fields_map = {
			{
			},
			{
			},
			{
			}, {
			}, {
			}, };

		return db.collectAsJS("tableWeatherDiary", fields_needed, data_field, data_field_map, delete_fields, delete_fields_map);
	}

	/**
	 * Removes every weather row tied to the entry, not just the first one.
	 */
	public static void delete(DataBox db, int entryId)
	{
		db.delete("tableWeatherDiary", "entryId=" + entryId);
	}

	/**
	 * Returns null when no row matches the entry. The hash, forcast_date and entry_entryId fields
	 * keep their defaults, because only the columns read below are copied.
	 */
	public static GoogleWeather fetchWeather(final int entryId, DataBox db)
	{
		GoogleWeather gw = null;
		final Cursor cur = db.query("tableWeatherDiary", null, "entryId=" + entryId, null, "1");
		// Only the first row the cursor gives is read. Any further rows for the same entry are
		// ignored.
		if (cur.moveToFirst()) {
			gw = new GoogleWeather();

			gw.condition = cur.getString(cur.getColumnIndex("condition"));
			gw.humidity = cur.getString(cur.getColumnIndex("humidity"));
			gw.icon = cur.getString(cur.getColumnIndex("iconName"));
			gw.temperatureCurrent = cur.getFloat(cur.getColumnIndex("temperatureCurrent"));
			gw.temperatureHigh = cur.getFloat(cur.getColumnIndex("temperatureHigh"));
			gw.temperatureLow = cur.getFloat(cur.getColumnIndex("temperatureLow"));
			gw.temperatureIndoor = cur.getFloat(cur.getColumnIndex("temperatureIndoor"));
			gw.type = cur.getInt(cur.getColumnIndex("type"));
			gw.windCondition = cur.getString(cur.getColumnIndex("windCondition"));
		}
		// Closed on both paths, whether or not a row was found.
		cur.close();
		return gw;
	}

	public static Bitmap getIconByKeyword(ViewView context, DataBox db, final String condition)
	{
		return null;
	}
}
