package com.quavetro.journal3.entities;

import android.content.Context;
import android.database.Cursor;

import com.quavetro.journal3.R;
import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.data.PR;

/**********************************************
 * Class: Quote
 * Extends: object
 * Protocol: null
 *
 * Since class, is used to create a Quote
 **********************************************/

public final class Quote {
    //Class variables
    public String content;  //content of the quote
    public String author;   //author of the quote

    /*********************************
     * constructor: empty constructor
     *********************************/
    private Quote() {
    }

    /*********************************************************
     * Method Name: fetch
     *
     * Parameters:
     * DataBox box
     * Context ctx
     *
     * Return Type: Quote - new Quote
     *
     * Summary: As return a quote from the database, if nor return the default String
     ********************************************************/
    public static Quote fetch(DataBox box, Context ctx) {
        // The defaults are returned if no enabled set exists or if all attempts miss.
        Quote q = new Quote();
        //default values in case no quote is found
        q.author = "~" + ctx.getString(R.string.homeView_defaultQuote_author);
        q.content = ctx.getString(R.string.homeView_defaultQuote_content);

        boolean foundQuote = false;
        Cursor cr;
        // Up to 8 random attempts are made, stopping at the first quote found.
        for (int i = 0; !foundQuote && i <= 7; i++) {
            cr = box.query("tableQuoteSet", new String[]{"id", "count"}, "enabled = " + PR.Methods.booleanToInt(true), null, null);
            //validating the cursor
            int count = cr.getCount();
            //create a break condition
            if (count < 1) {
                cr.close();
                break;
            }
            //move to aleatory position
            if ((!cr.moveToPosition((int) ((Math.random() * 1000) % count)))) {
                //if doesn't find the element go on
                cr.close();
                continue;
            }
            //getting the cursor row
            int collectionId = cr.getInt(0);
            // count is taken as the number of quotes in the set; quote ids are treated as
            // 1..count.
            int maxCount = cr.getInt(1);
            //finish the query
            cr.close();
            //generate a quote index
            int quoteIndex = (int) ((Math.random() * 100000) % maxCount) + 1;
            //making the new query
            cr = box.query("tableQuotes", new String[]{"content", "name"}, "id = " + quoteIndex + " AND setId=" + collectionId, null, null);
            if ((foundQuote = cr.moveToFirst())) {
                q.content = cr.getString(0);
                q.author = "~" + cr.getString(1);
            }
            cr.close();
        }
        return q;
    }
}
