/*
 * Wraps content in a full-size drop area that accepts drags carrying a file list while enabled,
 * tracks whether a drag is over it, and on drop reads the files and hands them to the caller's
 * callback. The drag flag reaches the content through LocalDragActive. The target object is
 * remembered once, so the drag session keeps the same instance across recompositions.
 */
package com.lannotro.murmur

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import java.awt.datatransfer.DataFlavor
import java.io.File
import shared.LocalDragActive

@Composable
fun AudioDropTarget(
    enabled: Boolean,
    onDrop: (List<File>) -> Boolean,
    content: @Composable () -> Unit,
) {
    var dragActive by remember { mutableStateOf(false) }
    // Read through this state, the remembered target calls the newest onDrop passed in rather than
    // the one captured in the first composition.
    val currentOnDrop = rememberUpdatedState(onDrop)
    val target = remember {
        object : DragAndDropTarget {
            override fun onEntered(event: DragAndDropEvent) {
                dragActive = true
            }

            override fun onExited(event: DragAndDropEvent) {
                dragActive = false
            }

            override fun onEnded(event: DragAndDropEvent) {
                dragActive = false
            }

            override fun onDrop(event: DragAndDropEvent): Boolean {
                // The flag is cleared before the files are read, so the highlight goes away even
                // if reading or the callback throws.
                dragActive = false
                val files = MediaFileFilter.readTransferableFiles(event.awtTransferable)
                return currentOnDrop.value(files)
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .dragAndDropTarget(
                shouldStartDragAndDrop = { event ->
                    enabled && event.awtTransferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                },
                target = target,
            ),
    ) {
        // Lets the content know whether files are currently dragged over it
        CompositionLocalProvider(LocalDragActive provides dragActive) {
            content()
        }
    }
}
