/*
 * The first screen: a ViewPager2 whose pages come from FragmentPagerAdapter. The adapter is given
 * this fragment, so the pages follow its lifecycle.
 */
package com.cytenix.skip

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

/**
 * Hosts the pages (Home, Discovery, Settings) in a ViewPager2.
 */
class MainFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ViewPager2(requireContext()).apply {
            // The fixed id lets ViewPager2 save and restore its page when the view is recreated.
            id = R.id.mainPager
            adapter = FragmentPagerAdapter(this@MainFragment)
        }
    }
}
