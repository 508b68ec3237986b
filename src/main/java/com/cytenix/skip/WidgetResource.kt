package com.cytenix.skip

import android.app.Activity
import android.widget.ImageButton

/**
 * The activity and the buttons of the live screen that LiveSkipCase drives.
 */
class WidgetResource(
    val activity: Activity,
    val switchCameraButton: ImageButton,
    val restartButton: ImageButton,
    val exitButton: ImageButton,
    val shareImgButton: ImageButton,
    val shareVideoButton: ImageButton
)
