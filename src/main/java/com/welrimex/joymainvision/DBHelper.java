/*
 * Stores the app's search history, favorites, play records and downloads in one local SQLite
 * database with four tables, and reads them back as SearchTipEntity and VideoDetailEntity objects.
 * getInstance creates the one shared helper, and every data method opens the database through that
 * static instance. Favorites and play records have identical columns and are added, checked by
 * video id, deleted and paged the same way. Downloads also keep a group name and a definition and
 * can be updated in place. They are listed grouped: the default group first, then the other groups
 * ordered by their newest update time.
 */
package com.welrimex.joymainvision;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.welrimex.joymainvision.page.data.SearchTipEntity;
import com.welrimex.joymainvision.page.data.VideoDetailEntity;
import com.welrimex.joymainvision.util.CommonUtil;
import com.welrimex.joymainvision.util.DD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * 数据库操作帮助类
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String TAG = "DBHelper";

    /**
     * Read from a string resource through BaseApplication.context when the class initializes.
     * queryDownload lists download rows whose group name is null or empty under this name.
     */
    private static final String DEFAULT_GROUP_NAME =
            BaseApplication.context.getString(R.string.my_download_default_group_name);

    /**
     * Only version 1 exists, so onCreate builds every table and onUpgrade does no schema work.
     * Raising this number makes SQLiteOpenHelper call onUpgrade on databases that already exist.
     */
    private static final int DB_VERSION = 1;//数据库版本号
    private static final String DB_NAME = "zhongmai.db";//数据库名称

    /**
     * Set only by getInstance. The data methods reach the database through this field rather than
     * through this, which is the same object because the constructor is private.
     */
    public static DBHelper dbHelper;

    /**
     * SQLite expression placed into statements so the database computes the current local time as
     * 'YYYY-MM-DD HH:MM:SS' text. That fixed format sorts as text in time order, with one-second
     * precision.
     */
    public static final String CLAUSE_NOW_TIME = "datetime('now', 'localtime')";
    /**
     * Rows per page in queryPlayRecord and queryCollection. queryDownload does not use it and
     * returns every row.
     */
    public static final int DEFAULT_PAGE_SIZE = 10;//默认分页大小

    public static final String TABLE_NAME_SEARCH_HISTORY = "t_search_history";//表名
    /**
     * The insert statements give values by position without naming columns, so the order here must
     * match saveSearchContent: null id, two times, then the content.
     */
    private static final String SQL_CREATE_SEARCH_HISTORY = "create table " + TABLE_NAME_SEARCH_HISTORY + " (" +//创建表
            "c_id integer primary key autoincrement," +//主键
            "c_create_time text," +//数据创建时间
            "c_update_time text," +//数据更新时间
            "c_search_content text" +//搜索内容
            ");";

    /**
     * 收藏
     */
    public static final String TABLE_NAME_COLLECTION = "t_collection";//表名
    /**
     * Column order matches the 14 positional values in addCollection: id, two times, video id,
     * seven bound text values, then three integers written into the SQL.
     */
    private static final String SQL_CREATE_COLLECTION = "create table " + TABLE_NAME_COLLECTION + " (" +//创建表
            "c_id integer primary key autoincrement," +//主键
            "c_create_time text," +//数据创建时间
            "c_update_time text," +//数据更新时间
            "c_video_id integer," +//视频id
            "c_title text," +//标题
            "c_picture text," +//资源缩略图或者封面图
            "c_video240 text," +//资源地址
            "c_video360 text," +
            "c_video720 text," +
            "c_content text," +//分享内容
            "c_column text," +//栏目
            "c_file_total_length integer," +//文件总大小
            "c_file_download_length integer," +//文件已下载大小
            "c_file_download_state integer" +//文件下载状态
            ");";

    /**
     * 下载
     */
    public static final String TABLE_NAME_DOWNLOAD = "t_download";//表名
    /**
     * Sixteen columns in the order addDownload supplies them. The eighth bound text value lands in
     * c_group_name and the ninth, last value lands in c_download_definition.
     */
    private static final String SQL_CREATE_DOWNLOAD = "create table " + TABLE_NAME_DOWNLOAD + " (" +//创建表
            "c_id integer primary key autoincrement," +//主键
            "c_create_time text," +//数据创建时间
            "c_update_time text," +//数据更新时间
            "c_video_id integer," +//视频id
            "c_title text," +//标题
            "c_picture text," +//资源缩略图或者封面图
            "c_video240 text," +//资源地址
            "c_video360 text," +
            "c_video720 text," +
            "c_content text," +//分享内容
            "c_column text," +//栏目
            "c_group_name text," +//专项类组名称
            "c_file_total_length integer," +//文件总大小
            "c_file_download_length integer," +//文件已下载大小
            "c_file_download_state integer," +//文件下载状态
            "c_download_definition text" +//下载的清晰度
            ");";

    /**
     * 播放记录
     */
    public static final String TABLE_NAME_PLAY_RECORD = "t_play_record";//表名
    /**
     * Same columns and order as the collection table, so addPlayRecord and queryPlayRecord mirror
     * addCollection and queryCollection line for line.
     */
    private static final String SQL_CREATE_PLAY_RECORD = "create table " + TABLE_NAME_PLAY_RECORD + " (" +//创建表
            "c_id integer primary key autoincrement," +//主键
            "c_create_time text," +//数据创建时间
            "c_update_time text," +//数据更新时间
            "c_video_id integer," +//视频id
            "c_title text," +//标题
            "c_picture text," +//资源缩略图或者封面图
            "c_video240 text," +//资源地址
            "c_video360 text," +
            "c_video720 text," +
            "c_content text," +//分享内容
            "c_column text," +//栏目
            "c_file_total_length integer," +//文件总大小
            "c_file_download_length integer," +//文件已下载大小
            "c_file_download_state integer" +//文件下载状态
            ");";

    /**
     * 构造函数
     * @param context
     */
    private DBHelper(Context context) {
        // A null factory selects the default cursor factory. The file is opened on the first
        // getWritableDatabase call, which runs onCreate if the database does not exist yet.
        super(context, DB_NAME, null, DB_VERSION);
        DD.d(TAG, "DBHelper()");
    }

    /**
     * Creates the shared helper on first use, checking for null again inside the class lock. After
     * the first call the context argument is ignored and the same helper is returned.
     */
    public static DBHelper getInstance(Context context) {
        DD.d(TAG, "getInstance()");

        if (dbHelper == null) {
            synchronized (DBHelper.class) {
                if (dbHelper == null) {
                    dbHelper = new DBHelper(context);
                }
            }
        }

        return dbHelper;
    }

    /**
     * 数据库第一次创建时执行。
     * @param db
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created. Existing installs keep their tables,
        // so a table added here would reach them only through onUpgrade.
        DD.d(TAG, "onCreate()");

        //建表
        db.execSQL(SQL_CREATE_SEARCH_HISTORY);//搜索历史
        db.execSQL(SQL_CREATE_COLLECTION);//收藏
        db.execSQL(SQL_CREATE_PLAY_RECORD);//播放记录
        db.execSQL(SQL_CREATE_DOWNLOAD);//下载
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        DD.d(TAG, "onOpen()");

        super.onOpen(db);
    }

    /**
     * 数据库升级时执行。
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs, so existing tables and rows are kept unchanged whatever the two versions are.
        DD.d(TAG, "onUpgrade()");
    }

    /*******************************************
     * 搜索历史
     ******************************************/

    /**
     * 保存一条搜索数据
     * @param entity
     */
    public void saveSearchContent(SearchTipEntity entity) {
        DD.d(TAG, "saveSearchContent()");

        // Every call inserts a new row, so repeating a search stores it again. The null value
        // makes SQLite generate the id, and both times come from CLAUSE_NOW_TIME.
        if (entity != null) {
            //得到数据库对象
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            //执行插入语句
            String sql = "insert into " + TABLE_NAME_SEARCH_HISTORY + " " +
                    "values (null, " + CLAUSE_NOW_TIME + "," + CLAUSE_NOW_TIME + "," +
                    "?" +
                    ");";
            // String.valueOf turns a null content into the text "null", which is stored as is.
            db.execSQL(sql, new Object[]{String.valueOf(entity.getSearchContent())});
        }
    }

    /**
     * 读取所有搜索数据
     */
    public ArrayList<SearchTipEntity> loadAllSearchContent() {
        DD.d(TAG, "loadAllSearchContent()");

        //得到数据库对象
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        //执行select语句 order by 字段 desc降序  asc升序
        String sql = "select * from " + TABLE_NAME_SEARCH_HISTORY + " order by c_create_time desc";
        // Newest first by creation-time text. Rows created within the same second come back in no
        // defined order among themselves.
        Cursor cursor = db.rawQuery(sql, null);

        ArrayList<SearchTipEntity> list = new ArrayList<>();

        // Stops at the last row, or if the database or cursor has been closed. An empty table
        // gives an empty list.
        while (db.isOpen() && !cursor.isClosed() && cursor.moveToNext()) {
            SearchTipEntity entity = new SearchTipEntity();
            // getColumnIndex looks columns up by name, so these reads do not depend on the column
            // order that the inserts rely on.
            entity.setId(cursor.getInt(cursor.getColumnIndex("c_id")));
            entity.setCreateTime(cursor.getString(cursor.getColumnIndex("c_create_time")));
            entity.setUpdateTime(cursor.getString(cursor.getColumnIndex("c_update_time")));
            entity.setSearchContent(cursor.getString(cursor.getColumnIndex("c_search_content")));

            list.add(entity);
        }

        cursor.close();//关闭

        return list;
    }

    /**
     * 删除一条搜索数据
     * @param entity
     */
    public void deleteSearchContent(SearchTipEntity entity) {
        DD.d(TAG, "deleteSearchContent()");

        // Null or empty content is ignored. Otherwise every row with exactly the same text is
        // removed, including any duplicates that saveSearchContent created.
        if (entity != null && !TextUtils.isEmpty(entity.getSearchContent())) {
            //得到数据库对象
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            //执行删除语句
            String sql = "delete from " + TABLE_NAME_SEARCH_HISTORY + " " +
                    "where " + "c_search_content = ?";
            db.execSQL(sql, new Object[]{entity.getSearchContent()});
        }
    }

    /**
     * 删除所有搜索数据
     */
    public void clearSearchRecord() {
        DD.d(TAG, "clearSearchRecord");

        //得到数据库对象
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        //执行删除语句
        String sql = "delete from " + TABLE_NAME_SEARCH_HISTORY;
        // Removes every search row. The autoincrement counter is not reset, so new ids continue
        // after the old maximum.
        db.execSQL(sql);
    }

    /*******************************************
     * 播放记录
     ******************************************/

    /**
     * 删除一条播放记录
     * @param videoId 视频id
     */
    public void deletePlayRecord(int videoId) {
        DD.d(TAG, "deletePlayRecord(), videoId: " + videoId);

        // A negative id does nothing. Otherwise the int id is written into the SQL text, and every
        // play record with that video id is deleted.
        if (videoId >= 0) {
            //得到数据库对象
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            //删除语句
            String sql = "delete from " + TABLE_NAME_PLAY_RECORD + " " +
                    "where " + "c_video_id = " + videoId + ";";
            db.execSQL(sql);
        }
    }

    /**
     * 增加一条播放记录
     * @param entity
     */
    public void addPlayRecord(VideoDetailEntity entity) {
        DD.d(TAG, "addPlayRecord()");

        // Nothing here checks for an existing row, so adding the same video twice stores two
        // records. queryPlayRecordByVideoId reports whether a record already exists.
        if (entity != null && entity.getVideoId() >= 0) {
            //得到数据库对象
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            //执行插入语句
            String sql = "insert into " + TABLE_NAME_PLAY_RECORD + " " +
                    "values (null, " + CLAUSE_NOW_TIME + "," + CLAUSE_NOW_TIME + "," +
                    entity.getVideoId() + "," +
                    "?," +
                    "?," +
                    "?," +
                    "?," +
                    "?," +
                    "?," +
                    "?," +
                    entity.fileTotalLength + "," +
                    entity.fileDownloadLength + "," +
                    entity.fileDownloadState +
                    ");";
            // Binds seven values in column order, from title through column. A null getter is
            // stored as the text "null" by String.valueOf, while the three integers are already
            // part of the SQL text.
            db.execSQL(sql, new Object[]{
                    String.valueOf(entity.getTitle()),
                    String.valueOf(entity.getPicture()),
                    String.valueOf(entity.getVideo240()),
                    String.valueOf(entity.getVideo360()),
                    String.valueOf(entity.getVideo720()),
                    String.valueOf(entity.getContent()),
                    String.valueOf(entity.getColumn())});
        }
    }

    /**
     * 查询一条播放记录
     * @param videoId 视频id
     * @return 播放记录的视频id，不存在时为-1
     */
    public int queryPlayRecordByVideoId(int videoId) {
        DD.d(TAG, "queryPlayRecordByVideoId(), videoId: " + videoId);

        // -1 means no match. It is also returned for a negative videoId, in which case no query is
        // made.
        int recordVideoId = -1;

        if (videoId >= 0) {
            //得到数据库对象
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            //查询语句
            String sql = "select * from " + TABLE_NAME_PLAY_RECORD + " " +
                    "where " + "c_video_id = " + videoId + ";";
            Cursor cursor = db.rawQuery(sql, null);

            //获取信息
            if (db.isOpen() && !cursor.isClosed() && cursor.moveToNext()) {
                recordVideoId = cursor.getInt(cursor.getColumnIndex("c_video_id"));
            }
            cursor.close();//关闭
        }

        return recordVideoId;
    }

    /**
     * 查询播放记录
     * @return
     */
    public ArrayList<VideoDetailEntity> queryPlayRecord(int pageIndex) {
        DD.d(TAG, "queryPlayRecord(), pageIndex: " + pageIndex);

        ArrayList<VideoDetailEntity> list = new ArrayList<>();

        // A pageIndex below 1 returns an empty list without touching the database. Page 3 skips
        // the first 20 rows and returns at most the next 10.
        if (pageIndex >= 1) {
            //得到数据库对象
            SQLiteDatabase database = dbHelper.getWritableDatabase();

            //order by子句默认是升序asc，降序则需要使用desc关键字。
            //limit代表从结果中取多少行，后面是偏移多少行。
            //第一页 limit 10 offset 0
            //第二页 limit 10 offset 10
            String sql = "select * from " + TABLE_NAME_PLAY_RECORD + " " +
                    "order by " + "c_create_time desc " +
                    " limit " + DEFAULT_PAGE_SIZE + " offset " + (pageIndex - 1) * DEFAULT_PAGE_SIZE + ";";

            Cursor cursor = database.rawQuery(sql, null);

            // Each row becomes a new entity. The id and both times are set as fields, the rest
            // through setters, and the file sizes and state are read as int.
            while (database.isOpen() && !cursor.isClosed() && cursor.moveToNext()) {
                VideoDetailEntity entity = new VideoDetailEntity();
                entity.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                entity.createTime = cursor.getString(cursor.getColumnIndex("c_create_time"));
                entity.updateTime = cursor.getString(cursor.getColumnIndex("c_update_time"));

                entity.setVideoId(cursor.getInt(cursor.getColumnIndex("c_video_id")));
                entity.setTitle(cursor.getString(cursor.getColumnIndex("c_title")));
                entity.setPicture(cursor.getString(cursor.getColumnIndex("c_picture")));
                entity.setVideo240(cursor.getString(cursor.getColumnIndex("c_video240")));
                entity.setVideo360(cursor.getString(cursor.getColumnIndex("c_video360")));
                entity.setVideo720(cursor.getString(cursor.getColumnIndex("c_video720")));
                entity.setContent(cursor.getString(cursor.getColumnIndex("c_content")));
                entity.setColumn(cursor.getString(cursor.getColumnIndex("c_column")));
                entity.fileTotalLength = cursor.getInt(cursor.getColumnIndex("c_file_total_length"));
                entity.fileDownloadLength = cursor.getInt(cursor.getColumnIndex("c_file_download_length"));
                entity.fileDownloadState = cursor.getInt(cursor.getColumnIndex("c_file_download_state"));

                list.add(entity);
            }

            cursor.close();//关闭
        }

        return list;
    }

    /*******************************************
     * 收藏
     ******************************************/

    /**
     * 删除一个收藏数据
     * @param videoId 视频id
     */
    public void deleteCollection(int videoId) {
        DD.d(TAG, "deleteCollection(), videoId: " + videoId);

        // Removes every favorite row for this video id. A negative id does nothing.
        if (videoId >= 0) {
            //得到数据库对象
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            //删除语句
            String sql = "delete from " + TABLE_NAME_COLLECTION + " " +
                    "where " + "c_video_id = " + videoId + ";";
            db.execSQL(sql);
        }
    }

    /**
     * 增加一个收藏数据
     * @param entity
     */
    public void addCollection(VideoDetailEntity entity) {
        DD.d(TAG, "addCollection()");

        // As in addPlayRecord, there is no duplicate check. queryCollectionByVideoId can tell
        // whether the video is already a favorite.
        if (entity != null && entity.getVideoId() >= 0) {
            //得到数据库对象
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            //执行插入语句
            String sql = "insert into " + TABLE_NAME_COLLECTION + " " +
                    "values (null, " + CLAUSE_NOW_TIME + "," + CLAUSE_NOW_TIME + "," +
                    entity.getVideoId() + "," +
                    "?," +
                    "?," +
                    "?," +
                    "?," +
                    "?," +
                    "?," +
                    "?," +
                    entity.fileTotalLength + "," +
                    entity.fileDownloadLength + "," +
                    entity.fileDownloadState +
                    ");";
            db.execSQL(sql, new Object[]{
                    String.valueOf(entity.getTitle()),
                    String.valueOf(entity.getPicture()),
                    String.valueOf(entity.getVideo240()),
                    String.valueOf(entity.getVideo360()),
                    String.valueOf(entity.getVideo720()),
                    String.valueOf(entity.getContent()),
                    String.valueOf(entity.getColumn())});
        }
    }

    /**
     * 查询收藏数据
     * @param videoId 视频id
     * @return 收藏的视频id，不存在时为-1
     */
    public int queryCollectionByVideoId(int videoId) {
        DD.d(TAG, "queryCollectionByVideoId(), videoId: " + videoId);

        int recordVideoId = -1;

        // Returns videoId itself when at least one favorite row matches, otherwise -1, including
        // for a negative id.
        if (videoId >= 0) {
            //得到数据库对象
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            //查询语句
            String sql = "select * from " + TABLE_NAME_COLLECTION + " " +
                    "where " + "c_video_id = " + videoId + ";";
            Cursor cursor = db.rawQuery(sql, null);

            //获取信息
            if (db.isOpen() && !cursor.isClosed() && cursor.moveToNext()) {
                recordVideoId = cursor.getInt(cursor.getColumnIndex("c_video_id"));
            }
            cursor.close();//关闭
        }

        return recordVideoId;
    }

    /**
     * 查询收藏数据
     * @param pageIndex 分页索引
     * @return 列表信息
     */
    public ArrayList<VideoDetailEntity> queryCollection(int pageIndex) {
        DD.d(TAG, "queryCollection(), pageIndex: " + pageIndex);

        ArrayList<VideoDetailEntity> list = new ArrayList<>();

        // Same paging as queryPlayRecord: newest creation time first, ten rows per page, and an
        // empty list for a pageIndex below 1.
        if (pageIndex >= 1) {
            //得到数据库对象
            SQLiteDatabase database = dbHelper.getWritableDatabase();

            //order by子句默认是升序asc，降序则需要使用desc关键字。
            //limit代表从结果中取多少行，后面是偏移多少行。
            //第一页 limit 10 offset 0
            //第二页 limit 10 offset 10
            String sql = "select * from " + TABLE_NAME_COLLECTION + " " +
                    "order by " + "c_create_time desc " +
                    " limit " + DEFAULT_PAGE_SIZE + " offset " + (pageIndex - 1) * DEFAULT_PAGE_SIZE + ";";

            Cursor cursor = database.rawQuery(sql, null);

            while (database.isOpen() && !cursor.isClosed() && cursor.moveToNext()) {
                VideoDetailEntity entity = new VideoDetailEntity();
                entity.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                entity.createTime = cursor.getString(cursor.getColumnIndex("c_create_time"));
                entity.updateTime = cursor.getString(cursor.getColumnIndex("c_update_time"));

                entity.setVideoId(cursor.getInt(cursor.getColumnIndex("c_video_id")));
                entity.setTitle(cursor.getString(cursor.getColumnIndex("c_title")));
                entity.setPicture(cursor.getString(cursor.getColumnIndex("c_picture")));
                entity.setVideo240(cursor.getString(cursor.getColumnIndex("c_video240")));
                entity.setVideo360(cursor.getString(cursor.getColumnIndex("c_video360")));
                entity.setVideo720(cursor.getString(cursor.getColumnIndex("c_video720")));
                entity.setContent(cursor.getString(cursor.getColumnIndex("c_content")));
                entity.setColumn(cursor.getString(cursor.getColumnIndex("c_column")));
                entity.fileTotalLength = cursor.getInt(cursor.getColumnIndex("c_file_total_length"));
                entity.fileDownloadLength = cursor.getInt(cursor.getColumnIndex("c_file_download_length"));
                entity.fileDownloadState = cursor.getInt(cursor.getColumnIndex("c_file_download_state"));

                list.add(entity);
            }

            cursor.close();//关闭
        }

        return list;
    }

    /*******************************************
     * 下载
     ******************************************/

    /**
     * 删除一条下载数据
     * @param videoId 视频id
     */
    public void deleteDownload(int videoId) {
        DD.d(TAG, "deleteDownload(), videoId: " + videoId);

        // Deletes every download row for this video id. Negative ids are ignored.
        if (videoId >= 0) {
            //得到数据库对象
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            //删除语句
            String sql = "delete from " + TABLE_NAME_DOWNLOAD + " " +
                    "where " + "c_video_id = " + videoId + ";";
            db.execSQL(sql);
        }
    }

    /**
     * 增加一条下载数据
     * @param entity
     */
    public void addDownload(VideoDetailEntity entity) {
        DD.d(TAG, "addDownload()");

        // Sets both times to now, so the new row sorts to the top of its group in queryDownload.
        // No check is made for an existing row with the same video.
        if (entity != null && entity.getVideoId() >= 0) {
            //得到数据库对象
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            //执行插入语句
            String sql = "insert into " + TABLE_NAME_DOWNLOAD + " " +
                    "values (null, " + CLAUSE_NOW_TIME + "," + CLAUSE_NOW_TIME + "," +
                    entity.getVideoId() + "," + //视频id
                    "?," +
                    "?," +
                    "?," +
                    "?," +
                    "?," +
                    "?," +
                    "?," +
                    "?," +
                    entity.fileTotalLength + "," +
                    entity.fileDownloadLength + "," +
                    entity.fileDownloadState + "," + //文件下载状态
                    "?" + //下载的清晰度
                    ");";
            // A null groupName is stored as NULL, which queryDownload lists under the default group.
            db.execSQL(sql, new Object[]{
                    String.valueOf(entity.getTitle()),
                    String.valueOf(entity.getPicture()),
                    String.valueOf(entity.getVideo240()),
                    String.valueOf(entity.getVideo360()),
                    String.valueOf(entity.getVideo720()),
                    String.valueOf(entity.getContent()),
                    String.valueOf(entity.getColumn()),
                    entity.groupName,
                    String.valueOf(entity.downloadDefinition)});
        }
    }

    /**
     * 查询一条下载数据
     * @param videoId 视频id
     * @return
     */
    public VideoDetailEntity queryDownloadByVideoId(int videoId) {
        DD.d(TAG, "queryDownloadByVideoId(), videoId: " + videoId);

        VideoDetailEntity entity = null;

        // Returns null for a negative id or when no row matches. If several rows share the id, all
        // of them are read but only the first is returned.
        if (videoId >= 0) {
            //得到数据库对象
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            //查询语句
            String sql = "select * from " + TABLE_NAME_DOWNLOAD + " " +
                    "where " + "c_video_id = " + videoId + ";";
            Cursor cursor = db.rawQuery(sql, null);

            // Rows are collected into a list so the first one can be taken after the cursor is
            // closed.
            ArrayList<VideoDetailEntity> list = new ArrayList<>();

            while (db.isOpen() && !cursor.isClosed() && cursor.moveToNext()) {
                VideoDetailEntity entityTemp = new VideoDetailEntity();
                entityTemp.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                entityTemp.createTime = cursor.getString(cursor.getColumnIndex("c_create_time"));
                entityTemp.updateTime = cursor.getString(cursor.getColumnIndex("c_update_time"));

                entityTemp.setVideoId(cursor.getInt(cursor.getColumnIndex("c_video_id")));
                entityTemp.setTitle(cursor.getString(cursor.getColumnIndex("c_title")));
                entityTemp.setPicture(cursor.getString(cursor.getColumnIndex("c_picture")));
                entityTemp.setVideo240(cursor.getString(cursor.getColumnIndex("c_video240")));
                entityTemp.setVideo360(cursor.getString(cursor.getColumnIndex("c_video360")));
                entityTemp.setVideo720(cursor.getString(cursor.getColumnIndex("c_video720")));
                entityTemp.setContent(cursor.getString(cursor.getColumnIndex("c_content")));
                entityTemp.setColumn(cursor.getString(cursor.getColumnIndex("c_column")));
                // Download rows also carry a group name and a definition, which the favorite and
                // play-record tables lack.
                entityTemp.groupName = cursor.getString(cursor.getColumnIndex("c_group_name"));
                entityTemp.fileTotalLength = cursor.getInt(cursor.getColumnIndex("c_file_total_length"));
                entityTemp.fileDownloadLength = cursor.getInt(cursor.getColumnIndex("c_file_download_length"));
                entityTemp.fileDownloadState = cursor.getInt(cursor.getColumnIndex("c_file_download_state"));
                entityTemp.downloadDefinition = cursor.getString(cursor.getColumnIndex("c_download_definition"));

                list.add(entityTemp);
            }

            cursor.close();//关闭

            if (!list.isEmpty()) {
                entity = list.get(0);
            }
        }

        return entity;
    }

    /**
     * 查询下载数据
     * @return 列表信息
     */
    public ArrayList<VideoDetailEntity> queryDownload(int pageIndex) {
        DD.d(TAG, "queryDownload(), pageIndex: " + pageIndex);

        ArrayList<VideoDetailEntity> list = new ArrayList<>();

        // pageIndex only has to be at least 1. The query has no limit, so every download is
        // returned in one list.
        if (pageIndex >= 1) {
            //得到数据库对象
            SQLiteDatabase database = dbHelper.getWritableDatabase();

            //按更新时间降序取出全部下载数据
            String sql = "select * from " + TABLE_NAME_DOWNLOAD + " " +
                    "order by " + "c_update_time desc";

            // Rows arrive newest update first. listToMap relies on this order, so the first entry
            // of each group is that group's newest row.
            Cursor cursor = database.rawQuery(sql, null);

            list = new ArrayList<>();
            while (database.isOpen() && !cursor.isClosed() && cursor.moveToNext()) {
                VideoDetailEntity entity = new VideoDetailEntity();
                entity.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                entity.createTime = cursor.getString(cursor.getColumnIndex("c_create_time"));
                entity.updateTime = cursor.getString(cursor.getColumnIndex("c_update_time"));

                entity.setVideoId(cursor.getInt(cursor.getColumnIndex("c_video_id")));
                entity.setTitle(cursor.getString(cursor.getColumnIndex("c_title")));
                entity.setPicture(cursor.getString(cursor.getColumnIndex("c_picture")));
                entity.setVideo240(cursor.getString(cursor.getColumnIndex("c_video240")));
                entity.setVideo360(cursor.getString(cursor.getColumnIndex("c_video360")));
                entity.setVideo720(cursor.getString(cursor.getColumnIndex("c_video720")));
                entity.setContent(cursor.getString(cursor.getColumnIndex("c_content")));
                entity.setColumn(cursor.getString(cursor.getColumnIndex("c_column")));
                entity.groupName = cursor.getString(cursor.getColumnIndex("c_group_name"));
                entity.fileTotalLength = cursor.getInt(cursor.getColumnIndex("c_file_total_length"));
                entity.fileDownloadLength = cursor.getInt(cursor.getColumnIndex("c_file_download_length"));
                entity.fileDownloadState = cursor.getInt(cursor.getColumnIndex("c_file_download_state"));
                entity.downloadDefinition = cursor.getString(cursor.getColumnIndex("c_download_definition"));

                list.add(entity);
            }

            DD.d(TAG, "list.size: " + list.size());

            // 分组：默认组放在最前，其余组按组内最新更新时间降序排列
            LinkedHashMap<String, ArrayList<VideoDetailEntity>> mapTemp =
                    listToMap(list);
            // Maps each non-default group's newest update time to that group's rows. listMaxTime
            // holds the same keys so they can be sorted.
            LinkedHashMap<Long, ArrayList<VideoDetailEntity>> mapSorted =
                    new LinkedHashMap<>();
            ArrayList<Long> listMaxTime = new ArrayList<>();
            Iterator<String> it = mapTemp.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                // The default group is skipped here and is put in front afterwards, whatever its
                // times are.
                if (!DEFAULT_GROUP_NAME.equals(key)) {
                    ArrayList<VideoDetailEntity> listTemp = mapTemp.get(key);
                    if (listTemp != null && !listTemp.isEmpty()) {
                        // This first entry is the group's newest row because rows were read in
                        // descending c_update_time order.
                        VideoDetailEntity entity = listTemp.get(0);
                        long time = CommonUtil.getTimeStamp(entity.updateTime);
                        // Times have one-second precision. A group tied with one seen before it
                        // (so no newer) takes a key 1 ms lower instead of replacing that group.
                        while (mapSorted.containsKey(time)) {
                            time--;
                        }
                        mapSorted.put(time, listTemp);
                        listMaxTime.add(time);
                    }
                }
            }
            // Sorting and then reversing gives descending keys. For example, keys 5000, 9000 and
            // 8999 become 9000, 8999 and 5000, so the newest group comes first and a tied later
            // group comes right after the group it tied with.
            Collections.sort(listMaxTime);
            Collections.reverse(listMaxTime);
            list = new ArrayList<>();
            for (Long time : listMaxTime) {
                // Each key maps to exactly one group, because tied groups were given distinct keys
                // above.
                list.addAll(mapSorted.get(time));
            }
            // Inserting at index 0 puts the whole default group ahead of all the others and keeps
            // its own newest-first order.
            if (mapTemp.get(DEFAULT_GROUP_NAME) != null) {
                list.addAll(0, mapTemp.get(DEFAULT_GROUP_NAME));
            }

            for (VideoDetailEntity entity : list) {
                DD.d(TAG, entity.id + ", " + entity.groupName + ", " + entity.updateTime);
            }

            // The cursor stays open through the grouping and is closed only here.
            cursor.close();//关闭
        }

        return list;
    }

    /**
     * Groups rows by name, keeping the first-seen order of groups and of rows within each group.
     * TextUtils.isEmpty treats null and "" alike, and such names are replaced with
     * DEFAULT_GROUP_NAME on the entity itself, while the stored value is left unchanged.
     */
    private LinkedHashMap<String, ArrayList<VideoDetailEntity>> listToMap
            (ArrayList<VideoDetailEntity> listTemp) {
        DD.d(TAG, "listToMap()");

        LinkedHashMap<String, ArrayList<VideoDetailEntity>> mapTemp = new LinkedHashMap<>();
        for (VideoDetailEntity child : listTemp) {
            if (TextUtils.isEmpty(child.groupName)) {
                child.groupName = DEFAULT_GROUP_NAME;
            }
            if (mapTemp.containsKey(child.groupName)) {
                mapTemp.get(child.groupName).add(child);
            } else {
                ArrayList<VideoDetailEntity> listGroup = new ArrayList<>();
                mapTemp.put(child.groupName, listGroup);
                listGroup.add(child);
            }
        }

        return mapTemp;
    }

    /**
     * 更新一条下载数据
     * @param entity
     */
    public void updateDownload(VideoDetailEntity entity) {
        DD.d(TAG, "updateDownload()");

        // Rows are matched by video id, so every download row of that video changes. c_update_time
        // is reset to now, which moves the video to the front of its group and can move its group
        // ahead of the other non-default groups in queryDownload.
        if (entity != null) {
            //得到数据库对象
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            //执行update语句
            String sql = "update " + TABLE_NAME_DOWNLOAD + " " +
                    "set " +
                    "c_update_time = " + CLAUSE_NOW_TIME + ", " +
                    " c_group_name = ?, " +
                    " c_file_total_length = " + entity.fileTotalLength + ", " +
                    " c_file_download_length = " + entity.fileDownloadLength + ", " +
                    " c_file_download_state = " + entity.fileDownloadState + ", " +
                    " c_download_definition = ? " +
                    "where " + "c_video_id = " + entity.getVideoId() + ";";
            // Bound in the order of the ? marks: group name first, then definition. A null group
            // name is stored as NULL (the default group), a null definition as the text "null".
            db.execSQL(sql, new Object[]{
                    entity.groupName,
                    String.valueOf(entity.downloadDefinition)});
        }
    }
}
