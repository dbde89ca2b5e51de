/*
 * Pages diary entry summaries from tableDiary into memory as a list of blocks, newest first,
 * readable by overall position. Each more() call runs one page query filtered by the current
 * keyword and categories. It appends the rows as a block, paired with a BufferSummaryInfo holding
 * the block's start position, live count and date range. getData and setCheck map a position to a
 * block through a cached focus block. removeRecord only marks entries, and clean() must run
 * afterwards to compact blocks and renumber positions. Changing the filters keeps loaded blocks;
 * only reset() drops them.
 */
package com.quavetro.journal3.entities;

import android.database.Cursor;
import android.text.TextUtils;

import com.quavetro.journal3.data.DataBox;

import java.util.ArrayList;

public class BufferManager {
    /**
     * Page size: the row cap of each query and the block width relocateFocus assumes when guessing
     * a block.
     */
    private final int maxBufferSize;
    /**
     * Parallel with dataSummary: block j's entries are data.get(j) and its bookkeeping
     * dataSummary.get(j), so every add or remove must touch both lists.
     */
    private ArrayList<EntrySummary[]> data;
    private ArrayList<BufferSummaryInfo> dataSummary;
    private int currentFocusBlock;
    private int totalDataSize;
    /**
     * Both null and the empty string mean no keyword, since every check uses TextUtils.isEmpty; a
     * null or empty category array likewise means no category filter.
     */
    private String searchKeyword;
    private int[] targetCategories;
    /**
     * simpleColumns and rawColumns list the same columns in the same order. This matters because
     * the indexes cached from the first cursor are reused for cursors built from either.
     */
    private final String[] simpleColumns;
    private final String rawColumns;
    private int[] simpleColumnIndex;

    public BufferManager() {
        maxBufferSize = 10;
        data = null;
        dataSummary = null;
        currentFocusBlock = 0;
        totalDataSize = 0;
        searchKeyword = null;
        targetCategories = null;
        simpleColumns = new String[]{"id", "summary", "mood", "category", "createdDate"};
        rawColumns = "id, summary, mood, category, createdDate";
        simpleColumnIndex = null;
        data = new ArrayList<EntrySummary[]>();
        dataSummary = new ArrayList<BufferSummaryInfo>();
    }

    public void reset() {
        data = new ArrayList<EntrySummary[]>();
        dataSummary = new ArrayList<BufferSummaryInfo>();
        currentFocusBlock = 0;
        totalDataSize = 0;
        searchKeyword = "";
        targetCategories = new int[0];
    }

    public String getSearchKeyword() {
        return searchKeyword;
    }

    public int[] getTargetCategories() {
        return targetCategories;
    }

    public void setSearchKeyword(String searchKey) {
        searchKeyword = searchKey;
    }

    public void setSearchKeyword(int[] targetCates, String searchKey) {
        targetCategories = targetCates;
        searchKeyword = searchKey;
    }

    public int getTotalSize() {
        return totalDataSize;
    }

    /**
     * On a miss the focus is moved and the call repeats; if no block holds the position,
     * relocateFocus leaves the focus unchanged and this recursion does not end.
     */
    public EntrySummary getData(int position) {
        EntrySummary result;
        BufferSummaryInfo blockInfo = dataSummary.get(currentFocusBlock);
        // Positions are global. With a focus block at baseLine 10 holding 10 entries, position 23
        // gives 13, out of range, so the focus moves before the retry. At least one block must be
        // loaded, or dataSummary.get throws.
        int relativePosition = position - blockInfo.baseLine;
        if (relativePosition < 0 || relativePosition >= blockInfo.dataCount) {
            relocateFocus(position);
            result = getData(position);
        } else {
            result = data.get(currentFocusBlock)[relativePosition];
        }
        return result;
    }

    public void setCheck(int position, boolean valid) {
        BufferSummaryInfo blockInfo = dataSummary.get(currentFocusBlock);
        int relativePosition = position - blockInfo.baseLine;
        if (relativePosition < 0 || relativePosition >= blockInfo.dataCount) {
            relocateFocus(position);
            setCheck(position, valid);

        } else {
            data.get(currentFocusBlock)[relativePosition].isChecked = valid;
        }
    }

    public int[] getCheckedId() {
        ArrayList<Integer> res = new ArrayList<Integer>();
        for (int j = 0, l = dataSummary.size(); j < l; ++j) {
            EntrySummary[] tmpData = data.get(j);
            for (int i = 0, length = tmpData.length; i < length; ++i)
                if (tmpData[i].isChecked)
                    res.add(tmpData[i].entryId);
        }
        int[] finalRes = new int[res.size()];
        for (int i = 0, length = finalRes.length; i < length; ++i)
            finalRes[i] = res.get(i);
        return finalRes;
    }

