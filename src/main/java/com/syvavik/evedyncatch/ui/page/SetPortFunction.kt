/*
 * Wraps the view model's port setter as a plain (String) -> Unit function value.
 */
package com.syvavik.evedyncatch.ui.page

import com.syvavik.evedyncatch.model.viewmodel.SettingsPageViewModel

internal class SetPortFunction(private val viewModel: SettingsPageViewModel) : (String) -> Unit {
    override fun invoke(port: String) {
        viewModel.setPort(port)
    }
}
