/*
 * Looks up areas in a bundled SQLite database, exposed as a process-wide singleton. init copies
 * the database once from assets into app storage and opens it read-only. Queries read the Name or
 * EnName column depending on whether the current language is Chinese. They can list child area
 * names under a parent name or fetch one area with its postal code. The static helpers then fold a
 * chain of Area objects into a display name, id or zip, and every query method throws until init
 * has succeeded.
 */
package com.dorrivex.sofo.app2.control2.Helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class AddressHelper {
    private static final String FILE_NAME = "regions.db";

    /**
     * Format slots are the name column and the parent-ID expression, which is either a bound ? or
     * a subquery that finds the parent by name.
     */
    public static final String SQL_AREA = "SELECT area.%s FROM area WHERE area.ParentID = (%s)";//名称 父级名称

    public static final String KEY_ID = "ID";

    public static final String KEY_NAME = "Name";
    public static final String KEY_PARENTID = "ParentID";
    public static final String KEY_EN_NAME = "EnName";
    public static final String KEY_ZIP = "zip";
    private static AddressHelper helper;
    private File DBFile;

    private SQLiteDatabase sqLiteDatabase;

    /**
     * 通过父级名称获取 area数组,Name[] EnName[] 根据当前语言获取
     *
     * @param parent 父级name
     * @return 通过EnName或者Name
     */
    public String[] getAreaNames(String parent) {
        System.out.println("AddressHelper.getAreaNames ==> parentName = [" + parent + "]");
        if (sqLiteDatabase == null)
            throw new RuntimeException("请先运行init(Context context)函数");
        // An empty or null parent binds "0" as ParentID, which lists top-level areas. Otherwise
        // the parent's ID comes from a subquery on the name column; with an English locale this
        // gives SELECT area.EnName FROM area WHERE area.ParentID = (SELECT area.ID FROM area WHERE
        // area.EnName = ?).
        boolean isParentNull = TextUtils.isEmpty(parent);
        String nameKey = getNameKey();
        String sql = String.format(SQL_AREA, nameKey, isParentNull ? " ?" : getParentIDByNameSql());
        System.out.println("AddressHelper.sql = " + sql);
        Cursor cursor = sqLiteDatabase.rawQuery(sql, new String[]{isParentNull ? "0" : parent});
        // The array is sized from the row count and filled by cursor position, so names keep the
        // query's row order; no rows gives an empty array.
        String[] names = new String[cursor.getCount()];

        while (cursor.moveToNext()) {
            names[cursor.getPosition()] = cursor.getString(cursor.getColumnIndex(nameKey));
        }
        cursor.close();
        return names;
    }


    private String getParentIDByNameSql() {
        return "SELECT area.ID FROM area WHERE area." + getNameKey() + " = ?";
    }

    /**
     * Inner join with postalcode, so getArea does not find an area that has no postalcode row.
     */
    private String getAreaByNameSql() {
        return "SELECT area.ID,area.Name,area.EnName,area.ParentID,postalcode.zip FROM area,postalcode WHERE area.ID = postalcode.id  AND area." + getNameKey() + " = ?";
    }

    /**
     * @return 当前语言的名称列 区分是否中文
     */
    private String getNameKey() {
        // Any language other than Chinese falls back to the English name column.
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
                //如指定文件不存在,复制文件
                helper.DBFile = new File(context.getFilesDir(), FILE_NAME);
                // The asset is copied only when the file is missing; an existing copy is never
                // refreshed.
                if (!helper.DBFile.exists()) {
                    try (BufferedInputStream bufferedInputStream = new BufferedInputStream(context.getAssets().open(FILE_NAME));
                         BufferedOutputStream bufferedOutputStream
                                 = new BufferedOutputStream(new FileOutputStream(helper.DBFile))) {
                        // Copies in 8 KiB chunks, writing only as many bytes as each read
                        // returned.
                        byte[] bytes = new byte[1024 * 8];
                        int readCount;
                        while ((readCount = bufferedInputStream.read(bytes)) != -1) {
                            bufferedOutputStream.write(bytes, 0, readCount);
                        }
                        bufferedOutputStream.flush();
                    }
                }
                helper.sqLiteDatabase = 	SQLiteDatabase.openDatabase(helper.DBFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);

            } catch (Exception e) {
                e.printStackTrace();
                // 不留半个文件和没有数据库的 helper，下次 init 重来
                helper.DBFile.delete();
                helper = null;
            }
        }
    }

    /**
     * Returns the first matching row, or null when the name matches nothing.
     */
    public Area getArea(String name) {
        if (sqLiteDatabase == null)
            throw new RuntimeException("请先运行init(Context context)函数");
        Cursor cursor = sqLiteDatabase.rawQuery(getAreaByNameSql(), new String[]{name});
        Area area = cursor.moveToNext()
                ? getArea(cursor)
                : null;
        cursor.close();
        return area;
    }

    /**
     * Expects a cursor positioned on a row that has the columns selected by getAreaByNameSql; the
     * name comes from the current language's column.
     */
    public Area getArea(Cursor cursor) {
        Area area = new Area();
        area.id = cursor.getString(cursor.getColumnIndex(KEY_ID));
        area.name = cursor.getString(cursor.getColumnIndex(getNameKey()));
        area.zip = cursor.getString(cursor.getColumnIndex(KEY_ZIP));
        area.parentId = cursor.getString(cursor.getColumnIndex(KEY_PARENTID));
        return area;
    }


    /**
     * Joins the names of the non-null areas with single spaces, so areas named A, null and C give
     * "A C"; returns null for an empty array or one holding only nulls.
     */
    public static String getName(Area... areas){
        if (areas == null||areas.length == 0 )
            return null;
        StringBuilder name = new StringBuilder();
        for (Area area : areas) {
            if (area != null){
                name.append(" ").append(area.name);
            }
        }
        return name.length() == 0 ? null : name.substring(1);
    }
    /**
     * Scans from the end and returns the id of the last non-null area, or null if there is none.
     */
    public static String getId(Area... areas){
        if (areas == null||areas.length == 0)
            return null;
        for (int i = areas.length - 1; i >= 0; i--) {
            if (areas[i] != null){
                return areas[i].id;
            }
        }
        return null;
    }
    /**
     * Same backward scan as getId, but returns the zip of the last non-null area.
     */
    public static String getZip(Area... areas){
        if (areas == null||areas.length == 0)
            return null;
        for (int i = areas.length - 1; i >= 0; i--) {
            if (areas[i] != null){
                return areas[i].zip;
            }
        }
        return null;
    }
    public static class Area {
        public String id;
        public String name;
        /** 邮政编码 **/
        public String zip;
        /** 父类ID **/
        public String parentId;
    }
}
