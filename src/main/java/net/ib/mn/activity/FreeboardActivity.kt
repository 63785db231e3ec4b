package net.ib.mn.activity

import android.os.Bundle
import com.exodus.myloveidol.R

class FreeboardActivity : KinActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the theme provides no support action bar.
        getSupportActionBar()!!.setTitle(R.string.menu_freeboard)
    }

    public companion object
}
