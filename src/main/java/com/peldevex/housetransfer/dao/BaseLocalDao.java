package com.peldevex.housetransfer.dao;

import android.content.Context;

import com.peldevex.housetransfer.db.DBAdapter;
import com.peldevex.housetransfer.util.HouseUtil;

public abstract class BaseLocalDao<T> {

	public Context context = null;
	protected DBAdapter db = null;
	public BaseLocalDao(Context context) {
		super();
		this.context = context;
		// All DAOs share whatever adapter DBAdapter.getDBAdapter returns for this context.
		db = DBAdapter.getDBAdapter(context);
	}
	
	/**
	 * For a value put inside '...' in SQL: SQLite reads no backslash escapes, only a doubled
	 * quote. For example, a'b becomes a''b.
	 */
	protected String replaceDangerSignl(String str){
		str = str.replace("'", "''");
		return str;
	}
	
	public abstract boolean add(T object)throws Exception;
	
	public abstract boolean modify(T object)throws Exception;
	
	public abstract boolean delete(T object)throws Exception;
	
	public abstract T get(int id)throws Exception;
	
	
	protected String getNow(){
		return HouseUtil.getCurrentTime();
	}
}
