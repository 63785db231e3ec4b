/*
 * Shows a menu of statistics rows and opens the matching statistics screen when one is tapped.
 * onCreate registers the activity as the click listener on seven rows. It hides the stats_top100
 * row unless the system language starts with "ko". onClick dispatches on the tapped view's id to
 * the target activity.
 */
package net.ib.mn.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import com.exodus.myloveidol.R

import net.ib.mn.utils.Util

class StatsActivity : BaseActivity(), View.OnClickListener {


    companion object {
        @JvmStatic
        fun createIntent(context: Context) = Intent(context, StatsActivity::class.java)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stats)

        supportActionBar!!.setTitle(R.string.menu_stats)

        findViewById<RelativeLayout>(R.id.stats_gaon_2017).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.stats_gaon_2016).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.stats_highest_votes).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.stats_donation).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.stats_top1).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.stats_top300).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.stats_top100).setOnClickListener(this)

        // A hidden row cannot be tapped, so the stats_top100 branch in onClick is reached only
        // when the language starts with "ko".
        val lang: String = Util.getSystemLanguage(this)
        if (!lang.startsWith("ko")) {
            findViewById<RelativeLayout>(R.id.stats_top100).visibility = View.GONE
        }
    }

    /**
     * Ids that are not listed do nothing. Most rows use their activity's createIntent or
     * newIntent, while the stats_gaon_2017 row builds its Intent directly.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.stats_gaon_2017 -> {
                startActivity(Intent(this, GaonMainActivity::class.java))
            }
            R.id.stats_gaon_2016 -> {
                startActivity(GaonActivity.createIntent(this))
            }
            R.id.stats_highest_votes -> {
                startActivity(HighestVotesActivity.newIntent(this))
            }
            R.id.stats_donation -> {
                startActivity(CharityCountActivity.newIntent(this))
            }
            R.id.stats_top1 -> {
                startActivity(Top1CountActivity.createIntent(this))
            }
            R.id.stats_top100 -> {
                startActivity(IdolQuizRankingActivity.createIntent(this))
            }
            R.id.stats_top300 -> {
                startActivity(UserVotesTop300Activity.createIntent(this))
            }
        }
    }
}
