package net.ib.mn.activity

import android.os.Bundle
import android.support.design.widget.TabLayout
import com.exodus.myloveidol.R

class FreeboardActivity : KinActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the theme provides no support action bar.
        getSupportActionBar()!!.setTitle(R.string.menu_freeboard)
        // Opened on the free board (MainActivity's menu): its tab is the selected one.
        findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
    }

    public companion object
}
