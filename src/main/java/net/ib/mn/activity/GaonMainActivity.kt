/*
 * Shows two swipeable pages, one per gender, under a row of equal-width buttons that act as tabs.
 * addTab creates each button and registers its fragment class with the pager adapter, which builds
 * fragments by reflection when the pager asks for a page. A button click moves the pager through
 * setCurrentTab, while a swipe comes back through onPageSelected and only updates which button is
 * selected. All tabs must be added before the buttons are laid out and the adapter is attached,
 * because button width and page count depend on the finished tab list.
 */
package net.ib.mn.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import com.exodus.myloveidol.R
import net.ib.mn.fragment.BaseFragment
import net.ib.mn.fragment.GaonAggregatedBoyFragment
import net.ib.mn.fragment.GaonAggregatedGirlFragment

@SuppressLint("NewApi")
class GaonMainActivity : BaseActivity(), ViewPager.OnPageChangeListener {
    private var pagerAdapter: MenuFragmentPagerAdapter? = null
    /**
     * Index of the selected button; setCurrentTab reads it to deselect the previous button, so it
     * must stay a valid index into tabs.
     */
    private var currentTabIndex = 0
    /**
     * Button order matches the adapter's item order, so button i stands for page i.
     */
    private val tabs = ArrayList<Button>()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gaon_main)
        getSupportActionBar()!!.setTitle(R.string.menu_2017_gaon)

        val pager = findViewById(R.id.pager) as ViewPager
        pager.setOnPageChangeListener(this)

        val oldFragments = getSupportFragmentManager()
        pagerAdapter = MenuFragmentPagerAdapter(oldFragments)

        // 남자
        addTab(R.string.male, GaonAggregatedBoyFragment::class.java, null)
        // 여자
        addTab(R.string.female, GaonAggregatedGirlFragment::class.java, null)

        // 탭 레이아웃에 탭 버튼을 넣음
        unregisterCurrentActivity()

        val pagerView = findViewById(R.id.pager) as ViewPager
        // A limit of 3 is more than the two pages, so once both fragments are created the pager
        // keeps them both.
        pagerView.setOffscreenPageLimit(3)
        pagerView.setAdapter(pagerAdapter)

        onTabChanged(0)
        pagerAdapter!!.notifyDataSetChanged()
    }

    public override fun onPageSelected(position: Int) {
        onTabChanged(position)

        // Passes false because the pager already shows this page, so only the button selection
        // needs to follow.
        setCurrentTab(position, false)
    }

    private fun addTab(titleRes: Int, fragmentClass: Class<out BaseFragment>, bundle: Bundle?) {
        val button = Button(this)
        button.setBackgroundResource(R.drawable.btn_two_tab)
        button.setText(titleRes)
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        button.setTextColor(ContextCompat.getColorStateList(this, R.color.selector_tab))

        // Read before the button is added below, so the first button captures 0 and the second 1,
        // matching their adapter positions.
        val index = tabs.size

        button.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                // A click on the already selected tab does nothing.
                if (currentTabIndex == index)
                    return

                setCurrentTab(index, true)
            }
        })

        tabs.add(button)

        pagerAdapter!!.addItem(fragmentClass, bundle)
    }

    private fun unregisterCurrentActivity() {
        val metrics = DisplayMetrics()
        getWindowManager().getDefaultDisplay().getMetrics(metrics)
        val screenWidth = metrics.widthPixels

        for(button in tabs) {
            // Each button gets an equal share of the screen width: on a 1080-pixel-wide screen
            // with two tabs, each button is 540 pixels wide.
            val params = LinearLayout.LayoutParams(screenWidth / tabs.size, ViewGroup.LayoutParams.MATCH_PARENT)
            val tabContainer = findViewById(R.id.tab_container) as LinearLayout
            tabContainer.addView(button, params)
        }

        // currentTabIndex is still 0 here, so this deselects and then reselects the first button.
        setCurrentTab(0, false)
    }

    private fun setCurrentTab(tabIndex: Int, changePagerView: Boolean) {
        // The old button is cleared before the new one is set, so when both indices are equal the
        // button still ends up selected.
        tabs.get(currentTabIndex).setSelected(false)
        tabs.get(tabIndex).setSelected(true)

        currentTabIndex = tabIndex

        if (changePagerView) {
            (findViewById(R.id.pager) as ViewPager).setCurrentItem(tabIndex)
        }
    }

    public override fun onPageScrolled(position: Int, positionOffset: Float,
                                       positionOffsetPixels: Int) { }

    public override fun onPageScrollStateChanged(state: Int) { }

    public override fun onDestroy() {
        super.onDestroy()
    }

    private fun onTabChanged(position: Int) {
    }

    private class MenuItem(fragmentClass:Class<out Fragment>, arguments: Bundle?) {
        val fragmentClass: Class<out Fragment>
        val arguments: Bundle?
        init {
            this.fragmentClass = fragmentClass
            this.arguments = arguments
        }
    }

    private class MenuFragmentPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val items = ArrayList<MenuItem>()

        fun addItem(klass: Class<out Fragment>, bundle: Bundle?) {
            items.add(MenuItem(klass, bundle))
        }

        /**
         * FragmentPagerAdapter calls this only when it has no fragment for the position yet; it
         * creates the fragment through its no-argument constructor and attaches the stored
         * arguments.
         */
        public override fun getItem(i: Int): Fragment? {
            val item = items.get(i)

            try {
                val fragment = item.fragmentClass.newInstance()
                fragment.arguments = item.arguments

                return fragment as Fragment?
            } catch (e: InstantiationException) {
            } catch (e: IllegalAccessException) {
            }

            return null
        }

        /**
         * The page count equals the number of addTab calls, two here.
         */
        public override fun getCount(): Int {
            return items.size
        }
    }

    companion object
}
