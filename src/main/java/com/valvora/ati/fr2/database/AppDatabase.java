/*
 * Holds one shared Room database, ATI_Student_Learning.db, exposing the results and review
 * data-access objects.
 */
package com.valvora.ati.fr2.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.valvora.ati.fr2.data.dao.ResultsDao;
import com.valvora.ati.fr2.data.dao.ReviewDao;

public abstract class AppDatabase extends RoomDatabase {

    public abstract ResultsDao resultsDao();

    public abstract ReviewDao reviewDao();

    private static volatile AppDatabase INSTANCE;

    /**
     * Double-checked locking on the volatile field builds the database once; later calls ignore
     * their context, and using the application context holds no activity alive.
     */
    public static AppDatabase getInstance(final Context ctx) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(ctx.getApplicationContext(),
                            AppDatabase.class,
                            "ATI_Student_Learning.db")
                            .build();
                }
            }
        }

        return INSTANCE;
    }

}
