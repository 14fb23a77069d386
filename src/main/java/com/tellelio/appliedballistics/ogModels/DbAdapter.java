/*
 * Reads firearm, ammunition and drag-curve profiles from a local SQLite database and assembles
 * them into object trees. A caller builds the adapter with a Context and must call openDb before
 * any fetch, because every query goes through the shared mDb field; close releases the helper.
 * fetchAllFirearmProfiles walks the firearm ids and calls fetch for each one. fetch gathers its
 * ammo through fetchAmmoProfile, which reads either a drag curve through fetchDragCurve or a BC
 * table, plus SSF and calibration rows. The nested helper creates the schema and upgrades older
 * database versions.
 */
package com.tellelio.appliedballistics.ogModels;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DbAdapter {
	private DatabaseHelper mDbHelper;
	/**
	 * Set only by openDb; every fetch method dereferences it, so calling one before openDb throws
	 * a NullPointerException.
	 */
	private SQLiteDatabase mDb;
	private final Context mCtx;
	
	public DbAdapter(Context context) {
        mCtx = context;
    }
	
	/**
	 * getWritableDatabase is what makes SQLiteOpenHelper run onCreate on a new database or
	 * onUpgrade when the stored version is below DATABASE_VERSION; returning this lets a caller
	 * chain the call after the constructor.
	 */
	public DbAdapter openDb() throws SQLException
	{
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	
	public void close()
	{
		// A close call made before openDb finds no helper and does nothing.
		if(mDbHelper != null)
		{
			mDbHelper.close();
		}
	}
	
	// List
	
	public Cursor fetchFirearmList(String sort, String order)
	{
		StringBuilder query;
		
		query = new StringBuilder();
		query.append("select * from fa_profiles");
		// sort and order are pasted into the SQL as they are, so they must be a column of
		// fa_profiles and a direction, e.g. ("profile_name", "desc") gives "select * from
		// fa_profiles order by profile_name desc".
		query.append(" order by ").append(sort).append(" ").append(order);
		
		// The caller receives the open cursor and is responsible for closing it.
		return mDb.rawQuery(query.toString(), null);
	}
	
	// Fetch functions - return live object trees
	
	public ArrayList<OGFirearmProfile>fetchAllFirearmProfiles()
	{
		ArrayList<OGFirearmProfile> fprofiles;
		Cursor cursor;
		long firearm_id;
		
		// Ascending ids make the returned list follow row creation order.
		cursor = mDb.rawQuery("select _id from fa_profiles order by _id asc", null);
		
		if(cursor != null)
		{
			// The method returns null, not an empty list, when the table has no rows or the cursor
			// is null.
			fprofiles = null;
			
			if(cursor.getCount() > 0)
			{
				fprofiles = new ArrayList<OGFirearmProfile>();
				
				while(cursor.moveToNext())
				{
					firearm_id = cursor.getLong(cursor.getColumnIndex("_id"));
					// An ammo id of 0 makes fetch load every ammo profile tied to this firearm; a
					// null result from fetch is added to the list as a null element.
					fprofiles.add(fetch(firearm_id, 0));
				}
			}
			
			cursor.close();
		}
		else
		{
			return null;
		}
		
		return fprofiles;
	}
	
	/**
	 * A positive ammo_id loads just that one ammo profile by its own id; zero or a negative value
	 * loads all rows whose fa_profile_id matches. Any ammo profile that fails to load makes the
	 * whole call return null.
	 */
	public OGFirearmProfile fetch(long firearm_id, long ammo_id)
	{
		Cursor cursor, cursor2;
		long ammo;
		OGFirearmProfile fprofile;
		ArrayList<OGAmmoProfile> aprofiles;
		OGAmmoProfile aprofile;
		
		aprofiles = new ArrayList<OGAmmoProfile>();
		
		// Find ammo ids for this firearm (if we're not specifically asking for an ammo id)
		
		if(ammo_id > 0)
		{
			aprofile = fetchAmmoProfile(ammo_id);
			
			if(aprofile == null) return null;
			
			aprofiles.add(aprofile);
		}
		else
		{
			cursor = mDb.rawQuery("select _id from ammo_profiles where fa_profile_id = " + firearm_id, null);
		
			if(cursor != null)
			{
				// Fetch each ammo profile
				
				cursor.moveToFirst();
				
				// A firearm with no ammo rows still gets built, with an empty list rather than
				// null.
				if(cursor.getCount() > 0)
				{
					do
					{
						ammo = cursor.getLong(cursor.getColumnIndex("_id"));
						aprofile = fetchAmmoProfile(ammo);
						
						// The cursor is closed before the early return, so one unreadable ammo
						// profile aborts the whole firearm without leaving the cursor open.
						if(aprofile == null) { cursor.close(); return null; }
						
						aprofiles.add(aprofile);
						
					} 
					while(cursor.moveToNext());
				}
				
				cursor.close();
			}
			else
			{
				return null;
			}
		}
		
		// Fetch firearm here
		
		cursor2 = mDb.rawQuery("select * from fa_profiles where _id = " + firearm_id, null);
		
		if(cursor2 != null)
		{
			cursor2.moveToFirst();
		}
		else
		{
			return null;
		}		

		// Arguments must stay in the order of the OGFirearmProfile constructor's parameters;
		// sight_ffp is stored as an int and any nonzero value becomes true.
		fprofile = new OGFirearmProfile(firearm_id, 
									    cursor2.getString(cursor2.getColumnIndex("profile_name")), 
				 					    cursor2.getDouble(cursor2.getColumnIndex("sightheight")),
				 					    cursor2.getDouble(cursor2.getColumnIndex("sightoffset")),
				 					    cursor2.getString(cursor2.getColumnIndex("sightreticle")), 
				 					    cursor2.getInt(cursor2.getColumnIndex("sight_ffp")) != 0,
				 					    cursor2.getDouble(cursor2.getColumnIndex("sight_true_mag")), 
				 					    cursor2.getInt(cursor2.getColumnIndex("sight_low_mag")), 
				 					    cursor2.getInt(cursor2.getColumnIndex("sight_high_mag")), 
				 					    cursor2.getDouble(cursor2.getColumnIndex("twist_rate")), 
				 					    cursor2.getInt(cursor2.getColumnIndex("twist_direction")), 
				 					    cursor2.getInt(cursor2.getColumnIndex("elev_adj_unit")), 
				 					    cursor2.getInt(cursor2.getColumnIndex("wind_adj_unit")), 
				 					    cursor2.getInt(cursor2.getColumnIndex("lead_adj_unit")), 
				 					    cursor2.getDouble(cursor2.getColumnIndex("elev_turret_graduation")),
				 					    cursor2.getDouble(cursor2.getColumnIndex("wind_turret_graduation")),
				 					    cursor2.getDouble(cursor2.getColumnIndex("correction_factor")),
				 					    cursor2.getDouble(cursor2.getColumnIndex("correction_factor_wind")),
				 					    aprofiles);
		
		// Clean up
		
		cursor2.close();
		
		return fprofile;
	}
	
	/**
	 * Returns a profile only when exactly one ammo row matches; a positive drag_curve_id takes
	 * precedence, so the BC table is then not read and bcs stays null.
	 */
	public OGAmmoProfile fetchAmmoProfile(long ammo_id)
	{
		Cursor cursor, cursor2, cursor3, cursor4; 
		OGAmmoProfile aprofile;
		ArrayList<OGBallisticCoef> bcs;
		OGDragCurveProfile curveProfile;
		double[] machs, ssfs;
		
		cursor = mDb.rawQuery("select * from ammo_profiles where _id = " + ammo_id, null);
		
		if(cursor != null)
		{
			cursor.moveToFirst();
			
			if(cursor.getCount() == 1)
			{
				// Fetch the BC data and SSF data
				
				bcs = null;
				curveProfile = null;
				
				// Check for drag curve ID
				
				if(cursor.getInt(cursor.getColumnIndex("drag_curve_id")) > 0)
				{
					// If the referenced curve cannot be loaded, the ammo profile is abandoned and
					// null is returned, after closing the main cursor.
					curveProfile = fetchDragCurve(cursor.getInt(cursor.getColumnIndex("drag_curve_id")));
					
					if(curveProfile == null)
					{
						cursor.close();
						
						return null;
					}
				}
				else
				{
					// BC rows come back in storage order because the query has no order by; bcs
					// stays null when there are none.
					cursor2 = mDb.rawQuery("select * from ammo_profile_bcs where ammo_profile_id=" + ammo_id, null);
					
					if(cursor2 != null)
					{
						cursor2.moveToFirst();
						
						if(cursor2.getCount() > 0)
						{
							bcs = new ArrayList<OGBallisticCoef>();
							
							do
							{
								bcs.add(new OGBallisticCoef(cursor2.getDouble(cursor2.getColumnIndex("bc")),
																	       cursor2.getInt(cursor2.getColumnIndex("minvel"))));
							}
							while(cursor2.moveToNext());
						}
						
						cursor2.close();
					}
				}
				
				machs = null;
				ssfs = null;
				// SSF rows fill two parallel arrays in which ssfs[n] belongs to machs[n]; three
				// rows give two arrays of length 3, and no rows leaves both null.
				cursor3 = mDb.rawQuery("select * from ammo_profile_ssfs where ammo_profile_id=" + ammo_id, null);
				
				if(cursor3 != null)
				{
					cursor3.moveToFirst();
					
					if(cursor3.getCount() > 0)
					{
						int count = cursor3.getCount();
						int n = 0;
						
						machs = new double[count];
						ssfs = new double[count];
						
						do
						{
							ssfs[n] = cursor3.getDouble(cursor3.getColumnIndex("ssf"));
							machs[n] = cursor3.getDouble(cursor3.getColumnIndex("mach"));
							n++;
						}
						while(cursor3.moveToNext());
					}
					
					cursor3.close();
				}
				
				// Fetch cal data
				
				OGAmmoProfile.CalibrationData cdata;
				ArrayList<Integer> rngs;
				ArrayList<Double> drops;
				
				cdata = null;
				
				// Sorting by range keeps the calibration points ascending, e.g. stored rows (300,
				// 1.2) and (100, 0.1) become ranges {100, 300} and drops {0.1, 1.2}.
				cursor4 = mDb.rawQuery("select * from ammo_profile_cal_entries where ammo_profile_id=" + ammo_id + " order by range asc", null);
				
				if(cursor4 != null)
				{
					cursor4.moveToFirst();
					
					if(cursor4.getCount() > 0)
					{
						// CalibrationData is an inner class, so it needs an enclosing
						// OGAmmoProfile instance, and a bare one is built just for that.
						cdata = new OGAmmoProfile().new CalibrationData();
						
						rngs = new ArrayList<Integer>();
						drops = new ArrayList<Double>();
						
						do
						{
							rngs.add(cursor4.getInt(cursor4.getColumnIndex("range")));
							drops.add(cursor4.getDouble(cursor4.getColumnIndex("obsdrop")));
						}
						while(cursor4.moveToNext());
						
						// Both arrays get the same length, so each ranges[i] stays paired with
						// drops[i] after the boxed lists are unboxed.
						cdata.ranges = new int[rngs.size()];
						cdata.drops = new double[cdata.ranges.length];
						
						// Convert
						
						for(int i=0; i<cdata.ranges.length; i++)
						{
							cdata.ranges[i] = rngs.get(i);
							cdata.drops[i] = drops.get(i);
						}
					}
					
					cursor4.close();
				}
				
				// Convert to profile
				
				aprofile = new OGAmmoProfile(
						cursor.getLong(cursor.getColumnIndex("_id")),
						cursor.getInt(cursor.getColumnIndex("bullet_library_id")),
						cursor.getString(cursor.getColumnIndex("profile_name")),
						cursor.getDouble(cursor.getColumnIndex("bullet_diam")),
						cursor.getDouble(cursor.getColumnIndex("bullet_weight")),
						cursor.getDouble(cursor.getColumnIndex("bullet_length")),
						cursor.getDouble(cursor.getColumnIndex("mv")),
						cursor.getDouble(cursor.getColumnIndex("mv_var_deg")),
						cursor.getDouble(cursor.getColumnIndex("calibrated_mv")),
						cursor.getInt(cursor.getColumnIndex("atmos_std")),
						cursor.getInt(cursor.getColumnIndex("drag_func")),
						bcs, // BC table
						curveProfile, // Curve profile
						cursor.getInt(cursor.getColumnIndex("hide_bcs")) != 0,
						cursor.getInt(cursor.getColumnIndex("zero_range")),
						cursor.getDouble(cursor.getColumnIndex("zero_height")),
						cursor.getDouble(cursor.getColumnIndex("zero_offset")),
						cursor.getDouble(cursor.getColumnIndex("zero_powder_temp")),
						cursor.getInt(cursor.getColumnIndex("zero_atmos_enabled")) != 0,
						cursor.getInt(cursor.getColumnIndex("zero_atmos_press_type")),
						cursor.getDouble(cursor.getColumnIndex("zero_atmos_altitude")),
						cursor.getDouble(cursor.getColumnIndex("zero_atmos_temp")),
						cursor.getDouble(cursor.getColumnIndex("zero_atmos_humidity")),
						cursor.getDouble(cursor.getColumnIndex("zero_atmos_pressure")),
						cursor.getString(cursor.getColumnIndex("notes")),
						ssfs,
						machs,
						cdata,
						cursor.getInt(cursor.getColumnIndex("cal_enabled")) == 1);
				
				// The main cursor stays open until every column has been passed to the
				// constructor. cal_enabled is tested against exactly 1, so any other stored value
				// reads as disabled.
				cursor.close();
				
				return aprofile;
			}
			
			// Reached when zero rows match, or more than one.
			cursor.close();
		}
		
		return null;
	}
	
	/**
	 * Returns null when the curve row is missing, when a cursor is null, or when any exception is
	 * thrown while reading; the data points come back sorted by Mach.
	 */
	public OGDragCurveProfile fetchDragCurve(long curve_id)
	{
		OGDragCurveProfile profile;
		Cursor cursor, cursor2 = null;
		ArrayList<Double> machs, cds;
		
		cursor = mDb.rawQuery("select * from drag_curves where _id=" + curve_id, null);
		
		if(cursor == null)
		{
			return null;
		}
		
		if(cursor.getCount() == 0)
		{
			cursor.close();
			
			return null;
		}
		
		try
		{
			cursor.moveToFirst();
			
			// Create the data tables
			
			cursor2 = mDb.rawQuery("select * from drag_curve_data where drag_curve_id=" + curve_id + " order by mach+0 asc", null);
			
			if(cursor2 == null)
			{
				cursor.close();
				
				return null;
			}
			
			// The query's "mach+0" makes SQLite sort the points numerically, so both lists ascend
			// by Mach, e.g. 0.5, 0.9, 1.2, with cds[i] paired to machs[i].
			machs = new ArrayList<Double>();
			cds = new ArrayList<Double>();
			
			cursor2.moveToFirst();
			
			// The do-while reads the first row before testing for more, so a curve with no data
			// rows throws here; the catch below turns that into a null result.
			do
			{
				machs.add(cursor2.getDouble(cursor2.getColumnIndex("mach")));
				cds.add(cursor2.getDouble(cursor2.getColumnIndex("cd")));
			}
			while(cursor2.moveToNext());
			
			cursor2.close();
			
			// Create the profile
			
			profile = new OGDragCurveProfile(curve_id,
					                         machs,
					                         cds,
					                         cursor.getDouble(cursor.getColumnIndex("bullet_diameter")), 
				                              cursor.getDouble(cursor.getColumnIndex("bullet_weight")), 
				                              cursor.getString(cursor.getColumnIndex("bullet_manufacturer")), 
				                              cursor.getString(cursor.getColumnIndex("bullet_model")), 
				                              cursor.getString(cursor.getColumnIndex("product_id")));
			
			cursor.close();
			
			return profile;
		}
		catch(Exception e)
		{
			// Closes whichever cursor the failure left open; cursor is never null here because
			// that case returned earlier.
			if(cursor2 != null && !cursor2.isClosed()) cursor2.close();
			if(!cursor.isClosed()) cursor.close();
			return null;
		}
	}
	
	// The Sqlite database manager
	
	private static class DatabaseHelper extends SQLiteOpenHelper 
	{
		// Create SQL
		
		private static final String CREATE_TABLE_FP = "create table fa_profiles (_id integer primary key autoincrement, " +
											                     "profile_name varchar(255) not null, " +
											                     "sightheight double not null, " +
											                     "sightoffset double not null default '0.0', " +
											                     "sightreticle varchar(128), " + 
											                     "sight_ffp int not null default '0', " +
											                     "sight_true_mag double, " + 
											                     "sight_low_mag double, " + 
											                     "sight_high_mag double, " + 
											                     "twist_rate double not null, " +
											                     "twist_direction int not null, " +
											                     "elev_adj_unit int not null, " +
											                     "wind_adj_unit int not null, " +
                                                                 "lead_adj_unit int not null, " + 
                                                                 "elev_turret_graduation double not null default '.25', " + 
				                                                 "wind_turret_graduation double not null default '.25', " + 
                                                                 "correction_factor double not null default '1.0', " +
                                                                 "correction_factor_wind double not null default '1.0')";
		                         
		private static final String CREATE_TABLE_DRAG_CURVES = "create table drag_curves (_id integer primary key autoincrement, " +
                                                                                         "bullet_diameter double not null, " +
                                                                                         "bullet_manufacturer varchar(255) not null, " +
                                                                                         "bullet_weight double not null, " +
                                                                                         "bullet_model varchar(255) not null, " +
                                                                                         "product_id varchar(255) not null)";
		
		/**
		 * Curve points are linked to drag_curves only through drag_curve_id; the table has no key
		 * of its own.
		 */
		private static final String CREATE_TABLE_DRAG_CURVE_DATA = "create table drag_curve_data (drag_curve_id integer, " +
                                                                                                 "mach double, " +
                                                                                                 "cd double)";
		
		/**
		 * Each ammo profile points to its firearm through fa_profile_id and, optionally, to a
		 * curve through drag_curve_id; fetchAmmoProfile treats a value of 0 or less as no curve.
		 */
		private static final String CREATE_TABLE_AMMOP = "create table ammo_profiles (_id integer primary key autoincrement, " + 
												               "fa_profile_id integer, " +
												               "bullet_library_id integer," +
												               "drag_curve_id integer, " +
												               "cal_enabled integer not null default 0, " +
												               "profile_name varchar(255) not null, " +
												               "hide_bcs int not null default 0, " +
												               "drag_func integer not null, " +
												               "bullet_diam double not null, " +
												               "bullet_weight double not null, " +
												               "bullet_length double not null, " +
												               "atmos_std int not null, " +
												               "mv double not null, " +
												               "mv_var_deg double not null, " +
												               "calibrated_mv double, " +
												               "zero_range int not null, " +
												               "zero_height double not null default '0.0', " +
												               "zero_offset double not null default '0.0', " +
												               "zero_powder_temp double not null, " +
												               "zero_atmos_enabled int not null default 0, " +
												               "zero_atmos_press_type integer, " +
												               "zero_atmos_altitude double, " +
												               "zero_atmos_temp double, " +
												               "zero_atmos_humidity double, " +
												               "zero_atmos_pressure double, " +
												               "notes text)";
		
		
		
		/**
		 * BC, SSF and calibration rows are tied to an ammo profile only through ammo_profile_id
		 * and are read back by fetchAmmoProfile.
		 */
		private static final String CREATE_TABLE_AMMOP_BCS = "create table ammo_profile_bcs (ammo_profile_id integer, " +
				"bc double not null, " +
				"minvel int not null)";
		
		private static final String CREATE_TABLE_AMMOP_SSFS = "create table ammo_profile_ssfs (ammo_profile_id integer, " +
				"mach double not null, " +
				"ssf double not null)";
		
		private static final String CREATE_TABLE_AMMOP_CAL_ENTRIES = "create table ammo_profile_cal_entries (ammo_profile_id integer, " +
				"range integer not null, " + 
				"obsdrop double not null)";
		
		/**
		 * Created both by onCreate and by the upgrade from version 1.
		 */
		private static final String CREATE_TABLE_TARGETS = "create table target_profiles (_id integer primary key autoincrement, " +
				"profile_name varchar(255) not null, " +
				"distance int not null, " + 
				"look_angle double not null default '0.0', " +
				"move_speed double, " +
				"move_angle double, " +
				"coriolis_latitude double, " +
				"coriolis_azimuth double, " +
				"wind_speed_1 double, " + 
				"wind_speed_2 double, " + 
				"wind_angle double)";
		
		// Database args
		
		private static final String DATABASE_NAME = "data";
		/**
		 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, so each
		 * increase needs its own upgrade step below.
		 */
		private static final int DATABASE_VERSION = 3;
		
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		// Create the databases
		public void onCreate(SQLiteDatabase db) 
		{
			// A new install gets the version 3 schema directly and onUpgrade never runs; the
			// create statements already contain sight_ffp and bullet_library_id, which the upgrade
			// steps add to older databases.
			db.execSQL(CREATE_TABLE_DRAG_CURVES);
			db.execSQL(CREATE_TABLE_DRAG_CURVE_DATA);
			db.execSQL(CREATE_TABLE_FP);
			db.execSQL(CREATE_TABLE_AMMOP);
			db.execSQL(CREATE_TABLE_AMMOP_BCS);
			db.execSQL(CREATE_TABLE_AMMOP_SSFS);
			db.execSQL(CREATE_TABLE_AMMOP_CAL_ENTRIES);
			db.execSQL(CREATE_TABLE_TARGETS);
		}

		@Override
		// Upgrade the DB
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// The steps add up: a version 1 database runs both blocks in order, while a version 2
			// database runs only the second.
			if(newVersion > oldVersion)
			{
				// Upgrade to v2
				if(oldVersion <= 1)
				{
					db.execSQL("alter table fa_profiles add column sight_ffp int not null default 0");
					db.execSQL(CREATE_TABLE_TARGETS);
					// Both old factor tables are dropped and the SSF table is recreated empty, so
					// stored SSF rows are discarded, and every ammo profile then has calibration
					// switched off.
					db.execSQL("drop table ammo_profile_dsfs");
					db.execSQL("drop table ammo_profile_ssfs");
					db.execSQL(CREATE_TABLE_AMMOP_SSFS);
					db.execSQL("update ammo_profiles set cal_enabled = 0");
				}
				
				if(oldVersion <= 2)
				{
					// Profiles that existed before version 3 get 0 for bullet_library_id, the same
					// default the column has in the create statement.
					db.execSQL("alter table ammo_profiles add column bullet_library_id int not null default 0");
				}
					
			}
			
		}
	}
}
