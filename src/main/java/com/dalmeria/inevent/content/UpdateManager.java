/*
 * Throttles data refreshes per model name by keeping one row per model with the time it last
 * triggered. shouldUpdate creates that row the first time a model is seen. It answers true when
 * the row is new, when the interval has passed (restamping the row), or when the database can't be
 * used, and false otherwise. All database access goes through a DAO cached in a static field by
 * getUpdateManagerDao.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.helper.Constants;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;

public class UpdateManager extends AbstractModel {
    public static final String ID_FIELD_NAME = "id";
    /**
     * Stays null when the lookup fails, and the lookup is retried on the next call.
     */
    private static Dao<UpdateManager, Integer> updateManagerDao = null;

    /**
     * Assigned by the database on first save; createOrUpdate then updates that same row.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private String model;
    @DatabaseField
    private long lastUpdate;

    public UpdateManager() {
        super();
    }

    public UpdateManager(int eventID, String model, long lastUpdate) {
        super();
        this.eventID = eventID;
        this.model = model;
        this.lastUpdate = lastUpdate;
    }

    /**
     * Deletes the rows that shouldUpdate creates, which carry Constants.COMPANY_ID as eventID, so
     * every model refreshes on its next check.
     */
    public static void reset(Context context) {
        if (getUpdateManagerDao(context) == null) {
            return;
        }

        DeleteBuilder<UpdateManager, Integer> dbu = updateManagerDao.deleteBuilder();
        Where<UpdateManager, Integer> w = dbu.where();
        try {
            w.eq("eventID", Constants.COMPANY_ID);
            dbu.setWhere(w);
            dbu.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static Dao<UpdateManager, Integer> getUpdateManagerDao(Context context) {

        if (updateManagerDao == null) {
            try {
                DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);
                updateManagerDao = dbHelper.getUpdateManagerDao();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return updateManagerDao;
    }

    public static boolean shouldUpdate(String model, Context context, long miliseconds) {
        Date now = new Date();
        try {
            if (getUpdateManagerDao(context) == null) {
                return true;
            }
            QueryBuilder<UpdateManager, Integer> updateManagerQueryBuilder = updateManagerDao.queryBuilder();
            Where<UpdateManager, Integer> updateManagerWhere = updateManagerQueryBuilder.where();
            // Matches on model only, not eventID, and takes the first row found.
            updateManagerWhere.eq("model", model);
            UpdateManager updateManager = updateManagerQueryBuilder.queryForFirst();
            if (updateManager == null) {
                updateManager = new UpdateManager(Constants.COMPANY_ID, model, now.getTime());
                updateManager.saveToBD(context);
            }
            long timeAfter = now.getTime() - updateManager.lastUpdate;
            // The test is strictly greater. With the 600000 ms default, a last update of 1000000
            // and a now of 1600000 give exactly 600000 and no refresh, while a now of 1600001
            // refreshes and restamps.
            if ((timeAfter) > miliseconds) {
                updateManager.lastUpdate = now.getTime();
                updateManager.saveToBD(context);
                return true;
            } else if (now.getTime() == updateManager.lastUpdate) { // entry was just created
                updateManager.saveToBD(context);
                return true;
            } else {
                return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // Reports true so a failed query leads to a refresh rather than a skipped one;
            // failures inside saveToBD are caught there and don't reach this block.
            return true;
        }
    }

    public static boolean shouldUpdate(String model, Context context) {
        return UpdateManager.shouldUpdate(model, context, 1000 * 60 * 10); // 10 Minutes
    }

    public void saveToBD(Context context) {
        // Fills the static DAO cache before the next line reads it.
        getUpdateManagerDao(context);
        try {
            updateManagerDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