    /**
     * Marks only the first entry with this id by setting its entryId to -1, then lowers the
     * counts. Array lengths and later baseLines stay as they were, so positions past the mark stop
     * lining up with the arrays until clean() runs. An unknown id changes nothing.
     */
    public void removeRecord(int target) {
        for (int j = 0, l = dataSummary.size(); j < l; ++j) {
            EntrySummary[] tmpData = data.get(j);
            for (int i = 0, length = tmpData.length; i < length; ++i)
                if (tmpData[i].entryId == target) {
                    tmpData[i].entryId = -1;
                    dataSummary.get(j).dataCount--;
                    totalDataSize--;
                    return;
                }
        }
    }

    /**
     * Refreshes the first buffered entry with this id, reusing the column indexes cached by
     * more(); a buffered entry means more() has run, so they are set. If the row is gone or has
     * bit 4 set, the entry keeps its old values.
     */
    public void updateRecord(int target, DataBox box) {
        EntrySummary[] tmpData;
        Cursor cur;
        for (int j = 0, l = dataSummary.size(); j < l; ++j) {
            tmpData = data.get(j);
            for (int i = 0, length = tmpData.length; i < length; ++i)
                if (tmpData[i].entryId == target) {
                    String selection = "id = " + target + " AND hash & 4= 0";
                    cur = box.query("tableDiary", simpleColumns, selection, null, null);

                    if (cur.moveToFirst())
                        tmpData[i].set(cur.getInt(simpleColumnIndex[0]),
                                cur.getString(simpleColumnIndex[1]),
                                cur.getInt(simpleColumnIndex[2]), cur.getInt(simpleColumnIndex[3]),
                                cur.getLong(simpleColumnIndex[4]));
                    cur.close();
                    return;
                }
        }

    }

    /**
     * Starts at index / maxBufferSize and then tries each block once, wrapping around, so index 23
     * with three blocks checks blocks 2, 0, 1. The guess hits first only while blocks before it
     * are full. With no blocks or no match, the focus stays as it was.
     */
    private void relocateFocus(int index) {
        int blockNumber = dataSummary.size();
        int guessingBlock =  (index/ maxBufferSize);
        for (int i = 0; i < blockNumber; ++i) {
            BufferSummaryInfo blockInfo = dataSummary.get((i + guessingBlock) %blockNumber);
            int relativePosition = index - blockInfo.baseLine;
            if (relativePosition >= 0 && relativePosition < blockInfo.dataCount) {
                currentFocusBlock = (i + guessingBlock) % blockNumber;
                break;
            }
        }
    }

    /**
     * Returns the date of the last row of the last appended block, or 0 when nothing is loaded;
     * queryData keeps only rows with createdDate strictly below from.
     */
    public long getMinDate() {
        int blockCount = dataSummary.size();
        return blockCount == 0 ? 0 : dataSummary.get(blockCount - 1).minDate;
    }

    /**
     * from -1 removes the date bound. The first call caches the column indexes even when no row
     * comes back; an empty result returns false and leaves the buffer unchanged.
     */
    public boolean more(long from, DataBox box) {
        Cursor cur = queryData(from, box);
        if (simpleColumnIndex == null) {
            simpleColumnIndex = new int[simpleColumns.length];
            for (int i = 0; i < simpleColumns.length; ++i) {
                simpleColumnIndex[i] = cur.getColumnIndex(simpleColumns[i]);
            }
        }
        int count = cur.getCount();
        if (count < 1)
            cur.close();
        else {
            EntrySummary[] newBlock = new EntrySummary[count];
            BufferSummaryInfo newBlockInfo = new BufferSummaryInfo();
            // newBlockInfo is already in dataSummary, but the loop stops at data.size(), which
            // does not yet count the new block. baseLine therefore sums only earlier blocks, e.g.
            // counts 10 and 7 give 17.
            if (dataSummary.add(newBlockInfo)) {
                int size = data.size();
                newBlockInfo.baseLine = 0;
                for (int i = 0; i < size; ++i) {
                    newBlockInfo.baseLine += dataSummary.get(i).dataCount;
                }
                newBlockInfo.dataCount = count;
                for (int i = 0; i < count; ++i) {
                    cur.moveToPosition(i);
                    newBlock[i] = new EntrySummary();
                    newBlock[i].set(cur.getInt(simpleColumnIndex[0]),
                            cur.getString(simpleColumnIndex[1]),
                            cur.getInt(simpleColumnIndex[2]), cur.getInt(simpleColumnIndex[3]),
                            cur.getLong(simpleColumnIndex[4]));
                }
                cur.close();
                if (!data.add(newBlock)) {
                    dataSummary.remove(newBlockInfo);
                    return false;
                }
                // Rows arrive by createdDate descending, so the first row holds the newest date
                // and the last row the oldest.
                newBlockInfo.maxDate = newBlock[0].date;
                newBlockInfo.minDate = newBlock[count - 1].date;
                totalDataSize += count;
                return true;
            } else {
                cur.close();
            }
        }

        return false;
    }

