package com.dramerix.utils.citypicker

import android.app.AlertDialog
import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.dramerix.utils.citypicker.adapter.OnPickListener
import com.dramerix.utils.citypicker.model.City
import com.dramerix.utils.citypicker.model.LocatedCity
import org.json.JSONArray

/**
 * 城市选择对话框：第一项为定位城市，其下为 assets/cities.json 中的城市。
 */
class CityPicker private constructor(private val activity: FragmentActivity) {

    companion object {
        private const val CITIES_FILE = "cities.json"

        @JvmStatic
        fun from(activity: FragmentActivity): CityPicker {
            return CityPicker(activity)
        }

        /** 读取 assets 中的城市列表：[{"name","province","code"}]，读取失败时为空 */
        private fun loadCities(context: Context): List<City> {
            return try {
                val json = context.assets.open(CITIES_FILE).bufferedReader(Charsets.UTF_8).use { it.readText() }
                val array = JSONArray(json)
                (0 until array.length()).map {
                    val item = array.getJSONObject(it)
                    City(item.getString("name"), item.optString("province"), null, item.optString("code"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList()
            }
        }
    }

    private var enableAnimation = false
    private var locatedCity: LocatedCity? = null
    private var onPickListener: OnPickListener? = null

    fun enableAnimation(enable: Boolean): CityPicker {
        enableAnimation = enable
        return this
    }

    fun setLocatedCity(location: LocatedCity?): CityPicker {
        locatedCity = location
        return this
    }

    fun setOnPickListener(listener: OnPickListener?): CityPicker {
        onPickListener = listener
        return this
    }

    fun show() {
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        val located = locatedCity
        val cities = loadCities(activity).filter { it.name != located?.name }
        val items = ArrayList<String>()
        items.add(if (located == null || located.name.isEmpty()) "定位失败，点击重新定位" else "当前定位：${located.name}")
        cities.forEach { items.add(it.name) }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("选择城市")
            .setItems(items.toTypedArray()) { _, which ->
                if (which == 0) {
                    if (located == null || located.name.isEmpty()) {
                        onPickListener?.onLocate()
                    } else {
                        onPickListener?.onPick(0, located)
                    }
                } else {
                    onPickListener?.onPick(which, cities[which - 1])
                }
            }
            .setNegativeButton("取消") { _, _ -> onPickListener?.onCancel() }
            .setOnCancelListener { onPickListener?.onCancel() }
            .create()
        if (!enableAnimation) {
            dialog.window?.setWindowAnimations(0)
        }
        dialog.show()
    }
}
