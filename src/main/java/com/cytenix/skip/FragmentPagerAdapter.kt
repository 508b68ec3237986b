package com.cytenix.skip

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class FragmentPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    /**
     * Must equal the number of PAGE_ constants, which are the positions 0 to 2.
     */
    override fun getItemCount(): Int {
        return 3
    }

    /**
     * Any position without a matching constant falls back to the home page.
     */
    override fun createFragment(position: Int): Fragment {
        return when(position){
            PAGE_HOME-> HomeFragment()
            PAGE_DISCOVERY -> DiscoveryFragment()
            PAGE_SETTINGS -> SettingsFragment()
            else-> HomeFragment()
        }
    }

    companion object{
        const val PAGE_HOME = 0
        const val PAGE_DISCOVERY = 1
        const val PAGE_SETTINGS= 2
    }
}
