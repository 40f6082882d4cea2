/*
 * Builds the Room database, with the 1-to-2 migration, and the repository lazily on first access,
 * once per application instance.
 */
package cn.ralberel.app

import android.app.Application
import androidx.room.Room
import cn.ralberel.app.data.AppDatabase
import cn.ralberel.app.data.MIGRATION_1_2
import cn.ralberel.app.data.Repository

class RalberelApp : Application() {
  val database by lazy { Room.databaseBuilder(this, AppDatabase::class.java, "ralberel.db").addMigrations(MIGRATION_1_2).build() }
  val repository by lazy { Repository(this, database) }
}
