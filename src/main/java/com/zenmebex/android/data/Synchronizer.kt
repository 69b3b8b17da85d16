package com.zenmebex.android.data

import android.content.ContentResolver
import android.content.ContentValues
import android.content.res.Resources
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.zenmebex.android.data.mappings.IJsonRecord
import com.zenmebex.android.data.configuration.Gathering

/**
 * Fetches a resource's JSON array from the server and replaces the gathering's rows of the mapping's
 * providers with the records it holds.
 */
class Synchronizer(
    private val gathering: Gathering,
    private val contentResolver: ContentResolver,
    private val resources: Resources
) {

    fun synchronize(mapping: IMapping, resource: Uri) {
        val rows = linkedMapOf<Class<out IJsonRecord>, MutableList<ContentValues>>()
        (listOf(mapping.getRecordClass()) + mapping.getAssociatedRecordClasses()).forEach { rows[it] = mutableListOf() }

        fun add(recordClass: Class<out IJsonRecord>, record: IJsonRecord) {
            // Associated records are asked for first: that is where a parent stamps its id on them.
            val associated = record.getAssociatedRecords()
            rows.getValue(recordClass).add(record.toContentValues(resources, gathering))
            associated?.forEach { (childClass, children) -> children.forEach { add(childClass, it) } }
        }

        val gson = Gson()
        JsonParser.parseString(gathering.endpoint.get(resource)).asJsonArray.forEach {
            add(mapping.getRecordClass(), gson.fromJson(it, mapping.getRecordClass()))
        }

        rows.forEach { (recordClass, values) ->
            val uri = mapping.getContentUri(recordClass, gathering)
            contentResolver.delete(uri, null, null)
            contentResolver.bulkInsert(uri, values.toTypedArray())
        }
    }
}
