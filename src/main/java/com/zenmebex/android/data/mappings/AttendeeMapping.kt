/*
 * Maps the server's attendee JSON onto rows of the gathering's attendees table, one row per record
 * with nothing nested.
 */
package com.zenmebex.android.data.mappings

import android.content.ContentValues
import android.content.res.Resources
import android.net.Uri
import com.zenmebex.android.data.IMapping
import com.zenmebex.android.data.configuration.Gathering
import com.zenmebex.android.data.providers.AttendeeProvider
import com.google.gson.annotations.SerializedName

class AttendeeMapping : IMapping {

    /**
     * Gson fills the record, using the SerializedName keys for the snake_case fields.
     */
    data class Record(
            val id: Long,
            @SerializedName("full_name")
            val fullName: String,
            @SerializedName("sort_name")
            val sortName: String?,
            @SerializedName("photo_url")
            val photoUrl: String?
    ) : IJsonRecord {

        override fun getAssociatedRecords(): Map<Class<out IJsonRecord>, List<IJsonRecord>>? {
            return null
        }

        /**
         * The four keys match the attendees columns. gathering_id is not set here, since the
         * provider's insert adds it from the uri.
         */
        override fun toContentValues(resources: Resources, gathering: Gathering): ContentValues {
            return ContentValues(4).apply {
                put("_id", id)
                put("full_name", fullName)
                put("sort_name", sortName)
                put("photo_url", photoUrl)
            }
        }
    }

    override fun getRecordClass(): Class<out IJsonRecord> {
        return Record::class.java
    }

    override fun getAssociatedRecordClasses(): Array<Class<out IJsonRecord>> {
        return arrayOf()
    }

    /**
     * recordClass is ignored: the only record class lands in AttendeeProvider's table for this
     * gathering.
     */
    override fun getContentUri(recordClass: Class<out IJsonRecord>, gathering: Gathering): Uri {
        return AttendeeProvider.getContentUri(gathering.id)
    }
}