    // Doubles single quotes so the keyword can be placed inside a SQL string literal
    private static String escapeKeyword(String keyword) {
        return keyword == null ? null : keyword.replace("'", "''");
    }

    /**
     * Picks one of four queries by which filters are set, each ordered by createdDate descending;
     * the SQL branches cap the result with LIMIT maxBufferSize. datePart leads every WHERE clause,
     * e.g. from 1000 gives "createdDate < 1000 AND ".
     */
    private Cursor queryData(long from, DataBox box) {
        String datePart = from == -1 ? "" : "createdDate < " + from + " AND ";
        String keyword = escapeKeyword(searchKeyword);
        if (TextUtils.isEmpty(searchKeyword) && (targetCategories == null || targetCategories.length < 1))
            return box.query("tableDiary", simpleColumns,
                    datePart + "hash & 4= 0"
                    , "createdDate DESC "
                    , String.valueOf(maxBufferSize));
        if (TextUtils.isEmpty(searchKeyword)) { // Categories search

            return box.rawQuery("SELECT " + rawColumns + " FROM tableDiary"
                    + " WHERE " + datePart + connectCategories(targetCategories)
                    + " AND hash & 4 = 0"
                    + " ORDER BY createdDate DESC"
                    + " LIMIT " + String.valueOf(maxBufferSize));

        } else if (targetCategories == null || targetCategories.length < 1) {// only Key Word

            // UNION merges content or writtenAddress matches from tableDiary with addressMade,
            // comment or title matches from searchView. It drops duplicate rows, and ORDER BY and
            // LIMIT apply to the combined result.
            return box.rawQuery("SELECT " + rawColumns + " FROM tableDiary"
                    + " WHERE " + datePart
                    + " (content LIKE '%" + keyword + "%'"
                    + " OR writtenAddress LIKE '%" + keyword + "%')"
                    + " AND hash & 4 = 0 "
                    + " UNION "
                    + "SELECT " + rawColumns + " FROM searchView"
                    + " WHERE " + datePart
                    + " (addressMade LIKE '%" + keyword + "%'"
                    + " OR comment LIKE '%" + keyword + "%'"
                    + " OR title LIKE '%" + keyword + "%')"
                    + " ORDER BY createdDate DESC"
                    + " LIMIT " + String.valueOf(maxBufferSize));
        } else {// Both

            return box.rawQuery("SELECT " + rawColumns + " FROM tableDiary"
                    + " WHERE " + datePart + connectCategories(targetCategories)
                    + " AND (content LIKE '%" + keyword + "%'"
                    + " OR writtenAddress LIKE '%" + keyword + "%')"
                    + " AND hash & 4= 0 "
                    + " UNION "
                    + "SELECT " + rawColumns + " FROM searchView"
                    + " WHERE " + datePart + connectCategories(targetCategories)
                    + " AND (addressMade LIKE '%" + keyword + "%'"
                    + " OR comment LIKE '%" + keyword + "%'"
                    + " OR title LIKE '%" + keyword + "%')"
                    + " ORDER BY createdDate DESC"
                    + " LIMIT " + String.valueOf(maxBufferSize));

        }
    }

    /**
     * Builds a parenthesised OR, e.g. {2, 5} gives "(category = 2 OR category = 5)", so it cannot
     * merge with the surrounding AND terms. Callers reach it only with a non-empty array, so the
     * null is never concatenated.
     */
    private String connectCategories(int[] categories) {
        if (categories == null || categories.length < 1)
            return null;
        StringBuilder bondCategories = new StringBuilder("(");
        int length = categories.length;
        for (int i = 0; i < length; ++i) {
            if (i != 0)
                bondCategories.append(" OR ");
            bondCategories.append("category = " + categories[i]);
        }
        bondCategories.append(")");
        return bondCategories.toString();
    }

