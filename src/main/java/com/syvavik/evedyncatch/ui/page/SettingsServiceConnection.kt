/*
 * Links the bound DataHandleService to the settings view model. On connect it unwraps the local
 * binder and attaches the service, and on disconnect it detaches it.
 */
package com.syvavik.evedyncatch.ui.page

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.syvavik.evedyncatch.core.DataHandleService
import com.syvavik.evedyncatch.model.viewmodel.SettingsPageViewModel

class SettingsServiceConnection(
    private val viewModel: SettingsPageViewModel
) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        // This cast throws if the binder is not a DataHandleService.LocalBinder.
        val dataHandleService = (binder as DataHandleService.LocalBinder).getService()
        viewModel.attachService(dataHandleService)
    }

    override fun onServiceDisconnected(name: ComponentName) {
        viewModel.detachService()
    }
}
