/*
 * Entry activity: onCreate first runs init, which publishes this activity and the application
 * context through companion fields, registers with PermissionHelper, binds DynBluetoothManager and
 * initialises ConfigStore, and only then sets the Compose content to App.
 */
package com.syvavik.evedyncatch

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.syvavik.evedyncatch.core.DynBluetoothManager
import com.syvavik.evedyncatch.core.PermissionHelper
import com.syvavik.evedyncatch.model.ConfigStore
import com.syvavik.evedyncatch.ui.App

class MainActivity : ComponentActivity() {
    companion object {
        /**
         * Being lateinit, reading instance or context before the first onCreate throws, and a
         * recreated activity overwrites both.
         */
        lateinit var instance: MainActivity
        lateinit var context: Context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()

        enableEdgeToEdge()
        setContent {
            App()
        }
    }

    fun init() {
        instance = this
        context = applicationContext
        PermissionHelper.registerLauncher(this)

        DynBluetoothManager.bindService(applicationContext)
        ConfigStore.init(this)

    }
}
