/*
 * Reads and writes single values in the private SharedPreferences file "tg", opened on first call.
 * Absent keys read as null, false or 0, and writes use apply(), so they commit asynchronously.
 */
package cn.mellatec.health.data

import android.content.Context
import android.content.SharedPreferences

import cn.mellatec.health.TGApplication

/** 简单键值持久化（SharedPreferences） */
object Prefs {
    /**
     * The file opens on first use, not when Prefs loads.
     */
    private val sp by lazy { TGApplication.instance.getSharedPreferences("tg", Context.MODE_PRIVATE) }

    fun string(key: String): String? = sp.getString(key, null)
    /**
     * A null value removes the key, so string() returns null again.
     */
    fun setString(key: String, v: String?) { sp.edit().apply { if (v == null) remove(key) else putString(key, v) }.apply() }
    fun bool(key: String): Boolean = sp.getBoolean(key, false)
    fun setBool(key: String, v: Boolean) { sp.edit().putBoolean(key, v).apply() }
    /**
     * A stored 0 and an absent key both read as 0; contains() tells them apart.
     */
    fun int(key: String): Int = sp.getInt(key, 0)
    fun setInt(key: String, v: Int) { sp.edit().putInt(key, v).apply() }
    fun remove(key: String) { sp.edit().remove(key).apply() }
    fun contains(key: String): Boolean = sp.contains(key)
}
