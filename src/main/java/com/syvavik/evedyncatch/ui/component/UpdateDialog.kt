/*
 * Draws an update prompt from UpdateDialogViewModel state: confirm calls confirmUpdate, while the
 * cancel button and dismissing outside both call dismissDialog.
 */
package com.syvavik.evedyncatch.ui.component

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.syvavik.evedyncatch.model.viewmodel.UpdateDialogViewModel

@Composable
fun UpdateDialog(viewModel: UpdateDialogViewModel) {
  // Composes nothing while isShow is false, so the view model alone decides whether the dialog
  // appears.
  if (!viewModel.isShow) return
  AlertDialog(
    onDismissRequest = viewModel::dismissDialog,
    confirmButton = {
      TextButton(onClick = viewModel::confirmUpdate) {
        Text("更新")
      }
    },
    dismissButton = {
      TextButton(onClick = viewModel::dismissDialog) {
        Text("取消")
      }
    },
    title = { Text(viewModel.dialogTitle) },
    text = { Text(viewModel.updateLog) },
  )
}
