package com.quavetro.journal3.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.quavetro.journal3.R;
import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.data.SPC;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**********************************************
 * Class: Media
 * Extends: object
 * Protocol: null
 *
 * Summary: This class represents the Media object
 **********************************************/
public class Media {

    //class variables
    public int id = -1;           // identifier

    public int entryId = -1;      // identifier of the owning entry
    public int type = -1;           // type of multimedia message {1 for audio; 2 for video; 3 for picture;}
    public String path = "";
    public String title = "";     // title of multimedia
    public String comment = "";   // comment about the media
    public String address = "";
    public float latitude = 0;
    public float longitude = 0;
    public boolean isValid = true;
    public long size = 0;                // file size

    public long hash = 0;
    //bit flags in hash: 1 imported from sync data, 2 modified, 4 deleted

    /*********************************************************
     * Method Name: reload
     * Parameter: DataBox box
     *
     * Return Type: boolean
     *
     * Summary: reloads the fields of this media from the database by its id
     ********************************************************/
    public boolean reload(DataBox box) {
        // The "1" argument limits the query to a single row, so a missing id returns false and
        // leaves every field unchanged.
        Cursor rs = box.query("tableMedia", null, "id=" + this.id, null, "1");
        if (!rs.moveToFirst()) {
            rs.close();
            return false;
        } else {
            this.entryId = rs.getInt(rs.getColumnIndex("entryId"));
            this.type = rs.getInt(rs.getColumnIndex("type"));
            this.path = rs.getString(rs.getColumnIndex("path"));
            this.title = rs.getString(rs.getColumnIndex("title"));
            this.comment = rs.getString(rs.getColumnIndex("comment"));
            this.address = rs.getString(rs.getColumnIndex("addressMade"));
            this.latitude = rs.getFloat(rs.getColumnIndex("latitude"));
            // The column is spelled "longtitude" in the table, and every read and write in this
            // class uses that spelling.
            this.longitude = rs.getFloat(rs.getColumnIndex("longtitude"));
            this.isValid = PR.Methods.intToBoolean(rs.getInt(rs.getColumnIndex("isFileValid")));
            // The hash column holds bit flags (1 imported from sync data, 2 modified, 4 deleted),
            // so it is copied back as is.
            this.hash = rs.getLong(rs.getColumnIndex("hash"));
            this.size = rs.getLong(rs.getColumnIndex("size"));
            rs.close();
            return true;
        }
    }

    /*********************************************************
     * Method Name: save
     * Parameters: DataBox box
     *
     * Return Type: boolean
     *
     * Summary: As save the Media object in the database
     ********************************************************/
    public boolean save(DataBox box) {
        // An id of -1 means the media has never been stored, so it is inserted; any other id
        // updates the existing row.
        return this.id == -1 ? this.createMedia(box) : this.update(box);
    }

    /*********************************************************
     * Method Name: createMedia
     * Parameters: DataBox box
     *
     * Return Type: boolean
     *
     * Summary: As create the Media in the database
     ********************************************************/
    private boolean createMedia(DataBox box) {
        // A media row must belong to an entry, so nothing is inserted until entryId has been set.
        if (this.entryId == -1) {
            return false;
        }

        ContentValues cv = new ContentValues();
        cv.put("addressMade", this.address);
        cv.put("comment", this.comment);
        cv.put("entryId", this.entryId);
        cv.put("isFileValid", PR.Methods.booleanToInt(this.isValid));
        cv.put("latitude", this.latitude);
        cv.put("longtitude", this.longitude);
        cv.put("path", this.path);
        cv.put("size", this.size);
        cv.put("title", this.title);
        cv.put("type", this.type);
        // A new local record carries only the modified bit (2), not the imported bit (1), which
        // marks it as created on this device.
        cv.put("hash", 0x00000002);
        // The id comes from the box rather than from SQLite autoincrement, so the row keeps the
        // same id once it is synced.
        cv.put("id", box.getAvailableId("tableMedia"));

        // If the insert fails, id becomes -1 again, so a later save will try to create the row
        // once more.
        this.id = (int) box.insert("tableMedia", cv);
        return this.id != -1;
    }

