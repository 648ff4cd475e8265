// Stand-in for LitePal, which no registry here serves: the members this app calls, storing each
// model class in a table of Android's SQLite with a column for each of its fields.
package org.litepal

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.lang.reflect.Field
import java.lang.reflect.Modifier

object LitePal {
    private var database: SQLiteDatabase? = null

    @JvmStatic
    fun initialize(context: Context) {
        database?.close()
        database = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null)
    }

    @JvmStatic
    fun where(vararg conditions: String) = FluentQuery(conditions.firstOrNull(), conditions.drop(1).toTypedArray(), null)

    @JvmStatic
    fun order(column: String) = FluentQuery(null, null, column)

    internal fun fields(clazz: Class<*>): List<Field> =
        clazz.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }.onEach { it.isAccessible = true }

    /** Makes the table of the class where it is missing, with one column for each field. */
    internal fun table(clazz: Class<*>): SQLiteDatabase {
        val db = database ?: throw IllegalStateException("LitePal.initialize was not called")
        val columns = fields(clazz).joinToString { it.name + if (it.type == String::class.java) " TEXT" else " INTEGER" }
        db.execSQL("CREATE TABLE IF NOT EXISTS ${clazz.simpleName} (id INTEGER PRIMARY KEY AUTOINCREMENT, $columns)")
        return db
    }

    internal fun insert(model: Any): Boolean {
        val values = ContentValues()
        for (field in fields(model.javaClass)) {
            when (val value = field.get(model)) {
                is String -> values.put(field.name, value)
                is Int -> values.put(field.name, value)
                is Long -> values.put(field.name, value)
            }
        }
        return table(model.javaClass).insert(model.javaClass.simpleName, null, values) != -1L
    }

    class FluentQuery(private val where: String?, private val args: Array<String>?, private val order: String?) {

        /** Rows are read back through the constructor that takes every field in declaration order. */
        fun <T> find(clazz: Class<T>): List<T> {
            val fields = fields(clazz)
            val constructor = clazz.constructors.first { it.parameterTypes.toList() == fields.map { f -> f.type } }
            val result = mutableListOf<T>()
            table(clazz).query(clazz.simpleName, fields.map { it.name }.toTypedArray(), where, args, null, null, order).use { cursor ->
                while (cursor.moveToNext()) {
                    val values = fields.mapIndexed { i, field ->
                        when (field.type) {
                            String::class.java -> cursor.getString(i)
                            Int::class.java -> cursor.getInt(i)
                            else -> cursor.getLong(i)
                        }
                    }
                    @Suppress("UNCHECKED_CAST")
                    result.add(constructor.newInstance(*values.toTypedArray()) as T)
                }
            }
            return result
        }

        @Suppress("UNCHECKED_CAST")
        fun <T> findFirst(clazz: Class<T>): T = find(clazz).firstOrNull() as T
    }
}