    /**
     * Covers the same four cases as queryData, without the date bound or the row cap. In the
     * keyword cases, the UNION of single id columns keeps each id once, so an entry matching both
     * tables counts once. Returns 0 if the cursor has no row.
     */
    public int getTotalEntryCount(DataBox box) {
        Cursor cur;
        String keyword = escapeKeyword(searchKeyword);
        if (TextUtils.isEmpty(searchKeyword) && (targetCategories == null || targetCategories.length < 1))//all
            cur = box.rawQuery("SELECT COUNT(id) FROM tableDiary"
                    + " WHERE hash & 4= 0");
        else if (TextUtils.isEmpty(searchKeyword)) {//only category
            cur = box.rawQuery("SELECT COUNT(id) FROM tableDiary"
                    + " WHERE " + connectCategories(targetCategories)
                    + " AND hash & 4= 0");
        } else if (targetCategories == null || targetCategories.length < 1) {//only Keyword
            cur = box.rawQuery("SELECT COUNT(id) FROM "
                    + "("
                    + "SELECT id FROM tableDiary"
                    + " WHERE (content LIKE '%" + keyword + "%'"
                    + " OR writtenAddress LIKE '%" + keyword + "%')"
                    + " AND hash & 4= 0"
                    + " UNION "
                    + "SELECT id FROM searchView"
                    + " WHERE (addressMade LIKE '%" + keyword + "%'"
                    + " OR comment LIKE '%" + keyword + "%'"
                    + " OR title LIKE '%" + keyword + "%')"
                    + ")");
        } else//both
            cur = box.rawQuery("SELECT COUNT(id) FROM "
                    + "("
                    + "SELECT id FROM tableDiary"
                    + " WHERE " + connectCategories(targetCategories)
                    + " AND (content LIKE '%" + keyword + "%'"
                    + " OR writtenAddress LIKE '%" + keyword + "%')"
                    + " AND hash & 4= 0"
                    + " UNION "
                    + "SELECT id FROM searchView"
                    + " WHERE " + connectCategories(targetCategories)
                    + " AND (addressMade LIKE '%" + keyword + "%'"
                    + " OR comment LIKE '%" + keyword + "%'"
                    + " OR title LIKE '%" + keyword + "%')"
                    + ")");

        int result = 0;
        if (cur.moveToFirst())
            result = cur.getInt(0);
        cur.close();
        return result;
    }

    /**
     * Recomputes each baseLine as the running sum of live counts, drops blocks whose count reached
     * 0, and copies entries not marked -1 into arrays of exactly dataCount. Counts 9, 0 and 5
     * leave two blocks with baseLine 0 and 9. The focus resets because block indexes may shift.
     */
    public void clean() {
        int totalSize = dataSummary.size();
        EntrySummary[] tmpData;
        int currentBaseLine = 0;
        for (int j = 0; j < totalSize; ++j) {
            tmpData = data.get(j);
            BufferSummaryInfo summary = dataSummary.get(j);
            int currentTableSize = summary.dataCount;
            int origin = tmpData.length;
            summary.baseLine = currentBaseLine;

            currentBaseLine += summary.dataCount;
            if (summary.dataCount == 0) {
                dataSummary.remove(j);
                data.remove(j);
                // Stepping j back lets the next pass read the block that slid into slot j.
                --j;
                totalSize--;
                continue;
            }
            if (origin != currentTableSize) {
                // arrangement
                EntrySummary[] compacted = new EntrySummary[currentTableSize]; // initialize new data
                int actualCount = 0;
                for (int i = 0; i < origin && actualCount < currentTableSize; i++) {
                    if (tmpData[i].entryId != -1) {
                        compacted[actualCount++] = tmpData[i];
                    }
                }

                data.set(j, compacted);
            }
        }
        currentFocusBlock = 0;
    }

    public void uncheckAll() {
        int totalSize = dataSummary.size();
        for (int j = 0; j < totalSize; ++j) {
            EntrySummary[] tmpData = data.get(j);
            int size = tmpData.length;
            for (int i = 0; i < size; ++i) {
                if (tmpData[i].isChecked)
                    tmpData[i].isChecked = false;
            }
        }
    }

    public int getCheckedCount(DataBox box) {
        int blockCount = dataSummary.size();
        int total = 0;
        for (int i = 0; i < blockCount; ++i) {
            EntrySummary[] tmpData = data.get(i);
            for (int j = 0, size = tmpData.length; j < size; ++j)
                if (tmpData[j].isChecked)
                    ++total;
        }
        return total;
    }

    /**
     * Per-block bookkeeping: baseLine is the overall position of the first entry, dataCount the
     * entries left after removals, and maxDate and minDate the dates of the first and last rows.
     */
    private class BufferSummaryInfo {
        public long minDate;
        public long maxDate;
        public int dataCount;
        public int baseLine ;

        BufferSummaryInfo() {
            minDate = 0;
            maxDate = 0;
            dataCount = 0;
            baseLine = 0;
        }
    }
}
