/*
 * Builds the settings page from SettingsSheetBinding. The save-video switch reads and writes a
 * flag in the shared sport settings preferences. Three items open HTML strings in a
 * ShowHtmlDialog, and the version item asks the host's UpdateManager to check now. The page
 * depends on being hosted by MainActivity.
 */
package com.cytenix.skip

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.cytenix.skip.databinding.SettingsSheetBinding

class SettingsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = SettingsSheetBinding.inflate(inflater, container, false)
        // LiveSkipCase reads the same key when a session starts.
        val pref = requireContext().getSharedPreferences(Global.sportSettingsPreferencesName, Context.MODE_PRIVATE)
        // The switch starts unchecked when the flag has never been written. Each change is written
        // at once with apply().
        binding.switchSaveVideo.isChecked = pref.getBoolean("saveVideo", false)
        binding.switchSaveVideo.setOnCheckedChangeListener { _, isChecked ->
            pref.edit().putBoolean("saveVideo", isChecked).apply()
        }
        binding.itemUserAgreement.setOnClickListener { showHtml(R.string.htmlUserAgreement) }
        binding.itemPrivacyPolicy.setOnClickListener { showHtml(R.string.htmlPrivacyPolicy) }
        binding.itemHelp.setOnClickListener { showHtml(R.string.htmlHelp) }
        // The cast fails under any host other than MainActivity.
        binding.itemCheckVersion.setOnClickListener { (requireActivity() as MainActivity).updateManager.update() }
        return binding.root
    }

    private fun showHtml(htmlId: Int) {
        ShowHtmlDialog(getString(htmlId), requireContext()).show()
    }
}
