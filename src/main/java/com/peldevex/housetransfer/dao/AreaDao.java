/*
 * Reads and writes area rows in the "area" table through the db adapter inherited from
 * BaseLocalDao. Rows whose parent is -1 are a city's top-level areas, and rows with a positive
 * parent are sub-areas under that code. Both list queries return arrays headed by a synthetic
 * entry with code -1. savaSyncData replaces one city's rows by deleting them and then calling add
 * for each bean inside a single transaction.
 */
package com.peldevex.housetransfer.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.peldevex.housetransfer.bean.AreaBean;

import java.util.List;

public class AreaDao extends BaseLocalDao<AreaBean>{
	String table = "area";
	
	public AreaDao(Context context) {
		super(context);
	}

	/**
	 * Only a null bean or a negative areaCode is refused; a code of 0 is accepted. type is always
	 * written as 0, and bigAreaCode is stored in parent, so a top-level area needs bigAreaCode -1
	 * for getBigArea to find it. SQL errors reach the caller, and savaSyncData relies on this to
	 * abort its batch.
	 */
	@Override
	public boolean add(AreaBean object) throws Exception {
		boolean flag = true;
		if(object == null || object.areaCode < 0){
			flag =false;
		}else{
			String sql = "insert into "+table+" (code,name,pinyin,type,parent,cityId) values (?,?,?,?,?,?)";
			try {
				db.execSQL(sql, new Object[]{object.areaCode,object.areaName,object.pinyin,0,object.bigAreaCode,object.cityId});
				System.out.println("code="+object.areaCode+" name="+object.areaName+" pinyin="+object.pinyin+" bigAreaCode="+object.bigAreaCode+" cityId="+object.cityId);
			} catch (Exception e) {
				throw e;
			}
		}
		return flag;
	}

	/**
	 * The row is matched by _id, so the bean needs the _id read back from the table. cityId and
	 * type are left unchanged, and true is returned even if no row matched.
	 */
	@Override
	public boolean modify(AreaBean object) {
		boolean flag =true;
		if(object == null || object.areaCode < 0){
			flag = false;
		}else{
			ContentValues cv = new ContentValues();
			cv.put("code", object.areaCode);
			cv.put("name", object.areaName);
			cv.put("parent", object.bigAreaCode);
			cv.put("pinyin", object.pinyin);
			db.update(table, cv, "_id=?", new String[]{String.valueOf(object._id)});
		}
		return flag;
	}

	/**
	 * Codes of 0 or below are refused; any other bean is then deleted by its _id.
	 */
	@Override
	public boolean delete(AreaBean object) {
		boolean flag =true;
		if(object == null || object.areaCode  <= 0){
			flag = false;
		}else{
			db.delete(table, "_id=?", new String[]{String.valueOf(object._id)});
		}
		return flag;
	}

	/**
	 * Returns null for ids of 0 or below, or when no row matches. cityId is not read. Errors are
	 * rethrown after the finally block closes the cursor.
	 */
	@Override
	public AreaBean get(int id) throws Exception{
		AreaBean returnData = new AreaBean();
		Cursor cursor = null;
		if(id <= 0){
			returnData = null;
		}else{
			String sqlString = "select _id,code,name,pinyin,type,parent from "+table+" where _id=?";
			try{
				cursor = db.rawQuery(sqlString, new String[]{id+""});
				if(cursor.moveToFirst()){
					returnData._id = cursor.getInt(cursor.getColumnIndex("_id"));
					returnData.areaCode = cursor.getInt(cursor.getColumnIndex("code"));
					returnData.areaName = cursor.getString(cursor.getColumnIndex("name"));
					returnData.bigAreaCode = cursor.getInt(cursor.getColumnIndex("parent"));
					returnData.pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
				}else{
					returnData = null;
				}
			}catch(Exception e){
				throw e;
			}finally{
				if(cursor != null){
					try{
						cursor.close();
						cursor = null;
					}catch(Exception e){
						
					}
				}
			}
		}
		return returnData;
	}
	
