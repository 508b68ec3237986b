/*
 * A page that only inflates the fragment_discovery layout and holds no logic.
 */
package com.cytenix.skip

import androidx.fragment.app.Fragment

class DiscoveryFragment : Fragment(R.layout.fragment_discovery)