    /*********************************************************
     * Method Name: update
     * Parameter: DataBox box
     *
     * Return Type: boolean
     *
     * Summary: As update the Media in the database
     ********************************************************/
    private boolean update(DataBox box) {
        ContentValues cv = new ContentValues();
        cv.put("addressMade", this.address);
        cv.put("comment", this.comment);
        cv.put("entryId", this.entryId);
        cv.put("isFileValid", PR.Methods.booleanToInt(this.isValid));
        cv.put("latitude", this.latitude);
        cv.put("longtitude", this.longitude);
        cv.put("path", this.path);
        cv.put("size", this.size);
        cv.put("title", this.title);
        cv.put("type", this.type);
        // The existing flags are kept and the modified bit is OR-ed in, e.g. hash 1 (imported)
        // becomes 3.
        cv.put("hash", this.hash | 0x00000002L);
        // Success means exactly one row matched this id.
        return box.update("tableMedia", cv, "id=" + this.id) == 1;
    }

    /*********************************************************
     * Method Name: getThumbnail
     *
     * Parameters:
     * Context ctx
     *
     * Return Type: Bitmap
     *
     * Summary: As load the gallery thumbnail
     ********************************************************/
    public Bitmap getThumbnail(Context ctx) {
        // Audio has no image of its own, so a bundled drawable is shown; pictures and videos read
        // the generated gallery file.
        switch (this.type) {
            case 1:
                return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.global_thumbnail_audio);
            case 3:
            case 2:
                // The stored path is relative to the SD card root. If the path has no multimedia
                // folder segment, the name is empty and the decode targets the root itself.
                return BitmapFactory.decodeFile(PR.Methods.getSDcardPath() + getNameForThumbNailGallery(this.path, this.type));
            default:
                return null;
        }

    }

    /*********************************************************
     * Method Name: getPreview
     *
     * Parameters:
     * Context ctx
     *
     * Return Type: Bitmap
     *
     * Summary: As load the preview thumbnail
     ********************************************************/
    public Bitmap getPreview(Context ctx) {
        // Uses the same type rules as getThumbnail, but reads the larger preview file.
        switch (this.type) {
            case 1:
                return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.global_preview_audio);
            case 3:
            case 2:
                return BitmapFactory.decodeFile(PR.Methods.getSDcardPath() + getNameForThumbNailPreview(this.path, this.type));
            default:
                return null;
        }
    }

    /*********************************************************
     * Method Name: delete
     * Parameters: DataBox box, boolean syncing
     *
     * Return Type: boolean
     *
     * Summary: delete media files and its database record
     ********************************************************/
    public boolean delete(DataBox box, boolean syncing) {
        // Audio never gets thumbnails, so only pictures and videos have the two thumbnail files to
        // remove.
        if (this.type != 1) {
            File f = new File(PR.Methods.getSDcardPath() + getNameForThumbNailGallery(this.path, this.type));
            // A file is deleted only if its canonical path lies under the SD card base, so ".."
            // segments in a stored path cannot reach outside it.
            if (isInsideSDcard(f)) {
                f.delete();
            }
            f = new File(PR.Methods.getSDcardPath() + getNameForThumbNailPreview(this.path, this.type));
            if (isInsideSDcard(f)) {
                f.delete();
            }
        }
        //deletes the multimedia from the SD card
        File f = new File(PR.Methods.getSDcardPath() + this.path);
        // The media file itself passes the same containment check before it is deleted.
        if (isInsideSDcard(f)) {
            f.delete();
        }

        // While syncing, the row is removed outright, whatever flags it has.
        if (syncing) {//deletes the record from the database
            return box.delete("tableMedia", "id=" + this.id) > 0;
        } else {//removes records not imported from sync data, otherwise marks the record as deleted
            // Outside sync, a local-only row (bit 1 clear) is deleted. An imported row does not
            // match that delete, so it is kept and its hash is set to 7 (imported, modified,
            // deleted) so the deletion can be sent back.
            ContentValues cv = new ContentValues(1);
            cv.put("hash", 0x00000007);
            return box.delete("tableMedia", "id=" + this.id + " AND hash & 1 = 0") > 0 || box.update("tableMedia", cv, "id=" + this.id) == 1;
        }
    }

    /**
     * Walks up from the canonical parent until it reaches the canonical base, so symlinks and
     * relative segments are resolved before the comparison.
     */
    private static boolean isInsideSDcard(File f) {
        try {
            File base = new File(PR.Methods.getSDcardPath()).getCanonicalFile();
            // The walk starts at the parent, so the base directory itself never counts as inside.
            for (File p = f.getCanonicalFile().getParentFile(); p != null; p = p.getParentFile()) {
                if (p.equals(base)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /*********************************************************
     * Method Name: makeThumb
     *
     * Parameters:
     * Bitmap b - bitmap
     * int width - width of thumbnail
     * int height - height of thumbnail
     *
     * Return Type: Bitmap
     *
     * Summary: scales and crops the bitmap to the given size
     ********************************************************/
    public static Bitmap makeThumb(Bitmap b, int width, int height) {
        // Null input gives null, which lets callers pass an unchecked decode result straight in.
        if (b == null) {
            return null;
        }
        int scaledWidth = 0;
        int scaledHeight = 0;
        int widthIdea = width / height;
        int widthIdeaBitm = b.getWidth() / b.getHeight();
        float ratio = 0;

        // The branch chooses which side is fitted to the target: width is fitted when the bitmap
        // is relatively wider, otherwise height.
        if (widthIdeaBitm > widthIdea) {
            ratio = (float) width / (float) b.getWidth();
            scaledHeight = (int) (b.getHeight() * ratio);
            scaledWidth = width;
        } else {
            ratio = (float) height / (float) b.getHeight();
            scaledWidth = (int) (b.getWidth() * ratio);
            scaledHeight = height;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(ratio, ratio);//set the scale for matrix
        // transform fits and crops to the requested size, not to the fitted scaledWidth x scaledHeight.
        return transform(matrix, b, width, height);
    }

    /*********************************************************
     * Method Name: transform
     *
     * Parameters:
     * Matrix scaler -
     * Bitmap source -
     * int targetWidth -
     * int targetHeight -
     *
     * Access: private
     *
     * Return Type: Bitmap
     *
     * Summary:  As cut the image
     ********************************************************/
    private static Bitmap transform(Matrix scaler, Bitmap source, int targetWidth, int targetHeight) {
        // Chooses the side to fit, then crops the centre to exactly targetWidth x targetHeight.
        float bitmapWidthF = source.getWidth(),
                bitmapHeightF = source.getHeight(),
                bitmapProportion = bitmapWidthF / bitmapHeightF,
                viewProportion = (float) targetWidth / (float) targetHeight;
        if (bitmapProportion > viewProportion)
        {//resize to the target height
            float scale = (float) targetHeight / bitmapHeightF;
            // A scale in 0.9..1.0 is close enough that no rescaled copy is made, and the later
            // crop uses the source directly.
            if (scale < 0.9F || scale > 1.0F) {
                scaler.setScale(scale, scale);
            } else {
                scaler = null;
            }
        } else {//resize to the target width
            float scale = (float) targetWidth / bitmapWidthF;
            if (scale < 0.9F || scale > 1.0F) {
                scaler.setScale(scale, scale);
            } else {
                scaler = null;
            }
        }
        Bitmap b1;
        if (scaler != null) {
            // there is an scaler
            b1 = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), scaler, true);
        } else {
            b1 = source;
        }

        // The excess on each axis is split in half to centre the crop, e.g. 600 wide for a target
        // of 480 gives an x offset of 60.
        int dx1 = Math.max(0, b1.getWidth() - targetWidth);
        int dy1 = Math.max(0, b1.getHeight() - targetHeight);

        Bitmap b2 = Bitmap.createBitmap(
                b1,
                dx1 / 2,
                dy1 / 2,
                targetWidth,
                targetHeight
        );

        // Only an intermediate scaled copy is recycled; the caller's source bitmap stays usable.
        if (b1 != source)
            b1.recycle();
        return b2;
    }

    /*********************************************************
     * Method Name: generateThumbnail
     *
     * Parameters:
     *    String filePath - path in SD card
     * int type - type of mult
     * SPC cnfgs- configuration of the apps
     * Context ctx- context
     *
     * Return Type: boolean
     *
     * Summary: As create thumb image
     ********************************************************/
    public static boolean generateThumbnail(String filePath, int type, SPC cnfgs, Context ctx) {
        // Audio has no thumbnails, and a null path cannot be resolved, so both return false before
        // any file work.
        if (filePath == null || type == 1) {
            return false;
        }
        filePath = PR.Methods.getSDcardPath() + filePath;
        Bitmap bit;
        if (type == 3) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 decodes pictures at half size in each dimension, a quarter of the
            // pixels, to save memory.
            options.inSampleSize = 2;
            bit = BitmapFactory.decodeFile(filePath, options);
        } else {
            // For video, MINI_KIND asks the platform for a frame thumbnail instead of decoding the
            // file.
            bit = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
        }

        if (bit == null) {
            return false;
        }

        // The gallery size comes from the configuration; rect.right and rect.bottom are used as
        // width and height.
        Rect rect = PR.Methods.getThumbnailSize(cnfgs, ctx);
        Bitmap bitMin = makeThumb(bit, rect.right, rect.bottom);
        if (bitMin == null) {
            return false;
        }
        // The preview is a fixed 480 x 480 regardless of the configuration.
        Bitmap bitMax = makeThumb(bit, 480, 480);
        if (bitMax == null) {
            return false;
        }
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // The stream is reset before each compress so the preview and gallery bytes are never
        // mixed.
        byteStream.reset();
        bitMax.compress(Bitmap.CompressFormat.JPEG, 85, byteStream);
        // The preview is written first; if it fails, nothing else is written.
        if (!PR.Methods.copyFile(byteStream.toByteArray(), getNameForThumbNailPreview(filePath, type))) {
            return false;
        }
        byteStream.reset();
        bitMin.compress(Bitmap.CompressFormat.JPEG, 85, byteStream);
        if (!PR.Methods.copyFile(byteStream.toByteArray(), getNameForThumbNailGallery(filePath, type))) {
            File f = new File(getNameForThumbNailPreview(filePath, type));
            f.delete();
            return false;
        }
        return true;
    }

    /*********************************************************
     * Method Name: generateMediaFolderPath
     *
     * Parameters:
     * long targetDate - date of the media
     * int mediaType - type of multimedia
     * int fileType - 0 thumbnail preview, 1 thumbnail gallery, otherwise multimedia
     *
     * Return Type: String
     *
     * Summary: As return the relative path of the folder
     ********************************************************/
    public static String generateMediaFolderPath(long targetDate, int mediaType, int fileType) {

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(targetDate);

        // Calendar months are zero-based, so 1 is added, e.g. March gives folder "3".
        int year = c.get(Calendar.YEAR), month = c.get(Calendar.MONTH) + 1;

        // The layout is base/year/month/..., e.g. ".ultraMateHome3/2/3/multimedia/picture/" for
        // year 2, month 3 with '/' as separator.
        StringBuilder pathBuilder = new StringBuilder(".ultraMateHome3" + File.separatorChar + year + File.separatorChar + month);

        // Thumbnails share one folder per month for all media types; only multimedia files are
        // split by type.
        switch (fileType) {
            case 0://path for thumbnail preview
                pathBuilder.append(File.separatorChar + ".thumbnail" + File.separatorChar + "thumbnailPreview");
                pathBuilder.append(File.separatorChar);
                break;
            case 1://path for thumbnail gallery view
                pathBuilder.append(File.separatorChar + ".thumbnail" + File.separatorChar + "thumbnailGallery");
                pathBuilder.append(File.separatorChar);
                break;
            default://path for multimedia
                pathBuilder.append(File.separatorChar + "multimedia");
                switch (mediaType) {
                    case 1:
                        pathBuilder.append(File.separatorChar + "audio");
                        pathBuilder.append(File.separatorChar);
                        break;
                    case 2:
                        pathBuilder.append(File.separatorChar + "video");
                        pathBuilder.append(File.separatorChar);
                        break;
                    case 3:
                        pathBuilder.append(File.separatorChar + "picture");
                        pathBuilder.append(File.separatorChar);
                        break;
                    // An unknown media type places the file directly in the multimedia folder.
                    default:
                        pathBuilder.append(File.separatorChar);
                        break;
                }
                break;
        }

        return pathBuilder.toString();
    }

    /*********************************************************
     * Method Name: getSavingPathFromUri
     * Parameter:  Uri uri, int type, ContentResolver cr
     * Return name of the path
     * Return Type: String
     *
     * Summary: As return the file path from the uri
     ********************************************************/
    public static String getSavingPathFromUri(Uri uri, int type, ContentResolver cr) {
        String photoPath = null;
        if (uri == null) {
            return null;
        }
        //get the absolute path of the media file
        Cursor cursor = null;

        // The DATA column is queried for the requested kind; an unknown type makes no query and
        // returns null.
        switch (type) {
            case 1:
                cursor = cr.query(uri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
                break;
            case 2:
                cursor = cr.query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
                break;
            case 3:
                cursor = cr.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                break;
            default:
                break;
        }
        // Only the first row's value is used. The cursor is closed on every path below, including
        // when it is empty.
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            photoPath = cursor.getString(0);
        }
        if (cursor != null)
            cursor.close();
        return photoPath;
    }

    /*********************************************************
     * Method Name: getNameForThumbNailPreview
     * Parameter:  String normalName- normal name
     * Return name of the path
     * Return Type: String
     *
     * Summary: As return the path of the preview thumbnail
     ********************************************************/
    public static String getNameForThumbNailPreview(String normalName, int type) {
        // The thumbnail path is the media path with its "multimedia/<type>" segment swapped, so it
        // keeps the same year/month and file name. The match uses '/', so it relies on that
        // separator.
        switch (type) {
            case 2:
                if (normalName.contains("multimedia/video")) {
                    return normalName.replace("multimedia/video", ".thumbnail/thumbnailPreview");
                } else {
                    // An empty result means the path has no expected segment. Callers prefix the
                    // SD card path, so the empty name points at the root.
                    return "";
                }
            case 3:
                if (normalName.contains("multimedia/picture")) {
                    return normalName.replace("multimedia/picture", ".thumbnail/thumbnailPreview");
                } else {
                    return "";
                }
            default:
                return "";
        }
    }

    /*********************************************************
     * Method Name: getNameForThumbNailGallery
     * Parameter:  String normalName- normal name
     * Return name of the path
     * Return Type: String
     *
     * Summary: As return the path of the gallery thumbnail
     ********************************************************/
    public static String getNameForThumbNailGallery(String normalName, int type) {
        // Uses the same mapping as the preview name, into thumbnailGallery.
        switch (type) {
            case 2:
                if (normalName.contains("multimedia/video")) {
                    return normalName.replace("multimedia/video", ".thumbnail/thumbnailGallery");
                } else {
                    return "";
                }
            case 3:
                if (normalName.contains("multimedia/picture")) {
                    return normalName.replace("multimedia/picture", ".thumbnail/thumbnailGallery");
                } else {
                    return "";
                }
            default:
                return "";
        }
    }

    /*********************************************************
     * Method Name: collectAsJS
     * Parameter:  DataBox box
     * Return JSONObject
     * Return Type: JSONObject
     *
     * Summary: As method to return the media records in Json
     ********************************************************/
    public static JSONObject collectAsJS(DataBox box) {
        // The groups appear to be ordered by value kind (ints, unused, floats, longs, strings),
        // and the map arrays give the short JSON keys at matching positions; insertFromJS reads
        // them in that same order.
        String[] columnsToRecord = new String[]{"addressMade", "comment", "id", "latitude", "longtitude", "path", "size", "title", "type", "entryId"};
        String[][] columnsToRecordGroups = new String[][]{{"id", "type", "entryId"}, new String[]{}, {"latitude", "longtitude"}, {"size"}, {"addressMade", "comment", "path", "title"}};
        String[][] columnsToRecordMap = new String[][]{{"id", "type", "drid_id"}, new String[]{}, {"lati", "lgit"}, {"size"}, {"admd", "cmmt", "svph", "titl"}};
        // For deleted records, only the id is exported.
        String[][] columnsToDelete = new String[][]{{"id"}, new String[]{}, new String[]{}, new String[]{}, new String[]{}};
        String[][] columnsToDeleteMap = new String[][]{{"id"}, new String[]{}, new String[]{}, new String[]{}, new String[]{}};
        return box.collectAsJS("tableMedia", columnsToRecord, columnsToRecordGroups, columnsToRecordMap, columnsToDelete, columnsToDeleteMap);
    }

    public static int[] collectVirtualMedia(DataBox box) {
        int[] list;
        // Ids of rows whose file is missing are listed, largest size first. A null cursor gives an
        // empty array.
        Cursor rs = box.query("tableMedia", new String[]{"id"}, "isFileValid=" + PR.Methods.booleanToInt(false), "size DESC ", null);
        if (rs != null) {
            list = new int[rs.getCount()];
            for (int i = 0; i < list.length; i++) {
                rs.moveToPosition(i);
                list[i] = rs.getInt(0);
            }
            rs.close();
        } else {
            list = new int[0];
        }
        return list;
    }

    /**************************************************
     * Function: insertFromJS
     *
     * Parameters:
     * DataBox box - database
     * JSONArray array - array in json
     *
     * Access: public
     *
     * Return Type: void
     *
     * Summary: As insert data from JS
     *************************************************/
    public static void insertFromJS(DataBox box, JSONArray array) {
        // Incoming rows use the short keys from collectAsJS. Group 1 is empty, so its Base64 loop
        // does nothing.
        String[][] columns = new String[][]{{"type", "entryId"}, new String[]{}, {"latitude", "longtitude"}, {"size"}, {"addressMade", "comment", "path", "title"}},
                columnsMap = new String[][]{{"type", "drid_id"}, new String[]{}, {"lati", "lgit"}, {"size"}, {"admd", "cmmt", "svph", "titl"}};
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = box.getDB();
        JSONObject JS;
        int length;
        // Null or empty input returns before any transaction is opened.
        if (array == null || (length = array.length()) == 0) {
            return;
        }
        // All rows are written in one transaction; a malformed record is skipped by the catch and
        // does not abort the others.
        db.beginTransaction();
        for (int i = 0; i < length; i++) {
            try {
                JS = array.getJSONObject(i);
                cv.clear();
                // A record without "id" throws here and is skipped as a whole.
                int auxID = JS.getInt("id"), auxLength = columns[1].length;
                for (int p = 0; p < auxLength; p++) {
                    // Each missing or mistyped field is skipped alone, so a partial record still
                    // stores whatever fields it has.
                    try {
                        cv.put(columns[1][p], Base64.decode(JS.getString(columnsMap[1][p]), Base64.DEFAULT));
                    } catch (Exception e) {
                    }
                }
                auxLength = columns[2].length;
                for (int p = 0; p < auxLength; p++) {
                    try {
                        cv.put(columns[2][p], JS.getDouble(columnsMap[2][p]));
                    } catch (Exception e) {
                    }
                }
                auxLength = columns[0].length;
                for (int p = 0; p < auxLength; p++) {
                    try {
                        cv.put(columns[0][p], JS.getInt(columnsMap[0][p]));
                    } catch (Exception e) {
                    }
                }
                auxLength = columns[3].length;
                for (int p = 0; p < auxLength; p++) {
                    try {
                        cv.put(columns[3][p], JS.getLong(columnsMap[3][p]));
                    } catch (Exception e) {
                    }
                }
                auxLength = columns[4].length;
                for (int p = 0; p < auxLength; p++) {
                    try {
                        cv.put(columns[4][p], JS.getString(columnsMap[4][p]));
                    } catch (Exception e) {
                    }
                }

                // The file counts as valid only if it already exists on this device at the synced
                // path.
                cv.put("isFileValid", PR.Methods.booleanToInt((new File(PR.Methods.getSDcardPath() + JS.getString("svph"))).exists()));
                long hash = JS.getLong("hash");
                // The remote hash is moved up 10 bits and bit 1 is set, marking the row as
                // imported with local flag bits clear, e.g. remote 3 becomes 3073.
                hash <<= 10;
                hash |= 1;
                cv.put("hash", hash);
                DataBox.updateOrCreate(cv, box, "id", auxID, "tableMedia");
            } catch (JSONException e) {
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * One Media instance is reused; each id is reloaded first, so missing ids are skipped, and the
     * rows are removed with syncing on.
     */
    public static void delete(DataBox box, ArrayList<Integer> ids) {
        if (ids == null || ids.size() < 1) {
            return;
        }
        Media media = new Media();
        for (int i = 0, le = ids.size(); i < le; i++) {
            media.id = ids.get(i);
            if (media.reload(box)) {
                media.delete(box, true);
            }
        }

    }

    public static Media[] fetchAllMedia(int entryId, DataBox box) {
        // Rows with the deleted bit (4) set are left out. If a reload fails, that slot keeps only
        // its id and default fields.
        Cursor rs = box.query("tableMedia", new String[]{"id"}, "entryId=" + entryId + " AND hash & 4 = 0", null, null);
        Media[] m = new Media[rs.getCount()];
        for (int i = 0; i < m.length; i++) {
            rs.moveToPosition(i);
            m[i] = new Media();
            m[i].id = rs.getInt(0);
            m[i].reload(box);
        }
        rs.close();
        return m;
    }
}
