/*
 * Stores a small settings record (a debug flag, a BLE address, a TCP host and a TCP port) as a
 * protobuf-encoded file, through one DataStore that a singleton holds. init must run first,
 * because both config readers dereference the instance with !!, while update quietly does nothing
 * before init. Callers read the settings either once, by suspending, or as a StateFlow shared in
 * their own scope. A file that fails to decode is replaced with a default record.
 */
package com.syvavik.evedyncatch.model

import androidx.activity.ComponentActivity
import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.Serializer
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf

@OptIn(ExperimentalSerializationApi::class)
object ConfigStore {
    /**
     * Null until init sets it, and never reset, so every later call shares the one DataStore for
     * this file.
     */
    private var instance: DataStore<ConfigData>? = null

    suspend fun update(fn: suspend (ConfigData) -> ConfigData) {
        instance?.updateData(fn)
    }

    @Synchronized
    fun init(context: ComponentActivity) {
        if (instance != null) {
            return
        }

        instance = DataStoreFactory.create(
            serializer = ConfigDataSerializer,
            corruptionHandler = ReplaceFileCorruptionHandler(
                produceNewData = { ConfigData() }
            ),
            produceFile = { File(context.filesDir, "config.db") }
        )
    }

    /**
     * Emits a default ConfigData until the first read arrives and skips repeated equal values. It
     * keeps reading for 5 seconds after the last subscriber leaves. Each call builds a separate
     * StateFlow.
     */
    fun config(scope: CoroutineScope): StateFlow<ConfigData> {
        return instance!!.data
            .distinctUntilChanged()
            .stateIn(scope, SharingStarted.WhileSubscribed(5000), ConfigData())
    }

    /**
     * Suspends until the current stored value is read, which is the default when no file exists
     * yet.
     */
    suspend fun config(): ConfigData {
        return instance!!.data.first()
    }

    @Serializable
    data class ConfigData(
        val isDebugModel: Boolean = false,
        val bleAddress: String = "",
        val tcpHost: String = "",
        val tcpPort: Int = 0
    )

    object ConfigDataSerializer : Serializer<ConfigData> {
        /**
         * Used by DataStore when the file does not exist yet.
         */
        override val defaultValue: ConfigData = ConfigData()

        override suspend fun readFrom(input: InputStream): ConfigData {
            val bytes = input.readBytes()
            // A file that fails to decode is reported as corrupt, so the corruption handler
            // replaces it.
            return try {
                ProtoBuf.decodeFromByteArray(bytes)
            } catch (e: Exception) {
                throw CorruptionException("Cannot read config", e)
            }
        }

        override suspend fun writeTo(t: ConfigData, output: OutputStream) {
            output.write(ProtoBuf.encodeToByteArray(t))
            output.flush()
        }
    }
}
