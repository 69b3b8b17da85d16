package com.zenmebex.android.data.mappings

import android.content.ContentValues
import android.content.res.Resources
import com.zenmebex.android.data.configuration.Gathering

/**
 * One record of the server's JSON; associated records are the ones nested in it, by class.
 */
interface IJsonRecord {
    fun getAssociatedRecords(): Map<Class<out IJsonRecord>, List<IJsonRecord>>?

    fun toContentValues(resources: Resources, gathering: Gathering): ContentValues
}
