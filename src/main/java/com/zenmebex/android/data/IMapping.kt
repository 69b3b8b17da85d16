package com.zenmebex.android.data

import android.net.Uri
import com.zenmebex.android.data.configuration.Gathering
import com.zenmebex.android.data.mappings.IJsonRecord

/**
 * Maps one of the server's JSON resources onto content provider rows: the records it holds, the
 * records nested in them, and the provider that takes each kind.
 */
interface IMapping {

    fun getRecordClass(): Class<out IJsonRecord>

    fun getAssociatedRecordClasses(): Array<Class<out IJsonRecord>>

    fun getContentUri(recordClass: Class<out IJsonRecord>, gathering: Gathering): Uri
}
