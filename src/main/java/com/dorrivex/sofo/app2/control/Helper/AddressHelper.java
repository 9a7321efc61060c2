/*
 * Looks up region names, IDs, parent IDs and postal codes in a read-only SQLite database. The
 * database is copied once from the app assets into the internal files directory. init must succeed
 * before getInstance, getAreaNames or getArea can be used; until then they throw. Each query picks
 * the Name or EnName column from the language saved through ContextHelper. The static getName,
 * getId and getZip helpers then combine the Area rows that getArea returns.
 */
package com.dorrivex.sofo.app2.control.Helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * 地址辅助类
 */
public class AddressHelper {

    /**
     * The same name serves as the asset path and as the target file under the internal files
     * directory.
     */
    private static final String FILE_NAME = "regions.db";

    /**
     * The first placeholder takes the name column and the second the parent expression, which is
     * either a bound parameter or the ID subquery.
     */
    public static final String SQL_AREA = "SELECT area.%s FROM area WHERE area.ParentID = (%s)";

    public static final String KEY_NAME = "Name";
    public static final String KEY_EN_NAME = "EnName";
    public static final String KEY_ID = "ID";
    public static final String KEY_ZIP = "zip";
    public static final String KEY_PARENTID = "ParentID";

    /**
     * Process-wide singleton, set by init and reset to null when init fails.
     */
    private static AddressHelper helper;
    private File DBFile;
    private SQLiteDatabase sqLiteDatabase;

    public String[] getAreaNames(String parentName) {
        System.out.println("AddressHelper.getAreaNames ==> parentName = [" + parentName + "]");
        if (sqLiteDatabase == null)
            throw new RuntimeException("请先运行init(Context context)函数");

        // An empty or null parent selects the rows whose ParentID is 0.
        boolean ignoreParentCode = TextUtils.isEmpty(parentName);

        String NameKey = getNameKey();

        // For parent "X", the query becomes "... WHERE area.ParentID = (SELECT area.ID FROM area
        // WHERE area.<name column> = ?)", and "X" is bound to that single placeholder.
        String sql = String.format(SQL_AREA, NameKey, ignoreParentCode ? " ?" : getParentIDByNameSql());
        System.out.println("AddressHelper.sql = " + sql);
        Cursor cursor = sqLiteDatabase.rawQuery(sql, new String[]{ignoreParentCode ? "0" : parentName});
        // The array is sized from the row count and filled by cursor position, so names keep query
        // order and no query result leaves a zero-length array.
        String[] result = new String[cursor.getCount()];
        while (cursor.moveToNext())
            result[cursor.getPosition()] = cursor.getString(cursor.getColumnIndex(NameKey));
        cursor.close();
        return result;
    }

    private String getParentIDByNameSql() {
        return "SELECT area." + KEY_ID + " FROM area WHERE area." + getNameKey() + " = ?";
    }

    /**
     * Both Name and EnName are selected, so getArea(Cursor) finds whichever column getNameKey
     * picks. The inner join drops areas that have no postalcode row.
     */
    private String getAreaByNameSql() {
        return "SELECT area." + KEY_ID + ",area." + KEY_NAME + ",area." + KEY_EN_NAME + ",area." + KEY_PARENTID //省 市
                + ",postalcode." + KEY_ZIP //邮编
                + " FROM area,postalcode WHERE area." + KEY_ID + " = postalcode.id "
                + " AND area." + getNameKey() + " = ?";
    }

    /**
     * Only a saved language that resolves to "zh" picks the Chinese Name column; any other
     * language, including the device default, picks EnName.
     */
    private String getNameKey() {
        return Locale.CHINESE.getLanguage().equals(ContextHelper.getLanguage().getLanguage()) ? KEY_NAME : KEY_EN_NAME;
    }

    public static AddressHelper getInstance() {
        if (helper == null)
            throw new RuntimeException("请先运行init(Context context)函数");
        return helper;
    }

    public static void init(Context context) {
        if (helper == null) {
            helper = new AddressHelper();
            try {
                helper.DBFile = new File(context.getFilesDir(), FILE_NAME);
                // The asset is copied only when the file is absent, so later launches reuse the
                // copy already on disk.
                if (!helper.DBFile.exists()) {
                    try (InputStream inputStream = context.getAssets().open(FILE_NAME);
                         BufferedInputStream bis = new BufferedInputStream(inputStream);
                         BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(helper.DBFile))) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = bis.read(buffer)) != -1)
                            bos.write(buffer, 0, len);
                        bos.flush();
                    }
                }
                // The file is opened read-only; the helper never writes to it.
                helper.sqLiteDatabase = SQLiteDatabase.openDatabase(helper.DBFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            } catch (Exception e) {
                e.printStackTrace();
                // 不留半个文件和没有数据库的 helper，下次 init 重来
                helper.DBFile.delete();
                helper = null;
            }
        }
    }

    /**
     * Returns the first row that matches the name in the current language column, or null when no
     * row matches.
     */
    public Area getArea(String name) {
        if (sqLiteDatabase == null)
            throw new RuntimeException("请先运行init(Context context)函数");
        Cursor cursor = sqLiteDatabase.rawQuery(getAreaByNameSql(), new String[]{name});
        Area area = null;
        if (cursor.moveToNext())
            area = getArea(cursor);
        cursor.close();
        return area;
    }

    /**
     * The cursor must sit on a row that has ID, ParentID, zip and the current name column, which
     * is the shape getAreaByNameSql produces.
     */
    public Area getArea(Cursor cursor) {
        Area area = new Area();
        area.id = cursor.getString(cursor.getColumnIndex(AddressHelper.KEY_ID));
        area.name = cursor.getString(cursor.getColumnIndex(getNameKey()));
        area.zip = cursor.getString(cursor.getColumnIndex(AddressHelper.KEY_ZIP));
        area.parentId = cursor.getString(cursor.getColumnIndex(AddressHelper.KEY_PARENTID));

        return area;
    }

    /**
     * Joins the names of the non-null areas with single spaces; for example (A, null, B) gives "A
     * B". An empty array or an all-null array gives null.
     */
    public static String getName(Area... areas) {
        if (areas == null || areas.length == 0)
            return null;
        StringBuilder builder = new StringBuilder();
        for (Area area : areas) {
            if (area == null)
                continue;
            builder.append(" ").append(area.name);
        }
        // substring(1) removes the leading space that comes before the first name.
        return builder.length() == 0 ? null : builder.substring(1);
    }

    /**
     * Returns the ID of the last non-null area in the array, or null when there is none.
     */
    public static String getId(Area... areas) {
        if (areas == null || areas.length == 0)
            return null;
        for (int i = areas.length - 1; i >= 0; i--) {
            Area area = areas[i];
            if (area != null)
                return area.id;
        }
        return null;
    }

    /**
     * Returns the zip of the last non-null area in the array, or null when there is none.
     */
    public static String getZip(Area... areas) {
        if (areas == null || areas.length == 0)
            return null;
        for (int i = areas.length - 1; i >= 0; i--) {
            Area area = areas[i];
            if (area != null)
                return area.zip;
        }
        return null;
    }

    /**
     * Plain data holder that getArea fills from one joined row.
     */
    public static class Area {
        public String id;
        public String parentId;
        public String name;
        public String zip;
    }
}
