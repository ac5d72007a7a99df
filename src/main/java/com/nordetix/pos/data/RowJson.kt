package com.nordetix.pos.data

import java.lang.reflect.Modifier
import org.json.JSONObject

/**
 * Room entities as JSON rows for Supabase, one key per field under its Kotlin name; enums as
 * their names. read() builds the entity through its primary constructor.
 */
internal object RowJson {
    private fun fields(type: Class<*>) = type.declaredFields.filter { !Modifier.isStatic(it.modifiers) }

    fun write(row: Any): JSONObject = JSONObject().apply {
        fields(row.javaClass).forEach { field ->
            field.isAccessible = true
            val value = field.get(row)
            put(field.name, if (value is Enum<*>) value.name else value ?: JSONObject.NULL)
        }
    }

    fun <T> read(type: Class<T>, json: JSONObject): T {
        val fields = fields(type)
        val args = fields.map { field ->
            val value = json.opt(field.name)?.takeIf { it != JSONObject.NULL }
            when {
                value == null -> null
                field.type == java.lang.Double.TYPE -> (value as Number).toDouble()
                field.type == java.lang.Long.TYPE -> (value as Number).toLong()
                field.type.isEnum -> field.type.enumConstants.first { (it as Enum<*>).name == value }
                else -> value
            }
        }
        val constructor = type.declaredConstructors.first { it.parameterCount == fields.size }
        return type.cast(constructor.newInstance(*args.toTypedArray()))
    }
}
