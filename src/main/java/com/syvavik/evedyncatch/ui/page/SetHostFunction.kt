/*
 * Wraps the view model's host setter as a plain (String) -> Unit function value.
 */
package com.syvavik.evedyncatch.ui.page

import com.syvavik.evedyncatch.model.viewmodel.SettingsPageViewModel

internal class SetHostFunction(private val viewModel: SettingsPageViewModel) : (String) -> Unit {
    override fun invoke(host: String) {
        viewModel.setHost(host)
    }
}
