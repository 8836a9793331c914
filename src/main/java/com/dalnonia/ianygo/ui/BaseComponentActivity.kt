/*
 * Gives Compose activities a shared frame: onCreate turns on edge-to-edge drawing and renders a
 * Scaffold holding a snackbar host and a white content box that calls the subclass's contentView.
 * Two observable flags, dialogVisible and loading, decide on each recomposition whether an error
 * dialog or a loading dialog is emitted after the Scaffold. Setting either value therefore shows
 * or hides its dialog without further calls.
 */
package com.dalnonia.ianygo.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import unnamed.BrowserErrorDialog
import unnamed.LoadingDialog

abstract class BaseComponentActivity : ComponentActivity() {

    companion object {

        /**
         * Used as the error dialog's dismiss callback; clearing the flag recomposes the screen
         * without the dialog.
         */
        internal fun dismissDialog(activity: BaseComponentActivity) {
            activity.setDialogVisible(false)
        }

        @Composable
        internal fun renderScreen(activity: BaseComponentActivity) {
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                snackbarHost = { renderSnackbar(activity) },
                content = { paddingValues -> renderContentBox(activity, paddingValues) }
            )

            if (activity.isDialogVisible()) {
                BrowserErrorDialog { dismissDialog(activity) }
            }

            if (activity.isLoading()) {
                LoadingDialog()
            }
        }

        @Composable
        internal fun renderSnackbar(activity: BaseComponentActivity) {
            SnackbarHost(
                hostState = activity.snackbarHostState,
                modifier = Modifier.padding(bottom = 40.dp),
                snackbar = { Snackbar(it) }
            )
        }

        @Composable
        internal fun renderContentBox(
            activity: BaseComponentActivity,
            paddingValues: PaddingValues
        ) {
            // With edge-to-edge on, the Scaffold padding holds the system bar insets. A subclass
            // whose hasBottomInset returns true keeps only the bottom inset, so its content
            // reaches up under the top bar, while the default keeps the padding on all sides.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White)
                    .padding(
                        if (activity.hasBottomInset()) {
                            PaddingValues(bottom = paddingValues.calculateBottomPadding())
                        } else {
                            paddingValues
                        }
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                activity.contentView()
            }
        }
    }

    @Composable
    abstract fun contentView()

    /**
     * Subclasses override this to choose the inset handling in renderContentBox; false means all
     * Scaffold padding applies.
     */
    open fun hasBottomInset(): Boolean = false

    val loading = mutableStateOf(false)

    val dialogVisible = mutableStateOf(false)

    /**
     * Shared with renderSnackbar; messages shown through this host appear in the Scaffold's
     * snackbar slot, lifted 40dp from the bottom.
     */
    val snackbarHostState = SnackbarHostState()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            renderScreen(this)
        }
    }

    fun isDialogVisible(): Boolean = dialogVisible.value

    fun isLoading(): Boolean = loading.value

    fun setDialogVisible(visible: Boolean) {
        dialogVisible.value = visible
    }

}
