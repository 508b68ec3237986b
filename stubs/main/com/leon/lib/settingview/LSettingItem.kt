// Stand-in for LSettingItem (com.leon.lib.settingview, a settings-row widget not served as a
// package): a row showing its label, given as android:text.
package com.leon.lib.settingview

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class LSettingItem(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    init {
        gravity = Gravity.CENTER_VERTICAL
    }
}
