/*
 * Holds one Compose lambda that lays out, in a RowScope, an 18dp Bluetooth icon with no content
 * description, an 8dp gap and the localized connect label read through stringResource.
 */
package com.syvavik.evedyncatch.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvavik.evedyncatch.R

/**
 * Because this is an object, connectButtonContent is built once and every caller gets the same
 * lambda instance rather than a new one per composition.
 */
internal object ComposableSingletonsBluetoothDeviceItem {
  // Content of the connect button: bluetooth icon followed by the label
  @JvmField
  val connectButtonContent: @Composable RowScope.() -> Unit =
    {
      Icon(
        imageVector = Icons.Filled.Bluetooth,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
      )
      Spacer(Modifier.width(8.dp))
      Text(stringResource(R.string.device_connect))
    }
}