	/**
	 * With 3 matching rows the array has length 4: index 0 holds the code -1 entry with pinyin
	 * "#", and indexes 1 to 3 hold the rows. No rows, or any error, gives null rather than an
	 * empty array.
	 */
	public AreaBean[] getBigArea(String cityId){
		String sql = "select * from area where parent=-1 and cityId=?";
		Cursor cursor = null;
		AreaBean[] bigAreas = null;
		try{
			cursor = db.rawQuery(sql, new String[]{cityId});
			if(cursor.moveToFirst()){
				bigAreas = new AreaBean[cursor.getCount() +1];
				AreaBean areaBean = new AreaBean();
				areaBean.areaCode = -1;
				areaBean.areaName = "全部";
				areaBean.pinyin = "#";
				bigAreas[0] = areaBean;
				int i =1;
				do{
					areaBean = new AreaBean();
					areaBean._id = cursor.getInt(cursor.getColumnIndex("_id"));
					areaBean.areaCode = cursor.getInt(cursor.getColumnIndex("code"));
					areaBean.areaName = cursor.getString(cursor.getColumnIndex("name"));
					areaBean.pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
					bigAreas[i] = areaBean;
					i++;
				}while(cursor.moveToNext());
			}
		}catch(Exception e){
			bigAreas = null;
		}finally{
			if(cursor != null){
				try{
					cursor.close();
					cursor = null;
				}catch(Exception e){
					
				}
			}
		}
		return bigAreas;
	}
	
	public AreaBean[] getSmallArea(String bigAreaCode,String bigAreaName,String cityId){
		String sql = "select * from area where  parent>0 and cityId=? " ;
		String[] args = new String[]{String.valueOf(cityId)};
		// Without bigAreaCode every sub-area of the city comes back.
		if(bigAreaCode != null && !bigAreaCode.equals("")){
			sql += " and parent = ? ";
			args = new String[]{String.valueOf(cityId), bigAreaCode};
		}
		// The sort applies only to the real rows; the synthetic entry is always placed at index 0.
		sql += " order by pinyin asc";
		AreaBean[] smallAreas = null;
		
		Cursor cursor = null;
		try{
			cursor = db.rawQuery(sql, args);
			if(cursor.moveToFirst()){
				smallAreas = new AreaBean[cursor.getCount() + 1];
				AreaBean areaBean = new AreaBean();
				areaBean.areaCode = -1;
				areaBean.pinyin = "#";
				// When this is reached through the one-argument overload, bigAreaName is null, and
				// string concatenation renders it as the text "null".
				areaBean.areaName = "全"+bigAreaName;
				smallAreas[0] = areaBean;
				int i =1;
				do{
					areaBean = new AreaBean();
					areaBean._id = cursor.getInt(cursor.getColumnIndex("_id"));
					areaBean.areaCode = cursor.getInt(cursor.getColumnIndex("code"));
					areaBean.areaName = cursor.getString(cursor.getColumnIndex("name"));
					areaBean.pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
					areaBean.cityId = cityId;
					smallAreas[i] = areaBean;
					i++;
				}while(cursor.moveToNext());
			}
		}catch(Exception e){
			e.printStackTrace();
			smallAreas = null;
		}finally{
			if(cursor != null ){
				try{
					cursor.close();
					cursor = null;
				}catch(Exception e){
					
				}
			}
		}
		return smallAreas;
	}

	public AreaBean[] getSmallArea(String cityId){
		return getSmallArea(null,null,cityId);
	}
	
	/**
	 * A null or empty list deletes nothing, yet the transaction is still marked successful. add
	 * returns false without throwing for null beans or negative codes, so those beans are skipped
	 * and the result stays true. An exception from add skips setTransactionSuccessful, so
	 * endTransaction closes the batch without it being marked successful, and false is returned.
	 */
	public boolean savaSyncData(List<AreaBean> areaList,String cityId){
		boolean flag = true;
		try{
			db.beginTransaction();
			if(areaList != null && areaList.size() > 0){
				db.delete(table, "cityId=?", new String[]{cityId});
				AreaBean areaBean ;
				for(int i=0;i<areaList.size();i++){
					areaBean = areaList.get(i);
					add(areaBean);
				}
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			flag = false;
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
		return flag;
	}
	/**
	 * Runs the text exactly as given, with no bound arguments.
	 */
	public void exeSql(String sql){
		db.execSQL(sql);
	}
}
