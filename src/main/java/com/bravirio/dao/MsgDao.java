/*
 * Reads and writes rows of a local SQLite table named msg, filtered by phone number, through a
 * DatabaseHelper made per instance. Each query method opens a database, runs one statement, copies
 * the result out and closes both cursor and database before returning, so callers get plain
 * values, strings or lists of maps. addMsg parses a JSON array, raises per-category counters on
 * the application object and inserts every element inside one transaction.
 */
package com.bravirio.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravirio.tools.MyApp;
import com.bravirio.utils.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgDao {
	private Context mContext;
	private DatabaseHelper dbHelper;

	
	public MsgDao(Context context) {
		this.mContext = context;
		dbHelper = new DatabaseHelper(mContext);
	}
	
	public int getCount(String uid, String tel) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Counts by fetching every matching row and reading the cursor's row count.
		Cursor result = db.rawQuery("select * from msg where phone=?", new String[]{tel});
		int count = result.getCount();
		result.close();
		db.close();
		return count;
	}
	
	public Long getMaxId(String uid, String tel) {
		Long count = 0L;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// An aggregate without GROUP BY returns one row even when no message matches, so the 0
		// default is kept only if the cursor yields no row at all.
		Cursor result = db.rawQuery("select max(msgid) from msg where phone=?" , new String[] {tel});
		if (result.moveToNext()) {
			count = result.getLong(0);
		}
		result.close();
		db.close();
		return count;
	}
	
	public String getMaxContent(String tel , String type) {
		String str = "";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// type is pasted into the IN list as it stands, so it must already be a comma-separated
		// list of quoted literals such as the entries of MessageFragment.Types; only tel is bound.
		// The result is the content of the row with the highest msgid, or the initial value when
		// no row matches.
		Cursor result = db.rawQuery("select content from msg where phone=? and "
				+ "type in (" + type + ") order by msgid desc limit 1;", new String[] {tel});
		if (result.moveToNext()) {
			str = result.getString(0);
		}
		result.close();
		db.close();
		return str;
	}

	public List<Map<String, Object>> getPageItems2(String tel,String type,int firstResult, int maxResult) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();	
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Newest stime first; offset and limit are bound as strings after tel, so firstResult 20
		// and maxResult 10 return rows 21 to 30. A msgid stored in several rows appears once per
		// row here.
		Cursor result = db.rawQuery("select msgid,stuname,stime,content,pic1,wfile from msg where phone=? and type in (" + type + ")"
				+ " order by stime desc limit ?,?", 
				new String[] {tel, String.valueOf(firstResult),String.valueOf(maxResult)});
		while (result.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			// Column pic1 is exposed under the key pic and wfile under file, and callers read
			// those keys.
			map.put("msgid", result.getString(result.getColumnIndex("msgid")));
			map.put("content", result.getString(result.getColumnIndex("content")));
			map.put("stime", result.getString(result.getColumnIndex("stime")));
			map.put("stuname", result.getString(result.getColumnIndex("stuname")));	
			map.put("pic", result.getString(result.getColumnIndex("pic1")));
			map.put("file", result.getString(result.getColumnIndex("wfile")));
			list.add(map);
		}
		if (result != null) {
			result.close();
		}
		db.close();
		
		return list;
	}
	//取出每组第一条
	public List<Map<String, Object>> getPageItems(String tel,String type,int firstResult, int maxResult) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();	
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The subquery keeps, for each msgid, only the matching row with the smallest _id, so
		// three rows sharing msgid 7 collapse to one; ordering and paging then apply to these
		// survivors.
		Cursor result = db.rawQuery("select msgid,stuname,stime,content,pic1,wfile from msg where _id in (select min(_id) from msg" +
				" where phone=? and type in (" + type + ")" +
				" group by msgid) order by stime desc limit ?,?", 
				new String[] {tel, String.valueOf(firstResult),String.valueOf(maxResult)});
		while (result.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("msgid", result.getString(result.getColumnIndex("msgid")));
			map.put("content", result.getString(result.getColumnIndex("content")));
			map.put("stime", result.getString(result.getColumnIndex("stime")));
			map.put("stuname", result.getString(result.getColumnIndex("stuname")));
			map.put("pic", result.getString(result.getColumnIndex("pic1")));
			map.put("file", result.getString(result.getColumnIndex("wfile")));
			list.add(map);
		}
		if (result != null) {
			result.close();
		}
		db.close();
		
		return list;
	}
	
	public void addMsg(String data , Context context) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		db.beginTransaction();

		try {

			// A malformed array, or an element missing any key read below, throws JSONException.
			// That skips setTransactionSuccessful, so endTransaction rolls back every insert from
			// this call, while counters already raised on the application object stay raised.
			JSONArray jArray = new JSONArray(data);

			if (!jArray.equals("") && jArray != null) {

				for (int i = 0; i < jArray.length(); i++) {

					JSONObject jObject = jArray.getJSONObject(i);
					// context must be the application object of type MyApp. Any type other than
					// the three named ones is counted under the Xuexiao counter.
					MyApp myApp = (MyApp) context;
					if(jObject.getString("type").equals("作业布置")){
						myApp.setZuoyeNo(myApp.getZuoyeNo() + 1);
					}else if(jObject.getString("type").equals("成绩")){
						myApp.setChengjiNo(myApp.getChengjiNo() + 1);
					}
					else if(jObject.getString("type").equals("签到")){
						myApp.setKaoqinNo(myApp.getKaoqinNo() + 1);
					}else{
						myApp.setXuexiaoNo(myApp.getXuexiaoNo() + 1);
					}
					ContentValues values = new ContentValues();
					values.put("msgid", jObject.getString("mm"));
					values.put("phone", jObject.getString("tel"));
					values.put("stuname", jObject.getString("fsr"));
					values.put("type", jObject.getString("type"));
					// rq is parsed and re-formatted through DateUtils, so stime is stored in one
					// format before the page queries sort on it.
					values.put("stime", DateUtils.DateToStr((DateUtils.StrToDate(jObject.getString("rq")))));
					values.put("content", jObject.getString("nr"));
					values.put("pic1", jObject.getString("pic1"));
					values.put("pic2", jObject.getString("pic2"));
					values.put("wfile", jObject.getString("wfile"));
					db.insert("msg", null, values);

				}

			}

			db.setTransactionSuccessful();

		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	public void deleteMsg(Long msgid) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Removes every row with this msgid, including the duplicates that getPageItems collapses.
		db.delete("msg", "msgid=?", new String[]{String.valueOf(msgid)});
		db.close();
	}

	public void close() {
		// Closes the helper's cached database; each query method already closes its own handle.
		if (dbHelper != null) {
			dbHelper.close();
		}
	}
	
}
