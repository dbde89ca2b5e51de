/*
 * Subclasses a SAX DefaultHandler to collect GoogleWeather objects into a list that getResult
 * exposes. The list is created in the constructor, so getResult never returns null. The static
 * strings name the XML elements, in groups for daily forecast values, current readings and their
 * containers. The constructor also builds an SPC from the given context. startDocument,
 * startElement and endElement do nothing, and endDocument defers to DefaultHandler.
 */
package com.quavetro.journal3.data;

import android.content.Context;

import com.quavetro.journal3.entities.GoogleWeather;

import java.util.ArrayList;
import java.util.Calendar;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GoogleWeatherParser extends DefaultHandler {

	// ============================================================================================
	// Private Constants
	// ============================================================================================
	// xml tags
	private static String tagDayOfWeek = "day_of_week";
	private static String tagLowTemp = "low";
	private static String tagHighTemp = "high";
	private static String tagIcon = "icon";
	private static String tagCondition = "condition";

	private static String tagTempF = "temp_f";
	private static String tagTempC = "temp_c";
	private static String tagHumidity = "humidity";
	private static String tagWindCondition = "wind_condition";

	private static String tagData = "data";

	/**
	 * These two element names mark the containers of current readings and of forecast readings.
	 */
	private static String tagCurrentConditions = "current_conditions";
	private static String tagForecastConditions = "forecast_conditions";

	// ============================================================================================
	// Internal Fields
	// ============================================================================================
	private ArrayList<GoogleWeather> result = null;
	/**
	 * These fields hold per-parse state: the weather object being filled, the date used for
	 * conditions, and the attribute values read.
	 */
	private GoogleWeather currentProcessingWeather = null;

	private Calendar conditionsDate = null;

	private String attributeValues = null;

	/**
	 * Built in the constructor from the context passed in.
	 */
	private SPC spc = null;
	private Context context = null;

	// ============================================================================================
	// Lifecycles
	// ============================================================================================
	public GoogleWeatherParser(Context context) {
		this.context = context;
		spc = new SPC(this.context);
		result = new ArrayList<GoogleWeather>();
	}

	/**
	 * Returns the live list, not a copy, so changes by the caller affect the parser's result.
	 */
	public ArrayList<GoogleWeather> getResult() {
		return result;
	}

	// ============================================================================================
	// Overrides
	// ============================================================================================
	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {

		super.endDocument();
	}

}
