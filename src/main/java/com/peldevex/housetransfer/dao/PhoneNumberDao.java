/*
 * Stores call records for houses in the "housephone" table, scoped to the user returned by
 * HouseUtil.getLastLoginUserBean. add and modify stamp each row with that user's userid and
 * cityId. Both lookups filter on the same pair, so rows belonging to another user or city are
 * never returned. Without a logged-in user, writes return false and lookups return null; delete is
 * the only method that does not check the user.
 */
package com.peldevex.housetransfer.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.peldevex.housetransfer.bean.PhoneNumberBean;
import com.peldevex.housetransfer.bean.UserBean;
import com.peldevex.housetransfer.util.HouseUtil;

public class PhoneNumberDao extends BaseLocalDao<PhoneNumberBean>{
	
	private final  String tableName = "housephone";
	public PhoneNumberDao(Context context) {
		super(context);
	}

	/**
	 * Returns true whenever both the bean and the user exist; the result of insert is not checked.
	 */
	@Override
	public boolean add(PhoneNumberBean object) throws Exception {
		boolean flag =true;
		
		UserBean loginUser = HouseUtil.getLastLoginUserBean();
		if(object != null && loginUser != null ){
			ContentValues cv = new ContentValues();
			cv.put("callName", object.customerName);
			cv.put("houseId", object.houseId);
			cv.put("phone", object.phone);
			cv.put("userid", loginUser.userid);
			cv.put("cityId", loginUser.cityId);
			db.insert(tableName, null, cv);
		}else{
			flag =false;
		}
		
		return flag;
	}

	/**
	 * Rewrites every column of the row with this _id, including the owner fields, so a row can
	 * move to the current user and city. A result of true does not mean a row matched.
	 */
	@Override
	public boolean modify(PhoneNumberBean object) throws Exception {
		boolean flag = true;
		UserBean loginUser = HouseUtil.getLastLoginUserBean();
		if(object == null || loginUser ==null){
			flag =false;
		}else{
			ContentValues cv = new ContentValues();
			cv.put("_id", object._id);
			cv.put("callName", object.customerName);
			cv.put("houseId", object.houseId);
			cv.put("phone", object.phone);
			cv.put("userid", loginUser.userid);
			cv.put("cityId", loginUser.cityId);
			db.update(tableName, cv, "_id=?", new String[]{String.valueOf(object._id)});
		}
		return flag;
	}

	/**
	 * Not scoped to the user. The object must be non-null, and the result is true only when at
	 * least one row was removed.
	 */
	@Override
	public boolean delete(PhoneNumberBean object) throws Exception {
		return db.delete(tableName, "_id=?", new String[]{String.valueOf(object._id)}) > 0;
	}

	/**
	 * Unlike AreaDao.get, query errors are printed and turned into null instead of being thrown.
	 */
	@Override
	public PhoneNumberBean get(int id) throws Exception {
		UserBean loginUser = HouseUtil.getLastLoginUserBean();
		if(loginUser == null){
			return null;
		}else{
			String query = "select * from "+tableName+" where _id=? and userid=? and cityId=? ";
			Cursor cursor = null;
			PhoneNumberBean item = null;
			try{
				cursor = db.rawQuery(query, new String[]{String.valueOf(id),loginUser.userid,loginUser.cityId});
				if(cursor != null && cursor.moveToFirst()){
					item = new PhoneNumberBean();
					item._id = cursor.getInt(cursor.getColumnIndex("_id"));
					item.customerName = cursor.getString(cursor.getColumnIndex("callName"));
					item.houseId = cursor.getString(cursor.getColumnIndex("houseId"));
					item.phone = cursor.getString(cursor.getColumnIndex("phone"));
				}else{
					item = null;
				}
			}catch(Exception e){
				e.printStackTrace();
				item = null;
			}finally{
				if(cursor != null){
					try{
						cursor.close();
						cursor = null;
					}catch(Exception e){
						e.printStackTrace();
					}
					
				}
			}
			
			return item;
			
		}
	}

	/**
	 * If several rows share houseId for this user and city, only the first row of the cursor is
	 * returned. Which row that is depends on the query's unspecified order.
	 */
	public PhoneNumberBean get(String houseId){
		UserBean loginUser = HouseUtil.getLastLoginUserBean();
		if(loginUser == null){
			return null;
		}else{
			String query = "select * from "+tableName+" where houseId=? and userid=? and cityId=? ";
			Cursor cursor = null;
			PhoneNumberBean item = null;
			try{
				cursor = db.rawQuery(query, new String[]{houseId,loginUser.userid,loginUser.cityId});
				if(cursor != null && cursor.moveToFirst()){
					item = new PhoneNumberBean();
					item._id = cursor.getInt(cursor.getColumnIndex("_id"));
					item.customerName = cursor.getString(cursor.getColumnIndex("callName"));
					item.houseId = cursor.getString(cursor.getColumnIndex("houseId"));
					item.phone = cursor.getString(cursor.getColumnIndex("phone"));
				}else{
					item = null;
				}
			}catch(Exception e){
				e.printStackTrace();
				item = null;
			}finally{
				if(cursor != null){
					try{
						cursor.close();
						cursor = null;
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			
			return item;
			
		}
	}
}
