/*
 * Gives the app one shared database. getInstance builds it on the first call under the class lock,
 * and later calls return the same object, whose getters hand out the two DAOs.
 */
package com.taldelin.android.OnScreenController.model;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class OscDatabase extends RoomDatabase {

    public abstract OscProfileDao getProfileDao();
    public abstract OscConfigDao getConfigDao();

    static OscDatabase instance;

    public static synchronized OscDatabase getInstance(Context context) {
        if (instance == null) {
            RoomDatabase.Builder<OscDatabase> builder = Room.databaseBuilder(context.getApplicationContext(), OscDatabase.class, "osc-database");
            // A schema version with no migration path drops and recreates the tables, discarding
            // stored profiles and configs.
            builder.fallbackToDestructiveMigration();
            builder.allowMainThreadQueries();
            builder.addCallback(new OscDatabaseCallback(context));
            instance = builder.build();
        }
        return instance;
    }
}
